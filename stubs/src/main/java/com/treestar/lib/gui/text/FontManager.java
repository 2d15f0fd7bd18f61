package com.treestar.lib.gui.text;

import java.awt.Font;

/**
 * Stand-in of the host's FontManager: the dialog font, larger or smaller by the given points.
 */
public class FontManager {
	public static Font getRelativeFont(int delta) {
		return new Font("Dialog", Font.PLAIN, 12 + delta);
	}
}
