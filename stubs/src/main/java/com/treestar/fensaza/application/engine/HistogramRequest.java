package com.treestar.fensaza.application.engine;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's request for the 2D histogram of a population on two parameters, binned
 * on the parameters' display scales and smoothed; a
 * {@link com.treestar.fensaza.core.histogram.Histogram2DQueryCallback} computes it when the
 * {@link com.treestar.fensaza.engine.Query} hands the request over.
 */
public class HistogramRequest extends SElement {

	private final PopNode fPopNode;
	private final GParameter fXParameter;
	private final GParameter fYParameter;
	private final int fResolution;
	private final double fSmoothing;

	/**
	 * Requests a histogram of resolution x resolution bins (smoothed says nothing more here).
	 */
	public HistogramRequest(PopNode node, GParameter x, GParameter y, int resolution, boolean smoothed, double smoothing) {
		this(node, x, y, 0, resolution, smoothing);
	}

	/**
	 * Requests a histogram of resolution x resolution bins; level is kept as an attribute only.
	 */
	public HistogramRequest(PopNode node, GParameter x, GParameter y, int level, int resolution, double smoothing) {
		super("HistogramRequest");
		fPopNode = node;
		fXParameter = x;
		fYParameter = y;
		fResolution = resolution;
		fSmoothing = smoothing;
		setString("population", node.getName());
		setString("xParameter", x.getName());
		setString("yParameter", y.getName());
		setInt("level", level);
		setInt("resolution", resolution);
		setDouble("smoothing", smoothing);
	}

	/**
	 * Returns the population.
	 */
	public PopNode getPopNode() {
		return fPopNode;
	}

	/**
	 * Returns the X parameter.
	 */
	public GParameter getXParameter() {
		return fXParameter;
	}

	/**
	 * Returns the Y parameter.
	 */
	public GParameter getYParameter() {
		return fYParameter;
	}

	/**
	 * Returns the number of bins along each axis.
	 */
	public int getResolution() {
		return fResolution;
	}

	/**
	 * Returns the smoothing factor (0..1).
	 */
	public double getSmoothing() {
		return fSmoothing;
	}
}
