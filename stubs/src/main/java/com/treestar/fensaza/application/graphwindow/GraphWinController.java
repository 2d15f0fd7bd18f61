package com.treestar.fensaza.application.graphwindow;

import com.treestar.fensaza.core.nodes.GraphNode;
import com.treestar.lib.gui.menu.FJMenuBar;

import java.awt.Dimension;

/**
 * Stand-in of the host's graph window of a population, as PopNode.open makes it: a dot plot of
 * the population's events on the two axes of its graph spec.
 */
public class GraphWinController extends AbstractGraphWinController {

	public GraphWinController(GraphNode node) {
		super(node);
	}

	@Override
	public void createPerspective() {
	}

	@Override
	public void finalizePerspective() {
	}

	@Override
	public FJMenuBar makeMenuBar() {
		return null;
	}

	@Override
	protected Dimension getExpectedSize() {
		return new Dimension(300, 300);
	}

	@Override
	public void makeActionManager() {
	}

	@Override
	protected void doEval() {
	}

	/** Closing the window removes it from the workspace's window list. */
	@Override
	public void exitAction() {
		getWorkspace().getWinListMgr().removeGraphWinController(this);
	}
}
