/*
 * Holds four corner radii, one per corner, in the clockwise order top left, top right, bottom
 * right, bottom left that the four-argument constructor takes them in.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.tools;

public class CtxCornerRadii {

    // FIELDS
    private double topLeft;
    private double topRight;
    private double bottomRight;
    private double bottomLeft;


    // CONSTRUCTORS
    public CtxCornerRadii() {
        // With no arguments every corner gets a radius of 0.
        this(0, 0, 0, 0);
    }
    public CtxCornerRadii(final double RADIUS) {
        // One radius is copied to all four corners, so new CtxCornerRadii(5) gives 5 at each.
        this(RADIUS, RADIUS, RADIUS, RADIUS);
    }
    public CtxCornerRadii(final double TOP_LEFT, final double TOP_RIGHT, final double BOTTOM_RIGHT, final double BOTTOM_LEFT) {
        // Values are stored exactly as passed here; only the setters route them through
        // Helper.clamp.
        topLeft     = TOP_LEFT;
        topRight    = TOP_RIGHT;
        bottomRight = BOTTOM_RIGHT;
        bottomLeft  = BOTTOM_LEFT;
    }


    // PUBLIC METHODS
    public double getTopLeft() {
        return topLeft;
    }
    public void setTopLeft(final double VALUE) {
        // Passes the value to Helper.clamp with bounds 0 and Double.MAX_VALUE; the other three
        // setters do the same for their corners.
        topLeft = Helper.clamp(0, Double.MAX_VALUE, VALUE);
    }

    public double getTopRight() {
        return topRight;
    }
    public void setTopRight(final double VALUE) {
        topRight = Helper.clamp(0, Double.MAX_VALUE, VALUE);
    }

    public double getBottomRight() {
        return bottomRight;
    }
    public void setBottomRight(final double VALUE) {
        bottomRight = Helper.clamp(0, Double.MAX_VALUE, VALUE);
    }

    public double getBottomLeft() {
        return bottomLeft;
    }
    public void setBottomLeft(final double VALUE) {
        bottomLeft = Helper.clamp(0, Double.MAX_VALUE, VALUE);
    }


}
