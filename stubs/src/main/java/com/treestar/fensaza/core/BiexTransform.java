package com.treestar.fensaza.core;

/**
 * Stand-in of the host's biexponential transform: linear around zero and logarithmic for large
 * values (an inverse hyperbolic sine with a linear width of 100), over the parameter's range.
 */
public class BiexTransform extends Transform {

	private static final double WIDTH = 100;

	/**
	 * Makes the transform over the parameter's range.
	 */
	public BiexTransform(GParameter parameter) {
		super(parameter.getMin(), parameter.getMax());
	}

	private static double asinh(double v) {
		double x = v / WIDTH;
		return Math.log(x + Math.sqrt(x * x + 1));
	}

	@Override
	protected double toUnit(double v) {
		return (asinh(v) - asinh(fMin)) / (asinh(fMax) - asinh(fMin));
	}

	@Override
	protected double fromUnit(double u) {
		double a = asinh(fMin) + u * (asinh(fMax) - asinh(fMin));
		return WIDTH * Math.sinh(a);
	}
}
