package com.fensaza.lib.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's collection of parameter sets.
 */
public class ParameterSetCollection {

	private final List<ParameterSet> fSets = new ArrayList<>();

	/**
	 * Adds a set.
	 */
	public void addParameterSet(ParameterSet set) {
		fSets.add(set);
	}

	@Override
	public String toString() {
		return fSets.toString();
	}
}
