package com.treestar.fensaza.main;

/**
 * Stand-in of the host's application info.
 */
public class FJApplicationInfo {

	private static final FJApplicationInfo sApp = new FJApplicationInfo();

	/**
	 * Returns the application info.
	 */
	public static FJApplicationInfo getApplication() {
		return sApp;
	}

	/**
	 * Returns the application version.
	 */
	public String getVersion() {
		return "10.0.0-standin";
	}
}
