package com.treestar.lib.gui.numberfields;

import java.text.NumberFormat;

/**
 * Stand-in of the host's IntlFormatter: formats numbers with a given number of decimals.
 */
public class IntlFormatter {
	private final NumberFormat format;

	public IntlFormatter(int decimals) {
		format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(decimals);
	}

	public String format(double value) {
		return format.format(value);
	}
}
