package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in of the host's file helpers.
 */
public class FileUtil {

	/**
	 * Writes the text to the file (UTF-8), replacing its content.
	 */
	public static void write(File file, String text) throws IOException {
		ensureParentExists(file);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Copies the stream to the file and closes the stream.
	 */
	public static void copyStreamToFile(InputStream in, File file) throws IOException {
		ensureParentExists(file);
		try (InputStream s = in) {
			Files.copy(s, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Makes the folder that holds the file, if missing.
	 */
	public static void ensureParentExists(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
	}
}
