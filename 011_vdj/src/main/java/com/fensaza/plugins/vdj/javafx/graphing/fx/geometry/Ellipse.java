package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry;

/**
 * An ellipse given by its bounding box.
 */
public class Ellipse {

	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public Ellipse(final double x, final double y, final double width, final double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getRadiusX() {
		return width / 2.0;
	}
}
