package com.treestar.lib.fjml.types;

/**
 * Stand-in of the host's point in scale units.
 */
public class ScalePoint {

	private double fX;
	private double fY;

	/**
	 * Makes the point (0, 0).
	 */
	public ScalePoint() {
	}

	/**
	 * Makes the point.
	 */
	public ScalePoint(double x, double y) {
		fX = x;
		fY = y;
	}

	/**
	 * Returns x, rounded.
	 */
	public int getX() {
		return (int) Math.round(fX);
	}

	/**
	 * Returns y, rounded.
	 */
	public int getY() {
		return (int) Math.round(fY);
	}

	/**
	 * Returns x.
	 */
	public double getXValue() {
		return fX;
	}

	/**
	 * Returns y.
	 */
	public double getYValue() {
		return fY;
	}

	/**
	 * Sets the point.
	 */
	public void set(double x, double y) {
		fX = x;
		fY = y;
	}

	@Override
	public String toString() {
		return "(" + fX + ", " + fY + ")";
	}
}
