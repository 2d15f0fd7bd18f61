package com.treestar.fensaza.core;

/**
 * Stand-in of the host's sample group: a name and its samples.
 */
public class Group {

	private final String fName;
	private final SampleList fSamples = new SampleList();

	/**
	 * Makes an empty group.
	 */
	public Group(String name) {
		fName = name;
	}

	/**
	 * Returns the group name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the group's samples.
	 */
	public SampleList getSampleList() {
		return fSamples;
	}

	@Override
	public String toString() {
		return fName + " (" + fSamples.size() + ")";
	}
}
