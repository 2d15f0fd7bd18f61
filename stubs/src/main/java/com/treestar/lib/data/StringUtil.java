package com.treestar.lib.data;

/**
 * Stand-in of the host's string helpers.
 */
public class StringUtil {

	/**
	 * Returns the string without the given suffix at its end (the string itself when it does not end with it).
	 */
	public static String rtrim(String s, String suffix) {
		if (s != null && suffix != null && s.endsWith(suffix))
			return s.substring(0, s.length() - suffix.length());
		return s;
	}

	/**
	 * Whether the string is null or empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
