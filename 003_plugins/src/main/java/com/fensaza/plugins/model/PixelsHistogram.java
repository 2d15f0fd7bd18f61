/*
 * Holds histogram bins with their name, peak, pixel range and display colour.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.util.PluginUtility;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;

public class PixelsHistogram {
    public String name;
    public double[] histogram;
    public double max = 0;
    public float pixelMin;
    public float pixelMax;

    public Color color = Color.gray;

    public PixelsHistogram() {
        // Sized to PluginUtility.HISTO_WIDTH bins with max 0.
        histogram = new double[PluginUtility.HISTO_WIDTH];
    }

    public PixelsHistogram(String n, double[] h, double m, Color c, float pMin, float pMax) {
        name = n;
        histogram = h;
        max = m;
        pixelMin = pMin;
        pixelMax = pMax;
        color = c;
    }

    /**
     * The no-fill colour is replaced by gray in the field itself, so later reads see gray too.
     */
    public Color getColor() {
        if (color.equals(ColorUtil.kColorOfNoFill)) {
            color = Color.gray;
        }
        return color;
    }

}
