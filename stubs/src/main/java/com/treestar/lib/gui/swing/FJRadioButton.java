package com.treestar.lib.gui.swing;

import javax.swing.JRadioButton;

/**
 * Stand-in of the host's FJRadioButton: a plain radio button.
 */
public class FJRadioButton extends JRadioButton {
	public FJRadioButton(String text) {
		super(text);
	}
}
