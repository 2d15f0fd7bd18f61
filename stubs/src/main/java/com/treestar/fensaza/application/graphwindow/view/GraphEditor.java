package com.treestar.fensaza.application.graphwindow.view;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;

/**
 * Stand-in of the host's graph editor: links a graph to its window controller.
 */
public class GraphEditor {
	private final AbstractGraphWinController fController;

	public GraphEditor(AbstractGraphWinController controller) {
		fController = controller;
	}

	public AbstractGraphWinController getController() {
		return fController;
	}
}
