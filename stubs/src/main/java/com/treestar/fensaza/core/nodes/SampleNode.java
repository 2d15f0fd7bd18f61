package com.treestar.fensaza.core.nodes;

import java.util.List;

import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's sample node: the root population of a sample (all its events).
 */
public class SampleNode extends PopNode {

	/**
	 * Makes the root node of the sample.
	 */
	public SampleNode(Workspace workspace, Sample sample) {
		super(workspace, sample, sample.getName());
	}

	@Override
	public boolean isSampleNode() {
		return true;
	}

	/**
	 * Returns this node.
	 */
	@Override
	public SampleNode getSampleNode() {
		return this;
	}

	/**
	 * Returns the direct child with the name, or null.
	 */
	public AppNode findChild(String name) {
		for (AppNode c : getActualChildren()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Adds the derived parameter node under this node, replacing the one of the same name, and
	 * computes its parameter for the sample.
	 */
	public void addOrReplaceDerivedParameterNode(DerivedParameterNode node) {
		AppNode old = findChild(node.getName());
		node.setParent(this);
		node.setSample(getSample());
		synchronized (fChildren) {
			if (old instanceof DerivedParameterNode) {
				fChildren.remove(old);
			}
			fChildren.add(node);
		}
		node.updateIfDirty();
	}

	/**
	 * Adds the nodes below this one (to the given depth, -1 for all) that need recomputing.
	 */
	public void collectDirtyNodes(List<AppNode> list, int depth) {
		collect(this, list, depth);
	}

	private static void collect(PopNode node, List<AppNode> list, int depth) {
		if (depth == 0) {
			return;
		}
		for (AppNode c : node.getActualChildren()) {
			if (c.isDirtyNoLock()) {
				list.add(c);
			}
			if (c instanceof PopNode) {
				collect((PopNode) c, list, depth - 1);
			}
		}
	}

	/**
	 * Returns the element of the sample's tree.
	 */
	@Override
	public SElement getElementShallow() {
		SElement e = super.getElementShallow();
		e.setName("SampleNode");
		setDatasetAttributes(e);
		e.setString("sampleID", getSample().getSampleID());
		e.setString("uri", getSample().getFileUriString());
		return e;
	}
}
