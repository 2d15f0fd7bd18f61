package com.treestar.fensaza.core.nodes;

import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's analysis node: a node of a sample's analysis tree (population,
 * statistic, plug-in node) with a name, a parent population, children and a saved element.
 */
public class AppNode implements Comparable<Object> {

	protected Workspace fWorkspace;
	protected PopNode fParent;
	protected String fName = "";
	protected SElement fElement;
	protected final NodeList fChildren = new NodeList();
	protected boolean fDirty = true;
	protected boolean fSelected;

	/**
	 * Makes a node of the workspace.
	 */
	public AppNode(Workspace workspace) {
		fWorkspace = workspace;
	}

	/**
	 * Returns the workspace.
	 */
	public Workspace getWorkspace() {
		return fWorkspace;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Sets the name.
	 */
	public void setName(String name) {
		fName = name;
	}

	/**
	 * Returns the parent population, or null for a sample node.
	 */
	public PopNode getParent() {
		return fParent;
	}

	/**
	 * Returns the parent population, or null.
	 */
	public PopNode getParentPop() {
		return fParent;
	}

	/**
	 * Sets the parent population.
	 */
	public void setParent(PopNode parent) {
		fParent = parent;
	}

	/**
	 * Returns a copy of the children.
	 */
	public List<AppNode> getActualChildren() {
		synchronized (fChildren) {
			return new ArrayList<>(fChildren);
		}
	}

	/**
	 * Returns the depth below the sample node (the sample node has 0).
	 */
	public int getDepth() {
		int d = 0;
		for (PopNode p = fParent; p != null; p = p.getParent()) {
			d++;
		}
		return d;
	}

	/**
	 * Returns the names from below the sample node down to this node.
	 */
	public List<String> getPath() {
		List<String> path = new ArrayList<>();
		for (AppNode n = this; n != null && n.getParent() != null; n = n.getParent()) {
			path.add(0, n.getName());
		}
		return path;
	}

	/**
	 * Returns the names from below the sample node down to this node.
	 */
	public List<String> getFullPath() {
		return getPath();
	}

	/**
	 * Returns the path below the sample node, names joined by "/".
	 */
	public String getAnalysisPathString() {
		return String.join("/", getPath());
	}

	/**
	 * Returns the event count (0 for a node that is no population).
	 */
	public int getCount() {
		return 0;
	}

	/**
	 * Returns the element of this node without its children.
	 */
	public SElement getElementShallow() {
		SElement e = new SElement(getClass().getSimpleName());
		e.setString("name", fName);
		return e;
	}

	/**
	 * Returns the element of this node.
	 */
	public SElement getElement() {
		return fElement != null ? fElement : getElementShallow();
	}

	/**
	 * Sets the element of this node.
	 */
	public void setElement(SElement element) {
		fElement = element;
	}

	/**
	 * Writes the sample's data-set attributes into the element.
	 */
	public void setDatasetAttributes(SElement element) {
		if (fParent != null && fParent.getSample() != null) {
			element.setString("sampleID", fParent.getSample().getSampleID());
			element.setString("uri", fParent.getSample().getFileUriString());
		}
	}

	/**
	 * Tells whether the node needs recomputing.
	 */
	public boolean isDirtyNoLock() {
		return fDirty;
	}

	/**
	 * Marks the node for recomputing.
	 */
	public void setDirty() {
		fDirty = true;
	}

	/**
	 * Recomputes the node if it needs it (a plain node has nothing to compute).
	 */
	public void updateIfDirty() {
		fDirty = false;
	}

	/**
	 * Tells whether this is a plug-in node.
	 */
	public boolean isExternalPopNode() {
		return false;
	}

	/**
	 * Tells whether this is a population.
	 */
	public boolean isPopNode() {
		return false;
	}

	/**
	 * Tells whether the node is selected in the workspace window.
	 */
	public boolean isSelected() {
		return fSelected;
	}

	/**
	 * Sets whether the node is selected.
	 */
	public void setSelected(boolean b) {
		fSelected = b;
	}

	/**
	 * Orders nodes by name.
	 */
	@Override
	public int compareTo(Object o) {
		return o instanceof AppNode ? fName.compareTo(((AppNode) o).fName) : 0;
	}

	@Override
	public String toString() {
		return fName;
	}
}
