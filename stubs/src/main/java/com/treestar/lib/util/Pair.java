package com.treestar.lib.util;

/**
 * Stand-in of the host's pair of values.
 */
public class Pair<A, B> {

	private final A fKey;
	private final B fValue;

	/**
	 * Makes the pair.
	 */
	public Pair(A key, B value) {
		fKey = key;
		fValue = value;
	}

	/**
	 * Returns the first value.
	 */
	public A getKey() {
		return fKey;
	}

	/**
	 * Returns the second value.
	 */
	public B getValue() {
		return fValue;
	}

	@Override
	public String toString() {
		return "(" + fKey + ", " + fValue + ")";
	}
}
