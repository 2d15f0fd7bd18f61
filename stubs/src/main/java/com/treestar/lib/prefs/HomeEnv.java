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
}
