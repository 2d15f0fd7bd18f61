package com.treestar.lib.prefs;

import java.io.File;

/**
 * Stand-in of the host's user environment: the user's folders.
 */
public class HomeEnv {

	/**
	 * Returns the folder for temporary files (the system's temporary folder).
	 */
	public String getUserTempFolder() {
		return new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
	}

	private static final HomeEnv sInstance = new HomeEnv();

	/**
	 * Returns the user environment.
	 */
	public static HomeEnv getInstance() {
		return sInstance;
	}

	/**
	 * Returns the user's home folder.
	 */
	public String getUserHomeFolder() {
		return System.getProperty("user.home");
	}

	/**
	 * Whether the program runs on Windows.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
