package com.treestar.fensaza.application.graphwindow.gatewindow.view;

import com.treestar.fensaza.application.graphwindow.view.AbstractGraphContainer;
import com.treestar.fensaza.application.graphwindow.view.FensaZaGraph;

/**
 * Stand-in of the host's gate panel: the graph window's panel that holds the graph.
 */
public class GatePanel extends AbstractGraphContainer {
	public GatePanel(FensaZaGraph graph) {
		super(graph);
	}
}
