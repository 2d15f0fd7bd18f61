package com.treestar.fensaza.core.nodes;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's Boolean population: the events combined from the populations it refers
 * to (union for OR, intersection for AND).
 */
public abstract class AndOrNode extends PopNode {
	protected final List<AppNode> fReferences = new ArrayList<>();

	protected AndOrNode(Workspace workspace, Sample sample, NodeList nodes) {
		super(workspace, sample, "Boolean");
		fReferences.addAll(nodes);
	}

	/** The populations the node combines. */
	public List<AppNode> getReferenceNodeList() {
		return fReferences;
	}

	@Override
	public boolean isAndOrNode() {
		return true;
	}

	/** Whether an event in this many of the referred populations (of n) belongs to the node. */
	protected abstract boolean accept(int count, int n);

	@Override
	public int[] getEvents() {
		Sample sample = getSample();
		if (sample == null)
			return new int[0];
		int[] counts = new int[sample.getTotal()];
		int n = 0;
		for (AppNode a : fReferences) {
			if (a instanceof PopNode) {
				n++;
				for (int e : ((PopNode) a).getEvents())
					counts[e]++;
			}
		}
		int[] buf = new int[counts.length];
		int k = 0;
		for (int e = 0; e < counts.length; e++) {
			if (accept(counts[e], n))
				buf[k++] = e;
		}
		return java.util.Arrays.copyOf(buf, k);
	}
}
