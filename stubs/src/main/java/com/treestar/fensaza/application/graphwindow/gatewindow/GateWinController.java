package com.treestar.fensaza.application.graphwindow.gatewindow;

import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JLabel;

import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.histogram.Histogram;
import com.treestar.fensaza.core.nodes.GraphNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.fjml.types.DisplayType;

/**
 * Stand-in of the host's gate window of a population: a window for the population's graph of the
 * given graph spec. It draws no graph: evaluating counts the population's events on the graph's
 * axis, which the window's text shows; updating the graph spec gives the window's spec to the
 * population.
 */
public class GateWinController {

	private final PopNode fNode;
	private final GraphSpec fSpec;
	private JFrame fFrame;
	private Histogram fHistogram;

	/**
	 * Makes the window controller of the population's graph.
	 */
	public GateWinController(PopNode node, GraphSpec spec) {
		fNode = node;
		fSpec = spec;
	}

	/**
	 * Makes the window at the location (it is shown through getFrame()).
	 */
	public void init(Point location) {
		getFrame().setLocation(location);
	}

	/**
	 * Evaluates the graph: the histogram of the population on the x axis.
	 */
	public void eval(boolean force) {
		if (fSpec.getType() == DisplayType.Histogram && fNode.getSample().getParameter(fSpec.getXAxisName()) != null)
			fHistogram = fNode.getHistogram(fSpec.getXAxisName());
		getFrame().getContentPane().removeAll();
		getFrame().getContentPane().add(new JLabel(toString()));
		getFrame().pack();
	}

	/**
	 * Returns the histogram of the last evaluation, or null.
	 */
	public Histogram getHistogram() {
		return fHistogram;
	}

	/**
	 * Gives the window's graph spec to the population.
	 */
	public void updateGraphSpec() {
		fNode.setGraphSpec(fSpec);
	}

	/**
	 * Returns the window (made on first use).
	 */
	public synchronized JFrame getFrame() {
		if (fFrame == null) {
			fFrame = new JFrame(fNode.getSample().getName() + "/" + fNode.getAnalysisPathString());
			fFrame.getContentPane().add(new JLabel(toString()));
			fFrame.pack();
		}
		return fFrame;
	}

	/**
	 * Returns the population of the window.
	 */
	public GraphNode getNode() {
		return fNode;
	}

	@Override
	public String toString() {
		return fSpec.getType() + " of " + fNode.getName() + " on " + fSpec.getXAxisName()
				+ (fSpec.getYAxisName() == null || fSpec.getYAxisName().isEmpty() ? "" : " / " + fSpec.getYAxisName())
				+ ": " + fNode.getCount() + " events";
	}
}
