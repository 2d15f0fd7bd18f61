package com.treestar.fensaza.application.workspace;

import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.core.Group;

/**
 * Stand-in of the host's group manager: the sample groups of a workspace; "All Samples" holds
 * every sample and is the current group.
 */
public class GroupMgr {

	private final List<Group> fGroups = new ArrayList<>();
	private Group fCurrent;

	/**
	 * Makes the manager with the "All Samples" group.
	 */
	public GroupMgr() {
		fCurrent = new Group("All Samples");
		fGroups.add(fCurrent);
	}

	/**
	 * Returns the group holding every sample.
	 */
	public Group getAllSamples() {
		return fGroups.get(0);
	}

	/**
	 * Returns the current group.
	 */
	public Group getCurrentGroup() {
		return fCurrent;
	}

	/**
	 * Returns the groups.
	 */
	public List<Group> getGroups() {
		return new ArrayList<>(fGroups);
	}
}
