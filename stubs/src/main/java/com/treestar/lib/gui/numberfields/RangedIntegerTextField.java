package com.treestar.lib.gui.numberfields;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Stand-in of the host's RangedIntegerTextField: a text field for an integer kept within a range.
 */
public class RangedIntegerTextField extends JTextField {
	private int min, max;

	public RangedIntegerTextField(int min, int max) {
		super(6);
		this.min = min;
		this.max = max;
		setInt(min);
	}

	public RangedIntegerTextField(int min, int max, Dimension size) {
		this(min, max);
		setPreferredSize(size);
		setMaximumSize(size);
	}

	/** The value typed, kept within the range; text that is no integer gives the minimum. */
	public int getInt() {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(getText().trim())));
		} catch (NumberFormatException e) {
			return min;
		}
	}

	public void setInt(int value) {
		setText(Integer.toString(Math.max(min, Math.min(max, value))));
	}

	public void setMax(int max) {
		this.max = max;
	}
}
