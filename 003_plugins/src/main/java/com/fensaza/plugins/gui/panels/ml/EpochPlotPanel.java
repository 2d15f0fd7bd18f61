/*
 * A Swing panel of fixed size that paints an epoch accuracy or loss plot through its own
 * EpochPlotPainter.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.xml.SElement;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class EpochPlotPanel extends JPanel {
	private EpochPlotPainter epochPlotPainter = new EpochPlotPainter();

	public EpochPlotPanel(String t, Dimension dim) {
		super();
		epochPlotPainter.type = t;
		epochPlotPainter.dimension = dim;
		GuiFactory.setSizes(this, dim);
	}

	/**
	 * Only stores the element; the plot shows it on the next paint.
	 */
	public void setEpochInfo(SElement info) {
		epochPlotPainter.epochInfo = info;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The painter fills the whole dimension white after super.paint, so it covers anything the
		// panel painted.
		epochPlotPainter.paint(g);
	}
}
