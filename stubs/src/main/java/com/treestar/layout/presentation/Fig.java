package com.treestar.layout.presentation;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stand-in of the host's layout figure: a drawable item of a layout with its bounds.
 */
public class Fig {
	protected Rectangle fBounds;

	public Fig(Rectangle bounds) {
		fBounds = new Rectangle(bounds);
	}

	/** Draws the figure; the plain figure draws its outline. */
	public void paint(Graphics g) {
		g.drawRect(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
	}

	public Rectangle getBounds() {
		return new Rectangle(fBounds);
	}

	public int getX() {
		return fBounds.x;
	}

	public int getY() {
		return fBounds.y;
	}

	public int getWidth() {
		return fBounds.width;
	}

	public int getHeight() {
		return fBounds.height;
	}

	public void setLocation(int x, int y) {
		fBounds.setLocation(x, y);
	}

	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	public void setSize(int width, int height) {
		fBounds.setSize(width, height);
	}

	/** The figure's kind; the figures with text or an image add it. */
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
