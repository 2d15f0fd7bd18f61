package com.treestar.lib.core;

/**
 * Stand-in of the host's parameter identity: name, long name (stain) and secondary name.
 */
public class ParameterID {

	private final String fName;
	private final String fLongName;
	private final String fSecondaryName;

	/**
	 * Makes the identity.
	 */
	public ParameterID(String name, String longName, String secondaryName) {
		fName = name;
		fLongName = longName;
		fSecondaryName = secondaryName;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the long name.
	 */
	public String getLongName() {
		return fLongName;
	}

	/**
	 * Returns the secondary name.
	 */
	public String getSecondaryName() {
		return fSecondaryName;
	}

	/**
	 * Returns the name, as lists show it.
	 */
	@Override
	public String toString() {
		return fName;
	}
}
