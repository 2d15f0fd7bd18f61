package com.treestar.lib.gui;

import java.awt.Font;

/**
 * Stand-in of the host's FontUtil: the named fonts the plug-ins use.
 */
public class FontUtil {
	public static final Font Arial14 = new Font("Arial", Font.PLAIN, 14);
	public static final Font BoldDialog12 = new Font("Dialog", Font.BOLD, 12);
	public static final Font BoldSerif36 = new Font("Serif", Font.BOLD, 36);
	public static final Font SansSerif14 = new Font("SansSerif", Font.PLAIN, 14);
	public static final Font SansSerifItal12 = new Font("SansSerif", Font.ITALIC, 12);
	public static final Font dlog16 = new Font("Dialog", Font.PLAIN, 16);
	public static final Font dlogBold16 = new Font("Dialog", Font.BOLD, 16);
}
