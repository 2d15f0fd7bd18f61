package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry;

/**
 * A geometric path; its winding rule tells which points are inside it.
 */
public class Path {

    /**
     * Rule deciding the interior of a path.
     */
    public enum WindingRule {
        /**
         * Even-odd: inside when a ray crosses the outline an odd number of times; non-zero: when
         * the winding count is not zero.
         */
        WIND_EVEN_ODD, WIND_NON_ZERO
    }
}
