package com.treestar.lib.file;

import java.io.File;

/**
 * Stand-in of the host's file reference: here always a local file.
 */
public class FJFileRef {

	private final File fFile;

	public FJFileRef(File file) {
		fFile = file;
	}

	/**
	 * Returns the local file.
	 */
	public File getLocalFile() {
		return fFile;
	}

	/**
	 * Tells whether the file lives in the cloud service (never, in the stand-in).
	 */
	public boolean isEnvoyRef() {
		return false;
	}

	@Override
	public String toString() {
		return fFile.getPath();
	}
}
