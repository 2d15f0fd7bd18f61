package com.treestar.fensaza.core;

import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's table editor column: the node whose value it shows (a statistic or a
 * population's count) or a formula over other columns, with its title and display flags. Its
 * value for a sample is that of the node of the same path in the sample.
 */
public class ColumnSpec {

	private AppNode fNode;
	private String fRename = "";
	private String fFormula = "";
	private boolean fShowNumbers = true;
	private boolean fHeatMap = false;

	/**
	 * Makes a column with no node (a formula column).
	 */
	public ColumnSpec() {
	}

	/**
	 * Makes a column of the node's value.
	 */
	public ColumnSpec(AppNode node) {
		fNode = node;
	}

	/**
	 * Returns the node of the column, or null.
	 */
	public AppNode getNode() {
		return fNode;
	}

	/**
	 * Sets the title of the column.
	 */
	public void setRename(String name) {
		fRename = name;
	}

	/**
	 * Returns the title: the rename, else the node's path and name.
	 */
	public String getName() {
		if (!fRename.isEmpty() || fNode == null)
			return fRename;
		return fNode.getParent() == null ? fNode.getName() : fNode.getParent().getAnalysisPathString() + " | " + fNode.getName();
	}

	/**
	 * Sets the formula of the column (cells of other columns as &lt;Cell column="title" relativeRow="0" /&gt;).
	 */
	public void setFormula(String formula) {
		fFormula = formula;
	}

	/**
	 * Returns the formula, or "".
	 */
	public String getFormula() {
		return fFormula;
	}

	/**
	 * Sets whether the column's values are shown.
	 */
	public void setShowNumbers(boolean show) {
		fShowNumbers = show;
	}

	/**
	 * Whether the column's values are shown.
	 */
	public boolean isShowNumbers() {
		return fShowNumbers;
	}

	/**
	 * Sets whether the column's values are shown as a heat map.
	 */
	public void setHeatMap(boolean heatMap) {
		fHeatMap = heatMap;
	}

	/**
	 * Whether the column's values are shown as a heat map.
	 */
	public boolean isHeatMap() {
		return fHeatMap;
	}

	/**
	 * Returns the value of the node's column for the sample: the node itself when it is of that
	 * sample, else the node of the same path in the sample (NaN when it has none or for a formula).
	 */
	public double getValue(Sample sample) {
		if (fNode instanceof PopNode) {
			PopNode pop = find((PopNode) fNode, sample);
			return pop == null ? Double.NaN : pop.getCount();
		}
		if (!(fNode instanceof StatisticNode) || fNode.getParent() == null)
			return Double.NaN;
		PopNode pop = find(fNode.getParent(), sample);
		if (pop == fNode.getParent())
			return ((StatisticNode) fNode).getValue();
		SElement e = fNode.getElementShallow();
		GParameter p = sample.getParameter(e.getString("id"));
		if (pop == null || p == null)
			return Double.NaN;
		return StatisticNode.compute(StatKey.valueOf(e.getString("name")), p.getParameterData(pop, false), e.getDouble("percent"));
	}

	/** Returns the population of the same path as pop in the sample, or null. */
	private static PopNode find(PopNode pop, Sample sample) {
		if (pop.getSample() == sample)
			return pop;
		String path = pop.getAnalysisPathString();
		return path.isEmpty() ? sample.getSampleNode() : sample.getSampleNode().findAnalysisNodeDeep(path);
	}

	/**
	 * Returns the column as XML.
	 */
	public SElement getElement() {
		SElement e = new SElement("Column");
		e.setString("name", getName());
		if (fNode != null)
			e.setString("node", fNode.getAnalysisPathString());
		if (!fFormula.isEmpty())
			e.setString("formula", fFormula);
		e.setBool("showNumbers", fShowNumbers);
		e.setBool("heatMap", fHeatMap);
		return e;
	}
}
