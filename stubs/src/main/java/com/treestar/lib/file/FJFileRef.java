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
	 * Tells whether the file lives in the cloud service: in the stand-in, inside the local cloud
	 * folder of the cloud client stand-in (com.bdrc.BDRC_API.getCloudFolder()).
	 */
	public boolean isEnvoyRef() {
		return fFile != null && fFile.getAbsoluteFile().toPath().normalize().startsWith(com.bdrc.BDRC_API.getCloudFolder().getAbsoluteFile().toPath().normalize());
	}

	@Override
	public String toString() {
		return fFile.getPath();
	}

	/**
	 * Returns the file as a URI text.
	 */
	public String toURIString() {
		return fFile.toURI().toString();
	}
}
