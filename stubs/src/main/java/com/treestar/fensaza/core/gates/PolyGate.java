package com.treestar.fensaza.core.gates;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's polygon gate: the events whose (x, y) values lie inside a polygon.
 */
public class PolyGate extends Gate {

	private final String fX;
	private final String fY;
	private final ScalePolygon fPolygon;
	private Point fAnnoOffset = new Point();

	/**
	 * Makes the gate on two parameters of the population's sample.
	 */
	public PolyGate(PopNode parent, GParameter x, GParameter y, ScalePolygon polygon) {
		this(x.getName(), y.getName(), polygon);
	}

	/**
	 * Makes the gate on two named parameters.
	 */
	public PolyGate(String x, String y, ScalePolygon polygon) {
		fX = x;
		fY = y;
		fPolygon = polygon;
	}

	/**
	 * Returns the polygon.
	 */
	public ScalePolygon getPolygon() {
		return fPolygon;
	}

	/**
	 * Sets the label offset.
	 */
	public void setAnnoOffset(Point p) {
		fAnnoOffset = p;
	}

	@Override
	public boolean contains(Sample sample, int event) {
		return fPolygon.contains(value(sample, fX, event), value(sample, fY, event));
	}

	@Override
	public List<String> getParameters() {
		return Arrays.asList(fX, fY);
	}

	@Override
	public SElement toGatingML(String id) {
		SElement g = new SElement("gating:PolygonGate");
		g.setString("gating:id", id);
		g.addContent(dimension(fX));
		g.addContent(dimension(fY));
		for (ScalePoint p : fPolygon.getPoints()) {
			SElement v = new SElement("gating:vertex");
			SElement cx = new SElement("gating:coordinate");
			cx.setDouble("data-type:value", p.getXValue());
			SElement cy = new SElement("gating:coordinate");
			cy.setDouble("data-type:value", p.getYValue());
			v.addContent(cx);
			v.addContent(cy);
			g.addContent(v);
		}
		return g;
	}

	@Override
	public String toString() {
		return "Polygon " + fX + "," + fY + " " + fPolygon.getPoints();
	}
}
