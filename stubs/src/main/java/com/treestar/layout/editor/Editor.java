package com.treestar.layout.editor;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Stand-in of the host's figure editor: a component that holds and draws a list of figures.
 */
public class Editor extends JComponent {
	/** The layer of the editor's figures. */
	public class FigLayer {
		/** Gives the figure its place in the layer; the caller adds it to the editor's figures. */
		public void addFigID(Fig fig) {
			updateDrawingSize();
		}
	}

	protected final Workspace fWorkspace;
	protected final FigList fFigs = new FigList();
	private final FigLayer fFigLayer = new FigLayer();

	public Editor(Workspace workspace) {
		fWorkspace = workspace;
	}

	public Workspace getWorkspace() {
		return fWorkspace;
	}

	public FigLayer getFigLayer() {
		return fFigLayer;
	}

	public Component getAwtComponentDeep() {
		return this;
	}

	/** Sizes the component to hold all figures. */
	public void updateDrawingSize() {
		Rectangle r = fFigs.calcBounds();
		setPreferredSize(new Dimension(Math.max(600, r.x + r.width + 20), Math.max(400, r.y + r.height + 20)));
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(java.awt.Color.black);
		for (Fig f : fFigs.toArray(new Fig[0]))
			f.paint(g);
	}
}
