package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

/**
 * Sort order
 */
public enum Order {

    /**
     * Ascending order
     */
    ASCENDING,

    /**
     * Descending order
     */
    DESCENDING;
}
