package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.world;

/**
 * A country of a region on a world chart.
 */
public interface Country {
    /**
     * Same signature as Enum.name(), so an enum implements this with no extra code.
     */
    String name();
}
