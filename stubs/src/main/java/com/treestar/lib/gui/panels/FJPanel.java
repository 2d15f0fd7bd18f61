package com.treestar.lib.gui.panels;

import javax.swing.JPanel;

/**
 * Stand-in of the host's FJPanel: a plain panel.
 */
public class FJPanel extends JPanel {
	public FJPanel() {
		super();
	}
}
