package com.treestar.lib.file;

import java.io.File;

/**
 * Stand-in of the host's reference to a file on the local disk.
 */
public class LocalFile {

	private final File fFile;

	public LocalFile(String path) {
		fFile = new File(path);
	}

	/**
	 * Returns the file.
	 */
	public File getLocalFile() {
		return fFile;
	}
}
