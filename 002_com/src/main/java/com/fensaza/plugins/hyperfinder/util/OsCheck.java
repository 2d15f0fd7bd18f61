package com.fensaza.plugins.hyperfinder.util;

import java.util.Locale;

/**
 * Tells which operating system this JVM runs on, from the os.name property.
 */
public class OsCheck {

	/**
	 * Operating systems told apart by the callers.
	 */
	public enum OSType {
		Windows, MacOS, Linux, Other
	};

	/**
	 * Detected on the first call and cached. Concurrent first calls may each detect, but they
	 * store the same value.
	 */
	private static OSType detectedOS;

	/**
	 * Returns the operating system type, detected once from os.name.
	 */
	public static OSType getOperatingSystemType() {
		if (detectedOS == null) {
			// Locale.ENGLISH keeps lowercasing independent of the default locale.
			String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			// Mac is tested first because "darwin" contains "win".
			if (os.contains("mac") || os.contains("darwin")) {
				detectedOS = OSType.MacOS;
			} else if (os.contains("win")) {
				detectedOS = OSType.Windows;
			} else if (os.contains("nux")) {
				detectedOS = OSType.Linux;
			} else {
				detectedOS = OSType.Other;
			}
		}
		return detectedOS;
	}
}
