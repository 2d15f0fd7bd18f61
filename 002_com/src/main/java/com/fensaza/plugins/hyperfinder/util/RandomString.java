package com.fensaza.plugins.hyperfinder.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random alphanumeric strings of a fixed length, used as run ids.
 */
public class RandomString {

	private static final String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Random random = new SecureRandom();
	/**
	 * The buffer is reused by every call, so one instance must not be shared across threads. Each
	 * call still returns its own String.
	 */
	private final char[] buf;

	/**
	 * @param length number of characters of each string made
	 */
	public RandomString(int length) {
		// Lengths below 1 are refused up front.
		if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
		buf = new char[length];
	}

	/**
	 * Returns a new random string.
	 */
	public String nextString() {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = symbols.charAt(random.nextInt(symbols.length()));
		}
		return new String(buf);
	}
}
