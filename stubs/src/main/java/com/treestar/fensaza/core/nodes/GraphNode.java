package com.treestar.fensaza.core.nodes;

import com.treestar.fensaza.application.workspace.Workspace;

/**
 * Stand-in of the host's node that has a graph (the base of populations).
 */
public class GraphNode extends AppNode {

	/**
	 * Makes the node.
	 */
	public GraphNode(Workspace workspace) {
		super(workspace);
	}
}
