package com.treestar.fensaza.application.workspace.manager;

/**
 * Stand-in of the host's workspace change kinds, sent as property names of the workspace's
 * property change events.
 */
public enum WSPropertyChange {
	/** A node got a child. */
	APPNODE_CHILD_ADDED,
	/** A node lost a child. */
	APPNODE_CHILD_REMOVED,
	/** A node was recomputed or renamed. */
	APPNODE_UPDATED,
	/** The workspace changed. */
	DOCUMENT_UPDATED,
	/** A sample left the workspace. */
	SAMPLE_REMOVED_FROM_WORKSPACE,
	/** A sample's transforms changed. */
	SAMPLE_TRANSFORMATION_CHANGED;

	/**
	 * Tells whether the property name is this kind.
	 */
	public boolean match(String propertyName) {
		return name().equals(propertyName);
	}
}
