package com.treestar.lib.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in of the host's XML writer.
 */
public class JdomUtil {

	/**
	 * Writes the element as XML to the file.
	 */
	public static void write(SElement element, File file) throws JdomWriteFailed {
		try {
			Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + element).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new JdomWriteFailed("Can't write " + file, e);
		}
	}
}
