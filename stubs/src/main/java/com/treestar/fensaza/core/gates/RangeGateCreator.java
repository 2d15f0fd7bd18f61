package com.treestar.fensaza.core.gates;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.data.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's range gate maker: splits a population in two on a parameter.
 */
public class RangeGateCreator {
	private final PopNode fNode;

	public RangeGateCreator(PopNode node) {
		fNode = node;
	}

	/**
	 * Adds two child populations, below and from the value on the parameter's range, named
	 * "[parameter]-" and "[parameter]+", and returns them.
	 */
	public List<PopNode> createBisectingChildren(GParameter param, double value) {
		List<PopNode> result = new ArrayList<>();
		String name = param.getName();
		double min = Math.min(param.getMin(), value), max = Math.max(param.getMax(), value);
		PopNode low = new PopNode(name + "-", new RangeGate(name, new Range(min - 1, Math.nextDown(value)), 0), new GraphSpec(name), fNode.getWorkspace(), fNode.getSample());
		PopNode high = new PopNode(name + "+", new RangeGate(name, new Range(value, max + 1), 0), new GraphSpec(name), fNode.getWorkspace(), fNode.getSample());
		fNode.addNodeAndUpdate(low);
		fNode.addNodeAndUpdate(high);
		result.add(low);
		result.add(high);
		return result;
	}
}
