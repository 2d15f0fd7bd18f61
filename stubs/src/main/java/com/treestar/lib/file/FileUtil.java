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

	/**
	 * Deletes the folder and all it holds; true when it is gone.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory()) {
					deleteDir(c);
				} else {
					c.delete();
				}
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Returns the text of the file (UTF-8), or "" when it can't be read.
	 */
	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Copies the file, replacing the target.
	 */
	public static void copyFile(File from, File to) throws IOException {
		ensureParentExists(to);
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Returns the path of the folder with the names appended, one folder level each.
	 */
	public static String concat(File folder, String[] names) {
		File f = folder;
		for (String n : names) {
			f = new File(f, n);
		}
		return f.getPath();
	}
}
