package com.treestar.layout.presentation;

import com.treestar.lib.fjml.types.enumerations.LineWeight;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * Stand-in of the host's FigStyledText: a (HTML) text block in a layout.
 */
public class FigStyledText extends Fig {
	private final String fText;
	private Font fFont = new Font("SansSerif", Font.PLAIN, 12);
	private boolean fAutoFit = false;
	private LineWeight fLineWeight = LineWeight.NORMAL;

	public FigStyledText(Rectangle bounds, String text) {
		super(bounds);
		fText = text;
	}

	public String getText() {
		return fText;
	}

	public void setFont(Font font) {
		fFont = font;
		fit();
	}

	/** With auto-fit on, the bounds take the size the text needs. */
	public void setAutoFitToText(boolean b) {
		fAutoFit = b;
		fit();
	}

	public void setLineWeight(LineWeight weight) {
		fLineWeight = weight;
	}

	private JLabel label() {
		String t = fText.startsWith("<html>") ? fText : "<html>" + fText + "</html>";
		JLabel label = new JLabel(t);
		label.setFont(fFont);
		return label;
	}

	private void fit() {
		if (fAutoFit) {
			java.awt.Dimension d = label().getPreferredSize();
			fBounds.setSize(d.width, d.height);
		}
	}

	@Override
	public void paint(Graphics g) {
		JLabel label = label();
		label.setBounds(0, 0, fBounds.width, fBounds.height);
		Graphics g2 = g.create(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		label.paint(g2);
		g2.dispose();
	}

	/** The figure's kind and its text without tags: a table row a line, its cells tab-separated. */
	@Override
	public String toString() {
		return super.toString() + ": " + fText.replaceAll("(?i)<br\\s*/?>|</tr>", "\n").replaceAll("(?i)</td>", "\t").replaceAll("<[^>]*>", "").trim();
	}
}
