package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry;

/**
 * An ellipse given by its bounding box.
 */
public class Ellipse {

    /**
     * Stored as given, with no check that width or height is positive.
     */
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    /** An ellipse in the box at (x, y) of the given width and height. */
    public Ellipse(final double x, final double y, final double width, final double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Half the width of the box. */
    public double getRadiusX() {
        // e.g. a box 10 wide gives 5.
        return width / 2.0;
    }
}
