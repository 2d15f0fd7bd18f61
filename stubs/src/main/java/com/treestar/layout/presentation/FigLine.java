/*
 * Draws a line between its end points, shifted along with its bounds; heavy weight strokes 3 wide,
 * other weights 1.
 */
package com.treestar.layout.presentation;

import com.treestar.layout.editor.LayoutEditor;
import com.treestar.lib.fjml.types.enumerations.LineWeight;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Stand-in of the host's FigLine: a line in a layout.
 */
public class FigLine extends Fig {
	private final int x1, y1, x2, y2;
	private final Color fColor;
	private float fAlpha = 1f;
	private LineWeight fWeight = LineWeight.NORMAL;

	public FigLine(int x1, int y1, int x2, int y2, Color color, LayoutEditor editor) {
		super(new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		fColor = color;
	}

	public void setAlpha(float alpha) {
		fAlpha = alpha;
	}

	public void setLineWeight(LineWeight weight) {
		fWeight = weight;
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(fColor);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fAlpha));
		g2.setStroke(new BasicStroke(fWeight == LineWeight.HEAVY ? 3f : 1f));
		int dx = fBounds.x - Math.min(x1, x2), dy = fBounds.y - Math.min(y1, y2);
		g2.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
		g2.dispose();
	}
}
