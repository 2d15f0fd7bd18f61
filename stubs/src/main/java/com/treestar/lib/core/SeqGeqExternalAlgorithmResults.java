package com.treestar.lib.core;

import java.util.ArrayList;
import java.util.List;

import com.fensaza.lib.parameters.ParameterSetCollection;

/**
 * Stand-in of the host's plug-in results of its single-cell edition: results that also carry
 * parameter sets.
 */
public class SeqGeqExternalAlgorithmResults extends ExternalAlgorithmResults {

	private final List<ParameterSetCollection> fCollections = new ArrayList<>();

	/**
	 * Adds parameter sets to the results.
	 */
	public void addParameterSetCollection(ParameterSetCollection collection) {
		fCollections.add(collection);
	}
}
