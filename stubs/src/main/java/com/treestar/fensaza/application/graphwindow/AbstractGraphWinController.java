package com.treestar.fensaza.application.graphwindow;

import com.treestar.fensaza.application.graphwindow.gatewindow.view.GatePanel;
import com.treestar.fensaza.application.graphwindow.view.FensaZaGraph;
import com.treestar.fensaza.application.graphwindow.view.GraphEditor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.GraphNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.gui.menu.FJMenuBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Stand-in of the host's graph window controller: the graph of a population (its graph spec) in
 * a window with a gate panel that holds the graph. openWindow() makes and shows the window.
 */
public abstract class AbstractGraphWinController {
	protected final GraphNode fNode;
	private GWFrame fFrame;
	private GatePanel fGatePanel;

	public AbstractGraphWinController(GraphNode node) {
		fNode = node;
	}

	public abstract void createPerspective();

	public abstract void finalizePerspective();

	public abstract FJMenuBar makeMenuBar();

	protected abstract Dimension getExpectedSize();

	public abstract void makeActionManager();

	protected abstract void doEval();

	public abstract void exitAction();

	/**
	 * Makes the window with its gate panel and graph, registers it with the workspace and shows it.
	 */
	public AbstractGraphWinController openWindow() {
		createPerspective();
		PopNode node = (PopNode) fNode;
		fFrame = new GWFrame(this, node.getSample().getName() + "/" + node.getAnalysisPathString());
		FensaZaGraph graph = new FensaZaGraph();
		graph.init(new GraphEditor(this));
		fGatePanel = new GatePanel(graph);
		fFrame.getContentPane().add(fGatePanel, BorderLayout.CENTER);
		Dimension size = getExpectedSize();
		graph.setPreferredSize(size == null ? new Dimension(300, 300) : size);
		FJMenuBar bar = makeMenuBar();
		if (bar != null)
			fFrame.setJMenuBar(bar);
		fFrame.pack();
		finalizePerspective();
		fFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitAction();
			}
		});
		getWorkspace().getWinListMgr().addGraphWinController(this);
		fFrame.setVisible(true);
		return this;
	}

	public GraphNode getNode() {
		return fNode;
	}

	/** The window, or null when none was opened. */
	public GWFrame getFrame() {
		return fFrame;
	}

	public JFrame getJFrame() {
		return fFrame;
	}

	/** The gate panel holding the graph, or null when no window was opened. */
	public GatePanel getGatePanel() {
		return fGatePanel;
	}

	/** Maps the graph's pixels (its current size) to the axis parameters' values. */
	public CoordinateTransformer getCoordinateTransformer() {
		Dimension d = new Dimension(256, 256);
		if (fGatePanel != null && fGatePanel.getFensaZaGraph() != null && fGatePanel.getFensaZaGraph().getWidth() > 0)
			d = fGatePanel.getFensaZaGraph().getSize();
		GraphSpec spec = getGraphSpec();
		Sample sample = getSample();
		if (spec == null || sample == null)
			return new CoordinateTransformer(d);
		return new CoordinateTransformer(d, sample.getParameter(spec.getXAxisName()),
				spec.getYAxisName() == null ? null : sample.getParameter(spec.getYAxisName()));
	}

	public GraphSpec getGraphSpec() {
		return fNode instanceof PopNode ? ((PopNode) fNode).getGraphSpec() : null;
	}

	public Sample getSample() {
		return fNode instanceof PopNode ? ((PopNode) fNode).getSample() : null;
	}

	public Workspace getWorkspace() {
		return fNode.getWorkspace();
	}
}
