/*
 * A workspace tree node that holds one StainIndex value for a named parameter under a population
 * node. The value feeds a Statistic, the row text and the XML element. getElement builds a shallow
 * element and appends the statistic to it, and getElementShallow routes back to getElement, so
 * both serializations include the statistic.
 */
package com.fensaza.plugins.StainIndex;

import com.treestar.fensaza.application.workspace.WorkspaceIcons;
import com.treestar.fensaza.application.workspace.treetables.AppNodePropertyKey;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.Statistic;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public final class StainIndexNode extends AppNode implements Comparable<Object> {

	public static final String ELEMENT_NAME = "Statistic";

	private double stainIndexMFI;
	private String parameterName;
	private String STAIN_INDEX = "StainIndex";

	/**
	 * Field initializers run in declaration order, so STAIN_INDEX is already set when the
	 * statistic is created; the same name is reused as the expected range name and as the
	 * element's name attribute.
	 */
	private Statistic statistic = new Statistic(STAIN_INDEX);

	protected StainIndexNode(PopNode parentNode, double stainIndexMFI, String parameterName) {
		super(parentNode.getWorkspace());
		this.stainIndexMFI = stainIndexMFI;
		this.parameterName = parameterName;
		fParent = parentNode;
		// The element is built once the fields and the parent are set, so that its id attribute
		// holds the parameter name.
		setElement(this.getStatisticElement());
		statistic.setValue(stainIndexMFI);
		statistic.setExpectedRangeName(STAIN_INDEX);
	}
	
	/**
	 * Icon shown for this node in the tree table.
	 */
	public Icon getRowIcon() {
		return WorkspaceIcons.statIcon;
	}

	public String findStatNodeValue(ColumnSpec columnSpec) {
		return stainIndexMFI + "";
	}

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public SElement getStatisticElement() {
		SElement e = new SElement(ELEMENT_NAME);
		this.setDatasetAttributes(e);
		e.setString("name", STAIN_INDEX);
		e.setString("id", parameterName);
		return e;
	}



	@Override
	public int compareTo(Object o) {
		return 0;
	}

	public Statistic getStat() {
		return statistic;
	}

	public String getTextValue(AppNodePropertyKey key) {
		return stainIndexMFI + "";
	}

	public List<String> getPath() {
		if(fParent == null)
			return new ArrayList<>();
		return fParent.getPath();
	}

	/**
	 * Adds the parent's identifier to the parent's path, so the result ends at the population that
	 * owns this node; with no parent, both path methods return an empty list.
	 */
	public List<String> getFullPath() {
		if(fParent == null)
			return new ArrayList<>();
		List<String> result = fParent.getPath();
		result.add(fParent.getIdentifier());
		return result;
	}

	public final SElement getElement() {
		// The superclass method is called explicitly because getElementShallow is overridden here
		// to call this method, and an unqualified call would recurse.
		SElement elem = super.getElementShallow();
		statistic.addToElement(elem);
		return elem;
	}

	public double getValue() {
		return stainIndexMFI;
	}

	@Override
	public final SElement getElementShallow() {
		return getElement();
	}

	@Override
	public final String toString() {
		return statistic.toString();
	}

	public String toStringDeep() {
		// The indent is one tab per level below depth two, clamped at zero; e.g. depth 5 gives
		// three tabs, then two spaces, the value and a newline.
		int depth = Math.max(getDepth() - 2, 0);

		return "\t\t\t\t\t\t\t\t\t\t\t\t\t\t".substring(0, depth) + "  " + stainIndexMFI + "\n";
	}


	public void update(boolean fireUpdate) {
		if(isDirtyNoLock()) {
		}
	}

	public void init() {
		// Only the statistic is reset to NaN; stainIndexMFI keeps its value, so the row text and
		// getValue still report it.
		if(statistic != null)
			statistic.setValue(Double.NaN);
	}




	public String getPresentablePathString(boolean b) {
		return stainIndexMFI + "";
	}
}
