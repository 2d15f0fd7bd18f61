package com.treestar.fensaza.core.histogram;

/**
 * Stand-in of the host's discrete function: the values of a histogram, one per channel.
 */
public class DiscreteFunction {

	private final double[] fValues;

	/**
	 * Makes the function of the values (kept, not copied).
	 */
	public DiscreteFunction(double[] values) {
		fValues = values;
	}

	/**
	 * Returns the values.
	 */
	public double[] getValues() {
		return fValues;
	}

	/**
	 * Returns the number of channels.
	 */
	public int size() {
		return fValues.length;
	}
}
