package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Enum used to control the location of the tick labels.
 */
public enum TickLabelLocation {

    /**
     * Place the tick labels on the tick mark lines
     */
    INSIDE,

    /**
     * Place the tick labels outside the range of the tick mark lines
     */
    OUTSIDE;
}
