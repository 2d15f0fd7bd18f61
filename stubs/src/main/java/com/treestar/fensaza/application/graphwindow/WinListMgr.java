package com.treestar.fensaza.application.graphwindow;

import com.treestar.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's list of a workspace's open windows: its graph windows.
 */
public class WinListMgr {
	private final List<AbstractGraphWinController> fControllers = new ArrayList<>();

	public synchronized void addGraphWinController(AbstractGraphWinController c) {
		fControllers.add(c);
	}

	public synchronized void removeGraphWinController(AbstractGraphWinController c) {
		fControllers.remove(c);
	}

	/** The open graph windows of the population. */
	public synchronized List<AbstractGraphWinController> findGraphWinControllers(PopNode node) {
		List<AbstractGraphWinController> result = new ArrayList<>();
		for (AbstractGraphWinController c : fControllers) {
			if (c.getNode() == node)
				result.add(c);
		}
		return result;
	}
}
