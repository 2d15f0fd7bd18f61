package com.fensaza.plugins.lex.Utils;

import java.security.SecureRandom;

/**
 * String helpers of the Lex plugins: run ids, joined names and the sample part of a cell id.
 */
public class StringUtils {

	private static final String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
	private static final int SALT_LENGTH = 6;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns a short random id of capital letters and digits, used to make plugin names unique.
	 */
	public static String getSaltString() {
		StringBuilder salt = new StringBuilder();
		// Each of the 6 characters is drawn from 36, so there are 36^6 = 2,176,782,336 possible
		// ids; two calls can still return the same one.
		while (salt.length() < SALT_LENGTH) {
			salt.append(SALTCHARS.charAt(RANDOM.nextInt(SALTCHARS.length())));
		}
		return salt.toString();
	}

	/**
	 * Joins the parts with the separator, e.g. ('_', "Lex", "ID", "X1") gives "Lex_ID_X1".
	 */
	public static String concatStrings(char separator, String... parts) {
		return String.join(String.valueOf(separator), parts);
	}

	/**
	 * Returns the part of the cell id before the first separator (the sample part), e.g.
	 * ("S1-AACG", "-") gives "S1"; an id without the separator is returned whole.
	 */
	public static String splitString(String cellId, String separator) {
		// An empty separator is found at index 0 and gives an empty string.
		int index = cellId.indexOf(separator);
		return index < 0 ? cellId : cellId.substring(0, index);
	}
}
