package com.treestar.fensaza.core;

import java.awt.Color;

import com.treestar.lib.fjml.types.DisplayType;

/**
 * Stand-in of the host's graph description: axes and display settings of a population's graph.
 * It keeps what it is given; the stand-in draws no graphs.
 */
public class GraphSpec implements Cloneable {

	private String fXAxisName = "";
	private String fYAxisName = "";
	private DisplayType fType = DisplayType.Histogram;
	private Color fForeColor = Color.BLACK;
	private boolean fPivot;
	private boolean fShowGateNames = true;
	private boolean fShowOutliers;
	private Sample fSample;

	/**
	 * The graph's display environment: the last y axis shown and the axis label style.
	 */
	public class Environment {
		private boolean fFullAxisLabels;

		/** The y axis of the graph, or "" for a one-parameter graph. */
		public String getLastYAxisName() {
			return fYAxisName == null ? "" : fYAxisName;
		}

		public void showFullAxisLabels() {
			fFullAxisLabels = true;
		}
	}

	private final Environment fEnvironment = new Environment();

	/**
	 * Returns the graph's display environment.
	 */
	public Environment getEnvironment() {
		return fEnvironment;
	}

	/**
	 * Makes a one-parameter graph on the x axis.
	 */
	public GraphSpec(String xAxisName) {
		fXAxisName = xAxisName;
	}

	/**
	 * Makes a graph on two axes with a display type.
	 */
	public GraphSpec(String xAxisName, String yAxisName, DisplayType type) {
		fXAxisName = xAxisName;
		fYAxisName = yAxisName == null ? "" : yAxisName;
		fType = type;
	}

	/**
	 * Copies the graph for a sample.
	 */
	public GraphSpec(GraphSpec other, Sample sample) {
		this(other.fXAxisName, other.fYAxisName, other.fType);
		fForeColor = other.fForeColor;
		fPivot = other.fPivot;
		fShowGateNames = other.fShowGateNames;
		fShowOutliers = other.fShowOutliers;
		fSample = sample;
	}

	/**
	 * Copies the graph for a sample.
	 */
	public GraphSpec clone(Sample sample) {
		return new GraphSpec(this, sample);
	}

	/**
	 * Returns the x axis parameter name.
	 */
	public String getXAxisName() {
		return fXAxisName;
	}

	/**
	 * Returns the y axis parameter name ("" for one parameter).
	 */
	public String getYAxisName() {
		return fYAxisName;
	}

	/**
	 * Sets the x axis parameter name.
	 */
	public void setXAxisName(String name) {
		fXAxisName = name;
	}

	/**
	 * Sets the y axis parameter name.
	 */
	public void setYAxisName(String name) {
		fYAxisName = name;
	}

	/**
	 * Sets both axis names.
	 */
	public void setAxisNames(String x, String y) {
		fXAxisName = x;
		fYAxisName = y;
	}

	/**
	 * Tells whether the graph has one parameter.
	 */
	public boolean is1D() {
		return fYAxisName == null || fYAxisName.isEmpty() || fType == DisplayType.Histogram;
	}

	/**
	 * Tells whether the graph has two parameters.
	 */
	public boolean is2D() {
		return !is1D();
	}

	/**
	 * Returns the display type.
	 */
	public DisplayType getType() {
		return fType;
	}

	/**
	 * Sets the display type.
	 */
	public void setType(DisplayType type) {
		fType = type;
	}

	/**
	 * Sets the foreground color.
	 */
	public void setForeColor(Color c) {
		fForeColor = c;
	}

	/**
	 * Sets the pivot flag.
	 */
	public void setPivot(boolean b) {
		fPivot = b;
	}

	/**
	 * Sets whether gate names are shown.
	 */
	public void setShowGateNames(boolean b) {
		fShowGateNames = b;
	}

	/**
	 * Sets whether outliers are shown.
	 */
	public void setShowOutliers(boolean b) {
		fShowOutliers = b;
	}

	@Override
	public String toString() {
		return fType + " " + fXAxisName + (is1D() ? "" : " / " + fYAxisName);
	}
}
