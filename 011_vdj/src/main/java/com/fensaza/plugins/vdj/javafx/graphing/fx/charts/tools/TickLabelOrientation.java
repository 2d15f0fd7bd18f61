package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Enum used to control the orientation of the tick labels.
 */
public enum TickLabelOrientation {

    /**
     * Orient the tick labels orthogonal to the tick mark lines
     */
    ORTHOGONAL,

    /**
     * Orient the tick labels horizontally
     */
    HORIZONTAL,

    /**
     * Orient the tick labels tangential to the tick mark lines
     */
    TANGENT;
}
