package com.fensaza.plugins.vdj.javafx.graphing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;

/**
 * Chart axis of a base 10 logarithmic scale, from 1 to its upper bound, with a major tick at each
 * power of 10.
 */
public class LogarithmicNumberAxis extends ValueAxis<Number> {

	private final DecimalFormat formatter = new DecimalFormat("#,##0.##");

	public LogarithmicNumberAxis() {
		super(1, 10);
	}

	@Override
	protected List<Number> calculateMinorTickMarks() {
		List<Number> minorTickMarks = new ArrayList<>();
		double[] range = getRange();
		for (double power = Math.floor(Math.log10(range[0])); Math.pow(10, power) < range[1]; power++) {
			for (int step = 2; step < 10; step++) {
				minorTickMarks.add(step * Math.pow(10, power));
			}
		}
		return minorTickMarks;
	}

	@Override
	protected void setRange(Object range, boolean animate) {
		double[] bounds = (double[]) range;
		setLowerBound(bounds[0]);
		setUpperBound(bounds[1]);
	}

	@Override
	protected double[] getRange() {
		return new double[] { Math.max(getLowerBound(), 1), Math.max(getUpperBound(), 10) };
	}

	@Override
	protected List<Number> calculateTickValues(double length, Object range) {
		double[] bounds = (double[]) range;
		List<Number> tickValues = new ArrayList<>();
		for (double power = Math.floor(Math.log10(bounds[0])); Math.pow(10, power) <= bounds[1]; power++) {
			tickValues.add(Math.pow(10, power));
		}
		return tickValues;
	}

	@Override
	protected String getTickMarkLabel(Number value) {
		return formatter.format(value);
	}

	@Override
	public double getDisplayPosition(Number value) {
		double[] range = getRange();
		double lower = Math.log10(range[0]);
		double fraction = (Math.log10(Math.max(value.doubleValue(), range[0])) - lower) / (Math.log10(range[1]) - lower);
		if (getSide() == null || getSide().isVertical()) {
			return getHeight() * (1 - fraction);
		}
		return getWidth() * fraction;
	}

	@Override
	public Number getValueForDisplay(double displayPosition) {
		double[] range = getRange();
		double lower = Math.log10(range[0]);
		double fraction = (getSide() == null || getSide() == Side.LEFT || getSide() == Side.RIGHT)
				? 1 - displayPosition / getHeight() : displayPosition / getWidth();
		return Math.pow(10, lower + fraction * (Math.log10(range[1]) - lower));
	}
}
