package com.treestar.lib.gui.numberfields;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Stand-in of the host's RangedDoubleTextField: a text field for a number kept within a range.
 */
public class RangedDoubleTextField extends JTextField {
	private final double min, max;
	private final IntlFormatter formatter;

	public RangedDoubleTextField(double min, double max, IntlFormatter formatter) {
		super(6);
		this.min = min;
		this.max = max;
		this.formatter = formatter;
		setDouble(min);
	}

	public RangedDoubleTextField(double min, double max, IntlFormatter formatter, Dimension size) {
		this(min, max, formatter);
		setPreferredSize(size);
		setMaximumSize(size);
	}

	/** The value typed, kept within the range; text that is no number gives the minimum. */
	public double getDouble() {
		try {
			return Math.max(min, Math.min(max, Double.parseDouble(getText().trim())));
		} catch (NumberFormatException e) {
			return min;
		}
	}

	public void setDouble(double value) {
		double v = Math.max(min, Math.min(max, value));
		setText(formatter == null ? Double.toString(v) : formatter.format(v));
	}

	public void setValue(double value) {
		setDouble(value);
	}
}
