package com.treestar.lib.gui.text;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Stand-in of the host's FJTextField: a plain text field.
 */
public class FJTextField extends JTextField {
	public FJTextField() {
		super();
	}

	public FJTextField(Dimension size) {
		super();
		setPreferredSize(size);
		setMaximumSize(size);
	}
}
