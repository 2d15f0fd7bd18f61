package com.treestar.fensaza.core.nodes;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;

/**
 * Stand-in of the host's AND population: the events in all of the referred populations.
 */
public class AndNode extends AndOrNode {
	public AndNode(Workspace workspace, Sample sample, NodeList nodes) {
		super(workspace, sample, nodes);
		fName = "AND";
	}

	@Override
	protected boolean accept(int count, int n) {
		return n > 0 && count == n;
	}
}
