package com.treestar.fensaza.charting;

import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.presentation.Fig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Stand-in of the host's chart box: a layout figure that stands for a population's graph. It
 * keeps the population, its graph spec and its labels, and draws a framed box with the
 * population name and axis names.
 */
public class FigChartBox extends Fig {
	/** The chart's attributes: its graph spec and axis labels. */
	public class ChartAttributes {
		/** The chart's graph spec with its axis labels. */
		public class ChartGraphSpec {
			public void setLabel(String label, boolean isX) {
				if (isX)
					fXLabel = label;
				else
					fYLabel = label;
			}

			public GraphSpec getGraphSpec() {
				return fSpec;
			}
		}

		private final ChartGraphSpec fChartSpec = new ChartGraphSpec();

		public ChartGraphSpec getGraphSpec() {
			return fChartSpec;
		}
	}

	/** The chart drawn in the box. */
	public class LEChart {
		/** The chart's legend. */
		public class Legend {
			public void setDisplayed(boolean b) {
				fLegend = b;
			}
		}

		private final Legend fLegendObj = new Legend();

		public void showAnnotation(boolean b) {
			fAnnotation = b;
		}

		public Legend getLegend() {
			return fLegendObj;
		}
	}

	private final PopNode fNode;
	private final GraphSpec fSpec;
	private String fXLabel, fYLabel;
	private boolean fAnnotation = true, fLegend = false;
	private double fScaleX = 1, fScaleY = 1;
	private final ChartAttributes fAttributes = new ChartAttributes();
	private final LEChart fChart = new LEChart();

	public FigChartBox(Point location, PopNode node, GraphSpec spec) {
		super(new Rectangle(location.x, location.y, 200, 200));
		fNode = node;
		fSpec = spec;
		fXLabel = spec == null ? "" : spec.getXAxisName();
		fYLabel = spec == null || spec.getYAxisName() == null ? "" : spec.getYAxisName();
	}

	public PopNode getPopNode() {
		return fNode;
	}

	public ChartAttributes getChartAttributes() {
		return fAttributes;
	}

	public LEChart getLEChart() {
		return fChart;
	}

	public void setScale(double sx, double sy) {
		fScaleX = sx;
		fScaleY = sy;
		fBounds.setSize((int) (200 * sx), (int) (200 * sy));
	}

	/** The stand-in's chart boxes have no dependent figures to adjust. */
	public void adjustDependents() {
	}

	public void repaint() {
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(Color.black);
		g.drawRect(fBounds.x, fBounds.y, fBounds.width, fBounds.height);
		g.drawString(fNode == null ? "" : fNode.getName(), fBounds.x + 4, fBounds.y + 14);
		g.drawString(fXLabel, fBounds.x + 4, fBounds.y + fBounds.height - 4);
		g.drawString(fYLabel, fBounds.x + 4, fBounds.y + 28);
	}

	/** The figure's kind, its population and its axes. */
	@Override
	public String toString() {
		return super.toString() + ": " + (fNode == null ? "" : fNode.getName()) + " (" + fXLabel + ", " + fYLabel + ")";
	}
}
