package com.treestar.layout.presentation;

import com.treestar.layout.editor.Editor;

import java.awt.Graphics;

/**
 * Stand-in of the host's FigGroup: figures moved and drawn as one.
 */
public class FigGroup extends Fig {
	private final FigList fFigs;

	public FigGroup(Editor editor, FigList figs, boolean selectable, boolean resizable) {
		this(editor, figs, selectable, resizable, 0);
	}

	public FigGroup(Editor editor, FigList figs, boolean selectable, boolean resizable, int id) {
		super(figs.calcBounds());
		fFigs = new FigList(figs.toArray(new Fig[0]));
		// the bounds start at the first figure, not the origin
		if (!figs.isEmpty()) {
			java.awt.Rectangle r = figs.get(0).getBounds();
			for (Fig f : figs)
				r = r.union(f.getBounds());
			fBounds = r;
		}
	}

	public FigList getFigs() {
		return fFigs;
	}

	/** Re-computes the group's bounds from its figures. */
	public void eval(Object unused) {
		if (!fFigs.isEmpty()) {
			java.awt.Rectangle r = fFigs.get(0).getBounds();
			for (Fig f : fFigs)
				r = r.union(f.getBounds());
			fBounds = r;
		}
	}

	@Override
	public void setLocation(int x, int y) {
		int dx = x - fBounds.x, dy = y - fBounds.y;
		for (Fig f : fFigs)
			f.setLocation(f.getX() + dx, f.getY() + dy);
		super.setLocation(x, y);
	}

	@Override
	public void paint(Graphics g) {
		for (Fig f : fFigs)
			f.paint(g);
	}

	/** The figure's kind and its figures, one a line, indented. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		for (Fig f : fFigs)
			sb.append("\n\t").append(f.toString().replace("\n", "\n\t"));
		return sb.toString();
	}
}
