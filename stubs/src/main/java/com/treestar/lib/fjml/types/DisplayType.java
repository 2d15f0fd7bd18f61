package com.treestar.lib.fjml.types;

/**
 * Stand-in of the host's graph display types.
 */
public enum DisplayType {
	/** One-parameter histogram. */
	Histogram,
	/** Pseudocolor plot. */
	Pseudocolor,
	/** Dot plot. */
	DotPlot,
	/** Contour plot. */
	Contour
}
