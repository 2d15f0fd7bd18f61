package com.treestar.fensaza.core.nodes;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;

/**
 * Stand-in of the host's OR population: the events in any of the referred populations.
 */
public class OrNode extends AndOrNode {
	public OrNode(Workspace workspace, Sample sample, NodeList nodes) {
		super(workspace, sample, nodes);
		fName = "OR";
	}

	@Override
	protected boolean accept(int count, int n) {
		return count > 0;
	}
}
