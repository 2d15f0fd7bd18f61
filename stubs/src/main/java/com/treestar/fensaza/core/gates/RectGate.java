package com.treestar.fensaza.core.gates;

import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.core.Sample;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's rectangle gate on several parameters (from a Gating-ML RectangleGate):
 * the events whose value lies in the range of every dimension. A missing min or max is open.
 */
public class RectGate extends Gate {

	private final List<String> fParameters;
	private final List<Range> fRanges;

	/**
	 * Makes the gate; ranges match the parameters by position.
	 */
	public RectGate(List<String> parameters, List<Range> ranges) {
		fParameters = new ArrayList<>(parameters);
		fRanges = new ArrayList<>(ranges);
	}

	@Override
	public boolean contains(Sample sample, int event) {
		for (int i = 0; i < fParameters.size(); i++) {
			if (!fRanges.get(i).contains(value(sample, fParameters.get(i), event))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<String> getParameters() {
		return new ArrayList<>(fParameters);
	}

	@Override
	public SElement toGatingML(String id) {
		SElement g = new SElement("gating:RectangleGate");
		g.setString("gating:id", id);
		for (int i = 0; i < fParameters.size(); i++) {
			SElement dim = dimension(fParameters.get(i));
			dim.setDouble("gating:min", fRanges.get(i).getMin());
			dim.setDouble("gating:max", fRanges.get(i).getMax());
			g.addContent(dim);
		}
		return g;
	}

	@Override
	public String toString() {
		return "Rectangle " + fParameters + " " + fRanges;
	}
}
