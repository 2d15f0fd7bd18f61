package com.treestar.lib.data;

/**
 * Stand-in of the host's numeric range (min to max).
 */
public class Range {

	private final double fMin;
	private final double fMax;

	/**
	 * Makes the range.
	 */
	public Range(double min, double max) {
		fMin = min;
		fMax = max;
	}

	/**
	 * Copies the range.
	 */
	public Range(Range other) {
		this(other.fMin, other.fMax);
	}

	/**
	 * Returns the minimum.
	 */
	public double getMin() {
		return fMin;
	}

	/**
	 * Returns the maximum.
	 */
	public double getMax() {
		return fMax;
	}

	/**
	 * Tells whether the value lies in the range (both ends included).
	 */
	public boolean contains(double v) {
		return v >= fMin && v <= fMax;
	}

	@Override
	public String toString() {
		return "[" + fMin + ", " + fMax + "]";
	}
}
