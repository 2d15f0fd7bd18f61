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
        // Math.round sends ties toward positive infinity, so -0.125 gives -0.12 and 0.125 gives
        // 0.13.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Smallest power of 10 that is at least the value, e.g. 345 gives 1000; values up to 1 give 1.
     */
    public static double nextPowerOf10(double value) {
        // Values of 1 or less give 1, including 0, negatives and NaN comparisons that fail.
        if (value <= 1) {
            return 1;
        }
        // An exact power stays as is: 1000 gives 1000, while 1.5 gives 10.
        return Math.pow(10, Math.ceil(Math.log10(value)));
    }
}
