package com.fensaza.plugins.cba.utilities;

/**
 * Number helpers for the values shown in the CBA tables and charts.
 */
public class MathUtilities {

	/**
	 * Rounds half up to two decimal places, for example 12.3456 becomes 12.35; NaN and infinite
	 * values are returned unchanged.
	 */
	public static double roundTwoDecimal(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return Math.round(value * 100.0) / 100.0;
	}
}
