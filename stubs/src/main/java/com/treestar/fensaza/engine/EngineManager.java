package com.treestar.fensaza.engine;

/**
 * Stand-in of the host's engine manager: tells the operating system the program runs on.
 */
public class EngineManager {

	/**
	 * Whether the program runs on Windows.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
