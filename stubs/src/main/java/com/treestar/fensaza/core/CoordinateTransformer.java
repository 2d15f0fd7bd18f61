package com.treestar.fensaza.core;

import com.treestar.lib.data.Range;

import java.awt.Dimension;

/**
 * Stand-in of the host's CoordinateTransformer: maps between a graph's pixels and the scale
 * values of its X and Y parameters (or ranges).
 */
public class CoordinateTransformer {
	private final Dimension fFrameDimension;
	private GParameter fXParameter, fYParameter;
	private Range fXRange, fYRange;

	public CoordinateTransformer(Dimension frameDimension) {
		fFrameDimension = frameDimension;
	}

	public CoordinateTransformer(Dimension frameDimension, GParameter x, GParameter y) {
		this(frameDimension);
		setXParameter(x);
		setYParameter(y);
	}

	/** The size of the graph in pixels. */
	public Dimension getFrameDimension() {
		return fFrameDimension;
	}

	public void setXParameter(GParameter p) {
		fXParameter = p;
	}

	public void setYParameter(GParameter p) {
		fYParameter = p;
	}

	public void setXRange(Range r) {
		fXRange = r;
	}

	public void setYRange(Range r) {
		fYRange = r;
	}

	/** The X scale value at a channel of a graph of channelRange channels across. */
	public double channelToScaleX(int x, int channelRange) {
		return toScale(x, channelRange, fXParameter, fXRange);
	}

	/** The Y scale value at a channel of a graph of channelRange channels high. */
	public double channelToScaleY(int y, int channelRange) {
		return toScale(y, channelRange, fYParameter, fYRange);
	}

	private static double toScale(int c, int channelRange, GParameter p, Range r) {
		if (p != null)
			return p.getTransform().channelToScale(c, channelRange);
		if (r != null)
			return r.getMin() + (r.getMax() - r.getMin()) * c / channelRange;
		return c;
	}
}
