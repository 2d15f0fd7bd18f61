/*
 * Builds a circle as an Ellipse from its top-left corner and diameter, so center (10,10) with
 * radius 3 passes 7, 7, 6, 6.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry;

public class Circle extends Ellipse {

    public Circle(final double CENTER_X, final double CENTER_Y, final double RADIUS) {
        super(CENTER_X - RADIUS, CENTER_Y - RADIUS, RADIUS * 2, RADIUS * 2);
    }

    public double getRadius() {
        return getRadiusX();
    }
}
