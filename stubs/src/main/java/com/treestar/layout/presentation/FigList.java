package com.treestar.layout.presentation;

import com.treestar.fensaza.charting.FigChartBox;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in of the host's FigList: a list of layout figures.
 */
public class FigList extends ArrayList<Fig> {
	public FigList() {
		super();
	}

	public FigList(Fig[] figs) {
		super(Arrays.asList(figs));
	}

	/** Adds the chart box (the stand-in's chart boxes have no dependent figures). */
	public void addWithDependents(FigChartBox box) {
		add(box);
	}

	/** The union of the figures' bounds, from the origin; an empty list gives an empty rectangle. */
	public Rectangle calcBounds() {
		Rectangle r = new Rectangle(0, 0, 0, 0);
		for (Fig f : this) {
			r = r.union(f.getBounds());
		}
		return r;
	}
}
