package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Number helpers of the chart tools.
 */
public class Helper {

    /**
     * The value limited to [min, max].
     */
    public static double clamp(final double min, final double max, final double value) {
        // When min exceeds max the result is always min; a NaN value stays NaN.
        return Math.max(min, Math.min(max, value));
    }
}
