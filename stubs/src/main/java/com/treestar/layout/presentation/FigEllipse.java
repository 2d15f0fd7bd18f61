package com.treestar.layout.presentation;

import com.treestar.layout.editor.LayoutEditor;
import com.treestar.lib.fjml.types.ScalePoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stand-in of the host's FigEllipse: an ellipse in a layout, set by its bounding points or its
 * two foci and distance.
 */
public class FigEllipse extends Fig {
	private boolean fFilled = false;
	private Color fFillColor = Color.white, fLineColor = Color.black;
	private ScalePoint fFocus1, fFocus2;
	private int fDistance;

	public FigEllipse(Rectangle bounds, LayoutEditor editor) {
		super(bounds);
	}

	/** Sets the bounds from two corner points. */
	public void setPoints(Point p1, Point p2) {
		fBounds = new Rectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
	}

	public void setFocus1(ScalePoint p) {
		fFocus1 = p;
	}

	public void setFocus2(ScalePoint p) {
		fFocus2 = p;
	}

	public void setDistance(int d) {
		fDistance = d;
	}

	/** Re-computes the bounds from the foci and distance, when they are set. */
	public void updateShape() {
		if (fFocus1 == null || fFocus2 == null || fDistance <= 0)
			return;
		double cx = (fFocus1.getX() + fFocus2.getX()) / 2.0, cy = (fFocus1.getY() + fFocus2.getY()) / 2.0;
		double c = Math.hypot(fFocus2.getX() - fFocus1.getX(), fFocus2.getY() - fFocus1.getY()) / 2.0;
		double a = fDistance / 2.0, b = Math.sqrt(Math.max(0, a * a - c * c));
		fBounds = new Rectangle((int) (cx - a), (int) (cy - b), (int) (2 * a), (int) (2 * b));
	}

	public void setFilled(boolean b) {
		fFilled = b;
	}

	public void setFillColor(Color c) {
		fFillColor = c;
	}

	public void setLineColor(Color c) {
		fLineColor = c;
	}

	@Override
	public void paint(Graphics g) {
		if (fFilled) {
			g.setColor(fFillColor);
			g.fillOval(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		}
		g.setColor(fLineColor);
		g.drawOval(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
	}
}
