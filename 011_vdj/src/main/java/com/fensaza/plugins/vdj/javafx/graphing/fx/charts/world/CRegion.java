/*
 * Contract for a named region that lists its countries and accepts a Color.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.world;

import java.util.List;

import javafx.scene.paint.Color;

public interface CRegion {
    String name();

    List<Country> getCountries();

    void setColor(final Color COLOR);
}
