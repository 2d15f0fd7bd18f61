package com.treestar.lib.gui.swing;

import javax.swing.JSpinner;

/**
 * Stand-in of the host's FJSpinner: a plain spinner.
 */
public class FJSpinner extends JSpinner {
	public FJSpinner() {
		super();
	}
}
