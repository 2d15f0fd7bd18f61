package com.bd.fensaza.plugins.ns_plugins_common;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FJPopNodeHelper {

	/**
	 * Returns the given population and the populations upstream of it, excluding
	 * the root population, ordered from the top down.
	 */
	public static List<PopNode> populateGateList(final PopNode aPopulation) {
		final ArrayList<PopNode> resultList = new ArrayList<PopNode>();

		PopNode curPopulation;
		// Stops before the node whose parent is null, so the root is never added. A null argument
		// gives an empty list.
		for (curPopulation = aPopulation; curPopulation != null && curPopulation.getParentPop() != null;
				curPopulation = curPopulation.getParentPop()) {
			resultList.add(curPopulation);
		}

		// curPopulation is now the root population of the sample
		Collections.reverse(resultList);

		return resultList;
	}

	/**
	 * Returns the root population of the sample referenced by the given query
	 * element.
	 */
	public static PopNode getRootPopFromQueryElement(SElement fcmlQueryElement) {
		Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

		// Climbs from the sample node to the topmost population. The sample found for the query
		// element must not be null.
		PopNode curPopulation = sample.getSampleNode();
		while (curPopulation.getParentPop() != null) {
			curPopulation = curPopulation.getParentPop();
		}
		return curPopulation;
	}

	/**
	 * Returns a {@code List<Integer>} with indices of all {@link PopNode} objects
	 * that are the child nodes of the {@link PopNode} passed in as argument.
	 */
	public static List<Integer> getChildPopulationIndices(final PopNode aParentPop) {
		final List<Integer> result = new ArrayList<Integer>();

		for (int idx = 0; idx < aParentPop.getChildCount(); idx++) {
			// Indices count all children, so children that are not populations leave gaps, for
			// example [0, 2].
			if (aParentPop.getChild(idx) instanceof PopNode) {
				result.add(idx);
			}
		}
		return result;
	}

	/**
	 * Returns a {@code List<PopNode>} with the {@link PopNode} passed in as
	 * argument and all {@link PopNode} objects below it.
	 */
	public static List<PopNode> getAllPopulations(final PopNode aRootPopulation) {
		final List<PopNode> result = new ArrayList<PopNode>();
		getPopulationSubTree(aRootPopulation, result);
		return result;
	}

	/**
	 * Depth-first pre-order: each node is added before its subtree, and children are visited in
	 * index order.
	 */
	private static void getPopulationSubTree(final PopNode aCurSubtreeRootPop, final List<PopNode> aPopList) {
		aPopList.add(aCurSubtreeRootPop);

		final List<Integer> childIndexes = getChildPopulationIndices(aCurSubtreeRootPop);
		final int numChildren = childIndexes.size();
		if (numChildren > 0) {
			for (int curChildIndex : childIndexes) {
				final PopNode curChildNode = (PopNode) aCurSubtreeRootPop.getChild(curChildIndex);
				getPopulationSubTree(curChildNode, aPopList);
			}
		}
	}

	public static List<String> getFullGateNames(final List<PopNode> aGateList) {
		final List<String> allGatesFullNames = new ArrayList<String>();
		for (final PopNode curPop : aGateList) {
			allGatesFullNames.add(getFullGateName(curPop));
		}
		return allGatesFullNames;
	}

	public static String getFullGateName(final PopNode aPop) {
		final List<String> curGatePathList = aPop.getFullPath();
		// Example: the path [Lymphocytes, CD3] gives "All Events\Lymphocytes\CD3". An empty path
		// gives just "All Events".
		String curGatePath = "All Events";
		for (String curGateName : curGatePathList) {
			curGatePath = curGatePath + "\\" + curGateName;
		}
		return curGatePath;
	}

	/**
	 * Unlike populateGateList, this includes the root. The reversal covers the whole list, so pass
	 * an empty list to get root-first order.
	 */
	public static void getParentGateList(final PopNode aCurPop, final List<PopNode> aGateList) {
		PopNode curPop = aCurPop;
		while (curPop != null) {
			aGateList.add(curPop);
			curPop = curPop.getParentPop();
		}
		Collections.reverse(aGateList);
	}

	private static void populateGateHierarchyListStartingFrom(final PopNode aCurPop, final List<PopNode> aGateList) {
		final int numChildNodes = aCurPop.getChildCount();
		for (int idx = 0; idx < numChildNodes; idx++) {
			if (aCurPop.getChild(idx) instanceof PopNode) {
				aGateList.add((PopNode) aCurPop.getChild(idx));
			}
		}

		for (int idx = 0; idx < numChildNodes; idx++) {
			if (aCurPop.getChild(idx) instanceof PopNode) {
				populateGateHierarchyListStartingFrom((PopNode) aCurPop.getChild(idx), aGateList);
			}
		}
	}

}
