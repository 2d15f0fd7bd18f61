/*
 * A panel that paints each Fig of figList on a white background, optionally scaled down.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigList;
import com.treestar.lib.gui.panels.FJPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class FigsPanel extends FJPanel {
	public FigList figList = new FigList(new Fig[0]);
	public double scale = 1.0;

	public FigsPanel() {
		this(1.0);
	}

	public FigsPanel(double s) {
		super();
		this.scale = s;
	}


	public void paintComponent(Graphics g) {
		// Scaling applies only below 1.0, so larger values draw at full size. The fill and the
		// figs are drawn after the scale, so both use scaled coordinates.
		if (scale < 1.0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.scale(scale, scale);
		}
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (Fig fig : figList) {
			fig.paint(g);
		}
	}


}
