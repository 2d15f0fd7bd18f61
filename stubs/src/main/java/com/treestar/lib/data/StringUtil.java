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

	/**
	 * Splits a population path ("A/B/C") into its names.
	 */
	public static java.util.List<String> stringToPath(String path) {
		java.util.List<String> names = new java.util.ArrayList<>();
		if (path != null) {
			for (String name : path.split("/")) {
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * Whether the string is null, empty or only white space.
	 */
	public static boolean isEmptyOrWhite(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Whether both strings are null or equal.
	 */
	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Trims white space off the text; with split true, returns its white-space separated words,
	 * else the trimmed text alone.
	 */
	public static String[] trim(boolean split, String s) {
		String t = s == null ? "" : s.trim();
		return split ? t.split("\\s+") : new String[] { t };
	}
}
