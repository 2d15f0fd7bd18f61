package com.treestar.fensaza.core.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's list of analysis nodes.
 */
public class NodeList extends ArrayList<AppNode> {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes an empty list.
	 */
	public NodeList() {
	}

	/**
	 * Makes a list holding the node.
	 */
	public NodeList(GraphNode node) {
		add(node);
	}

	/**
	 * Returns the populations among the nodes.
	 */
	public List<PopNode> collectPopNodes() {
		List<PopNode> list = new ArrayList<>();
		for (AppNode n : this) {
			if (n instanceof PopNode) {
				list.add((PopNode) n);
			}
		}
		return list;
	}
}
