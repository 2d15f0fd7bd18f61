package com.treestar.lib.gui.color;

import java.awt.Color;

/**
 * Stand-in of the host's ColorUtil: colours to and from "#rrggbb" text.
 */
public class ColorUtil {
	/** The colour that stands for "no fill". */
	public static final Color kColorOfNoFill = new Color(0, 0, 0, 0);

	/**
	 * Reads "#rrggbb", "rrggbb", "#aarrggbb" or a decimal RGB value; null or bad text gives black.
	 */
	public static Color colorFromString(String text) {
		if (text == null)
			return Color.black;
		String s = text.trim();
		if (s.startsWith("#"))
			s = s.substring(1);
		else if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		try {
			if (s.length() == 8) {
				long v = Long.parseLong(s, 16);
				return new Color((int) v, true);
			}
			if (s.length() == 6)
				return new Color(Integer.parseInt(s, 16));
			return new Color(Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return Color.black;
		}
	}

	/** Writes "#rrggbb", or "#aarrggbb" for a transparent colour. */
	public static String colorToString(Color c) {
		if (c == null)
			return "";
		if (c.getAlpha() != 255)
			return String.format("#%08x", c.getRGB());
		return String.format("#%06x", c.getRGB() & 0xffffff);
	}

	public static Color createInverseColor(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}
}
