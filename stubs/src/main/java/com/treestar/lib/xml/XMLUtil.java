package com.treestar.lib.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in of the host's XML utility: reads and writes {@link SElement}s.
 */
public class XMLUtil {

	/**
	 * Reads an XML file; null when it can't be read.
	 */
	public SElement fileToElement(File file) {
		try {
			return SElement.parse(file);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Parses XML text; null when it is not XML.
	 */
	public SElement stringToElement(String xml) {
		try {
			return SElement.parse(xml);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Writes the element as XML to the file; like the host's, it throws no checked exception (a
	 * failed write throws UncheckedIOException).
	 */
	public void write(SElement element, File file) {
		try {
			Files.write(file.toPath(), element.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
