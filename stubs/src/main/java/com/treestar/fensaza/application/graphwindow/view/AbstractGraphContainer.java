package com.treestar.fensaza.application.graphwindow.view;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Stand-in of the host's graph container: the panel that holds a graph (kept in the private
 * field fFensaZaGraph, as in the host).
 */
public class AbstractGraphContainer extends JPanel {
	private FensaZaGraph fFensaZaGraph;

	public AbstractGraphContainer(FensaZaGraph graph) {
		super(new BorderLayout());
		fFensaZaGraph = graph;
		add(graph, BorderLayout.CENTER);
	}

	public FensaZaGraph getFensaZaGraph() {
		return fFensaZaGraph;
	}
}
