package com.treestar.fensaza.core;

/**
 * Stand-in of the host's linear transform over min..max.
 */
public class LinearTransform extends Transform {

	/**
	 * Makes the transform over min..max.
	 */
	public LinearTransform(double min, double max) {
		super(min, max);
	}
}
