package com.treestar.fensaza.core;

import com.treestar.fensaza.core.nodes.PopNode;

/**
 * Stand-in of the host's sample parameter: one column of the sample's events. A column read from
 * text (e.g. cell ids) keeps its text and holds the code 1..n of each distinct text, in order of
 * first appearance, as its value.
 */
public class GParameter {

	private final Sample fSample;
	private final String fName;
	private String fLongName;
	private final double[] fValues;
	private final String[] fText;
	private final boolean fDerived;
	private Transform fTransform;

	/**
	 * Makes a parameter of the sample holding one value per event; text may be null.
	 */
	public GParameter(Sample sample, String name, String longName, double[] values, String[] text, boolean derived) {
		fSample = sample;
		fName = name;
		fLongName = longName == null || longName.isEmpty() ? name : longName;
		fValues = values;
		fText = text;
		fDerived = derived;
		fTransform = new LinearTransform(getMin(), getMax());
	}

	/**
	 * Returns the sample.
	 */
	public Sample getSample() {
		return fSample;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the long name (stain), or the name.
	 */
	public String getLongName() {
		return fLongName;
	}

	/**
	 * Returns the value of event i.
	 */
	public double getValue(int event) {
		return fValues[event];
	}

	/**
	 * Returns the value of event i as text (its own text for a text column).
	 */
	public String getText(int event) {
		if (fText != null) {
			return fText[event];
		}
		double v = fValues[event];
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
	}

	/**
	 * Tells whether the column was read from text.
	 */
	public boolean isText() {
		return fText != null;
	}

	/**
	 * Returns the values (scale) of the events of the population.
	 */
	public double[] getParameterData(PopNode node, boolean channel) {
		int[] events = node.getEvents();
		Sample sample = node.getSample();
		GParameter data = sample == null || sample == fSample || sample.getParameter(fName) == null ? this : sample.getParameter(fName);
		double[] out = new double[events.length];
		for (int i = 0; i < events.length; i++) {
			out[i] = channel ? fTransform.scaleToChannel(data.fValues[events[i]]) : data.fValues[events[i]];
		}
		return out;
	}

	/**
	 * Returns the smallest value (0 when there are no events).
	 */
	public double getMin() {
		double m = Double.POSITIVE_INFINITY;
		for (double v : fValues) {
			if (!Double.isNaN(v)) {
				m = Math.min(m, v);
			}
		}
		return m == Double.POSITIVE_INFINITY ? 0 : m;
	}

	/**
	 * Returns the largest value (0 when there are no events).
	 */
	public double getMax() {
		double m = Double.NEGATIVE_INFINITY;
		for (double v : fValues) {
			if (!Double.isNaN(v)) {
				m = Math.max(m, v);
			}
		}
		return m == Double.NEGATIVE_INFINITY ? 0 : m;
	}

	/**
	 * Returns max - min.
	 */
	public double getRangeWidth() {
		return getMax() - getMin();
	}

	/**
	 * Returns the transform.
	 */
	public Transform getTransform() {
		return fTransform;
	}

	/**
	 * Sets the transform; as in the host, the workspace's other samples get it for their
	 * parameter of the same name.
	 */
	public void setTransform(Transform t) {
		fTransform = t;
		if (fSample != null && fSample.getWorkspace() != null) {
			for (Sample s : fSample.getWorkspace().getSampleMgr().getSamples()) {
				GParameter p = s == fSample ? null : s.getParameter(fName);
				if (p != null) {
					p.fTransform = t;
				}
			}
		}
	}

	/**
	 * Maps a channel to a scale value.
	 */
	public double channelToScale(double channel) {
		return fTransform.channelToScale(channel);
	}

	/**
	 * Tells whether the display axis is logarithmic.
	 */
	public boolean getAxisLog() {
		return fTransform instanceof LogTransform;
	}

	/**
	 * Tells whether this is a compensated parameter (name starts with "Comp-").
	 */
	public boolean isCompensated() {
		return fName.startsWith("Comp-");
	}

	/**
	 * Returns the compensated parameter of this one ("Comp-" + name), or null.
	 */
	public GParameter getCompensatedEquivalent() {
		return isCompensated() ? null : fSample.getParameter("Comp-" + fName);
	}

	/**
	 * Tells whether the parameter was derived (added by the workspace, e.g. a joined result).
	 */
	public boolean isDerived() {
		return fDerived;
	}

	/**
	 * Tells whether this is the event number parameter.
	 */
	public boolean isEventNumber() {
		return fName.equalsIgnoreCase(Sample.EVENT_NUMBER) || fName.equalsIgnoreCase("Event #")
				|| fName.equalsIgnoreCase("EventNumber");
	}

	@Override
	public String toString() {
		return fName;
	}
}
