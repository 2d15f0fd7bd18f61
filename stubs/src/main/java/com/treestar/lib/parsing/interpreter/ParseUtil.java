package com.treestar.lib.parsing.interpreter;

/**
 * Stand-in of the host's number parsing helpers.
 */
public class ParseUtil {

	/**
	 * Parses the text (surrounding blanks and quotes ignored) as a number; NaN when it is none.
	 */
	public static double getDouble(String text) {
		if (text == null) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(text.trim().replace("\"", ""));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
