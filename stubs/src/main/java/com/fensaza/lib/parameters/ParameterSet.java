package com.fensaza.lib.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's parameter set: a named list of parameter names.
 */
public class ParameterSet {

	private final String fName;
	private final List<String> fParameterNames;

	/**
	 * Makes the set.
	 */
	public ParameterSet(String name, List<String> parameterNames) {
		fName = name;
		fParameterNames = new ArrayList<>(parameterNames);
	}

	/**
	 * Returns the set name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the parameter names.
	 */
	public List<String> getParameterNames() {
		return fParameterNames;
	}

	@Override
	public String toString() {
		return fName + " " + fParameterNames;
	}
}
