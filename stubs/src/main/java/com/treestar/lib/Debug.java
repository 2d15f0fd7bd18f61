package com.treestar.lib;

/**
 * Stand-in of the host's debug output: prints a line to standard error.
 */
public class Debug {

	/**
	 * Prints the text as a debug line.
	 */
	public static void println(String text) {
		System.err.println(text);
	}
}
