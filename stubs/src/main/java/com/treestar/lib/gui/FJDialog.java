package com.treestar.lib.gui;

import javax.swing.JDialog;

/**
 * Stand-in of the host's FJDialog: a plain dialog.
 */
public class FJDialog extends JDialog {
	public FJDialog() {
		super();
	}
}
