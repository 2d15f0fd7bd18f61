package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Chooses whether tick labels show numbers or time values.
 */
public enum TickLabelFormat {
    /**
     * Number values on the tick labels
     */
    NUMBER,

    /**
     * Time values on the tick labels
     */
    TIME;
}
