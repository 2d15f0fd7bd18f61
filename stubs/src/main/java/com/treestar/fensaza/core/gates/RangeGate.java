package com.treestar.fensaza.core.gates;

import java.util.Collections;
import java.util.List;

import com.treestar.fensaza.core.Sample;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's range gate: the events whose value of one parameter lies in a range.
 */
public class RangeGate extends Gate {

	private final String fParameter;
	private final Range fRange;
	private final double fOffset;

	/**
	 * Makes the gate on the parameter; offset places the label (kept only).
	 */
	public RangeGate(String parameter, Range range, double offset) {
		fParameter = parameter;
		fRange = range;
		fOffset = offset;
	}

	/**
	 * Returns the range.
	 */
	public Range getRange() {
		return fRange;
	}

	/**
	 * Returns the label offset.
	 */
	public double getOffset() {
		return fOffset;
	}

	@Override
	public boolean contains(Sample sample, int event) {
		return fRange.contains(value(sample, fParameter, event));
	}

	@Override
	public List<String> getParameters() {
		return Collections.singletonList(fParameter);
	}

	@Override
	public SElement toGatingML(String id) {
		SElement g = new SElement("gating:RectangleGate");
		g.setString("gating:id", id);
		SElement dim = dimension(fParameter);
		dim.setDouble("gating:min", fRange.getMin());
		dim.setDouble("gating:max", fRange.getMax());
		g.addContent(dim);
		return g;
	}

	@Override
	public String toString() {
		return "Range " + fParameter + " " + fRange;
	}
}
