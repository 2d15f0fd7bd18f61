package com.treestar.fensaza.application.graphwindow.view;

import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.nodes.PopNode;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Stand-in of the host's graph: draws the population's events as a dot plot, X and Y in channel
 * units (0..Transform.CHANNELS across the width, upwards on the height).
 */
public class FensaZaGraph extends JComponent {
	private GraphEditor fEditor;

	public FensaZaGraph() {
	}

	public void init(GraphEditor editor) {
		fEditor = editor;
	}

	public GraphEditor getGraphEditor() {
		return fEditor;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (fEditor == null)
			return;
		AbstractGraphWinController c = fEditor.getController();
		GraphSpec spec = c.getGraphSpec();
		Sample sample = c.getSample();
		if (spec == null || sample == null || !(c.getNode() instanceof PopNode))
			return;
		GParameter px = sample.getParameter(spec.getXAxisName());
		GParameter py = spec.getYAxisName() == null ? null : sample.getParameter(spec.getYAxisName());
		if (px == null || py == null)
			return;
		g.setColor(Color.black);
		int w = getWidth(), h = getHeight();
		for (int e : ((PopNode) c.getNode()).getEvents()) {
			double cx = px.getTransform().scaleToChannel(px.getValue(e)) / Transform.CHANNELS;
			double cy = py.getTransform().scaleToChannel(py.getValue(e)) / Transform.CHANNELS;
			g.fillRect((int) (cx * w), (int) (h - cy * h), 2, 2);
		}
		g.drawString(spec.getXAxisName() + " / " + spec.getYAxisName(), 4, 14);
	}
}
