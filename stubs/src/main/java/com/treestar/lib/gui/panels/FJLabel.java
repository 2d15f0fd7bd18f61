package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

/**
 * Stand-in of the host's FJLabel: a plain label.
 */
public class FJLabel extends JLabel {
	public FJLabel() {
		super();
	}

	public FJLabel(String text) {
		super(text);
	}
}
