package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in of the host's file reference factory.
 */
public class FJFileRefFactory {

	/**
	 * Makes the reference of a local file path.
	 */
	public static FJFileRef make(String path) throws IOException {
		return new FJFileRef(new File(path));
	}
}
