package com.treestar.fensaza.core.nodes;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's statistic node: a statistic of one parameter over a population's events,
 * computed from the events (median, mean, CV, robust SD, SD, percentile, frequency, count).
 */
public class StatisticNode extends AppNode {

	private final StatKey fKey;
	private final String fParameter;
	private final double fPercentile;
	private final String fExpectedRange;
	private double fValue = Double.NaN;

	/**
	 * Makes the statistic of the parameter over the parent population; percentile is used by
	 * StatKey.Percentile. The node is added to the tree with parent.addAnalysisNode.
	 */
	public StatisticNode(StatKey key, String parameter, double percentile, String expectedRange, Workspace workspace,
			PopNode parent) {
		super(workspace);
		fKey = key;
		fParameter = parameter;
		fPercentile = percentile;
		fExpectedRange = expectedRange;
		fParent = parent;
		fName = key + (key == StatKey.Percentile ? " " + percentile : "") + (parameter == null || parameter.isEmpty() ? "" : " : " + parameter);
	}

	/**
	 * Returns the value, computed from the parent population's events.
	 */
	public double getValue() {
		if (fDirty || Double.isNaN(fValue)) {
			fValue = compute();
			fDirty = false;
		}
		return fValue;
	}

	private double compute() {
		if (fParent == null) {
			return Double.NaN;
		}
		if (fKey == StatKey.Count) {
			return fParent.getCount();
		}
		if (fKey == StatKey.FreqOfParent) {
			return fParent.getFrequency();
		}
		Sample sample = fParent.getSample();
		GParameter p = sample == null ? null : sample.getParameter(fParameter);
		if (p == null) {
			return Double.NaN;
		}
		return compute(fKey, p.getParameterData(fParent, false), fPercentile);
	}

	/**
	 * Computes a statistic of the values (NaN values are ignored).
	 */
	public static double compute(StatKey key, double[] data, double percentile) {
		double[] v = java.util.Arrays.stream(data).filter(d -> !Double.isNaN(d)).sorted().toArray();
		if (v.length == 0) {
			return Double.NaN;
		}
		switch (key) {
		case Median:
			return percentile(v, 50);
		case Percentile:
			return percentile(v, percentile);
		case Mean:
			return mean(v);
		case SD:
			return sd(v);
		case CV:
			double m = mean(v);
			return m == 0 ? 0 : 100 * sd(v) / m;
		case RobustSD:
			return (percentile(v, 84.13) - percentile(v, 15.87)) / 2;
		case Count:
			return v.length;
		default:
			return Double.NaN;
		}
	}

	private static double mean(double[] v) {
		double s = 0;
		for (double d : v) {
			s += d;
		}
		return s / v.length;
	}

	private static double sd(double[] v) {
		if (v.length < 2) {
			return 0;
		}
		double m = mean(v), s = 0;
		for (double d : v) {
			s += (d - m) * (d - m);
		}
		return Math.sqrt(s / (v.length - 1));
	}

	/**
	 * Returns the p-th percentile of sorted values (linear between ranks).
	 */
	public static double percentile(double[] sorted, double p) {
		double r = p / 100 * (sorted.length - 1);
		int lo = (int) Math.floor(r);
		int hi = Math.min(lo + 1, sorted.length - 1);
		lo = Math.max(0, Math.min(lo, sorted.length - 1));
		return sorted[lo] + (r - lo) * (sorted[hi] - sorted[lo]);
	}

	/**
	 * Recomputes the value.
	 */
	public void forceUpdate() {
		setDirty();
		getValue();
	}

	/**
	 * Recomputes the value if marked.
	 */
	public void updateIfDirty() {
		if (fDirty) {
			forceUpdate();
		}
	}

	/**
	 * Recomputes the value.
	 */
	public void updateTraversal() {
		forceUpdate();
	}

	@Override
	public SElement getElementShallow() {
		SElement e = new SElement("Statistic");
		e.setString("name", fKey.name());
		e.setString("id", fParameter);
		e.setDouble("percent", fPercentile);
		e.setString("expectedRange", fExpectedRange);
		e.setDouble("value", getValue());
		return e;
	}

	@Override
	public String toString() {
		return fName + " = " + getValue();
	}
}
