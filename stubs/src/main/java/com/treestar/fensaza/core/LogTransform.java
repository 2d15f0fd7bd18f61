package com.treestar.fensaza.core;

/**
 * Stand-in of the host's log transform (decades from min to max; min at least 1).
 */
public class LogTransform extends Transform {

	/**
	 * Makes a log transform over the parameter's range.
	 */
	public LogTransform(GParameter parameter) {
		super(Math.max(1, parameter.getMin()), Math.max(10, parameter.getMax()));
	}

	@Override
	public void setMin(double min) {
		super.setMin(Math.max(min, 1e-3));
	}

	@Override
	protected double toUnit(double v) {
		return (Math.log10(Math.max(v, fMin)) - Math.log10(fMin)) / (Math.log10(fMax) - Math.log10(fMin));
	}

	@Override
	protected double fromUnit(double u) {
		return Math.pow(10, Math.log10(fMin) + u * (Math.log10(fMax) - Math.log10(fMin)));
	}
}
