package com.treestar.fensaza.application.graphwindow;

import javax.swing.JFrame;

/**
 * Stand-in of the host's graph window frame.
 */
public class GWFrame extends JFrame {
	private final AbstractGraphWinController fController;

	public GWFrame(AbstractGraphWinController controller, String title) {
		super(title);
		fController = controller;
	}

	public AbstractGraphWinController getController() {
		return fController;
	}
}
