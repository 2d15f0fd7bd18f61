package com.treestar.fensaza.core.gates;

import java.awt.Color;
import java.util.List;

import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's gate: selects the events of a sample that lie inside it.
 */
public abstract class Gate {

	private boolean fUserDefined = true;
	private boolean fTinted;
	private Color fTint = Color.DARK_GRAY;

	/**
	 * Tells whether event i of the sample lies inside the gate.
	 */
	public abstract boolean contains(Sample sample, int event);

	/**
	 * Returns the names of the parameters the gate is drawn on.
	 */
	public abstract List<String> getParameters();

	/**
	 * Returns the gate as a Gating-ML gate element with the id.
	 */
	public abstract SElement toGatingML(String id);

	/**
	 * Sets whether the user drew the gate.
	 */
	public void setUserDefined(boolean b) {
		fUserDefined = b;
	}

	/**
	 * Sets the tint color.
	 */
	public void setTint(Color c) {
		fTint = c;
	}

	/**
	 * Sets whether the gate's events are tinted.
	 */
	public void setTinted(boolean b) {
		fTinted = b;
	}

	/**
	 * Returns the value of the named parameter for event i, NaN when the sample lacks it.
	 */
	protected static double value(Sample sample, String param, int event) {
		com.treestar.fensaza.core.GParameter p = sample.getParameter(param);
		return p == null ? Double.NaN : p.getValue(event);
	}

	/**
	 * Makes a Gating-ML dimension element on the parameter.
	 */
	protected static SElement dimension(String param) {
		SElement dim = new SElement("gating:dimension");
		SElement fcs = new SElement("data-type:fcs-dimension");
		fcs.setString("data-type:name", param);
		dim.addContent(fcs);
		return dim;
	}
}
