package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Scale Direction
 */
public enum ScaleDirection {

    /**
     * Scales clockwise
     */
    CLOCKWISE,

    /**
     * Scales counter clockwise
     */
    COUNTER_CLOCKWISE,

    /**
     * Scales from left to right
     */
    LEFT_TO_RIGHT,

    /**
     * Scales from right to left
     */
    RIGHT_TO_LEFT,

    /**
     * Scales from bottom to top
     */
    BOTTOM_TO_TOP,

    /**
     * Scales from top to bottom
     */
    TOP_TO_BOTTOM;
}
