package com.treestar.lib.core;

import javax.swing.Icon;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's workspace plug-in contract: a plug-in that works on the whole workspace.
 */
public interface WorkspacePluginInterface {

	/**
	 * Returns the plug-in's name.
	 */
	String getName();

	/**
	 * Returns the plug-in's server URL.
	 */
	String getServerUrl();

	/**
	 * Returns the plug-in's state as XML.
	 */
	SElement getElement();

	/**
	 * Runs the plug-in on the workspace described by the element; false when nothing was done.
	 */
	boolean openWorkspace(SElement workspaceElement);

	/**
	 * Saves the plug-in's state into the workspace element.
	 */
	void save(SElement workspaceElement);

	/**
	 * Ends the plug-in's session.
	 */
	void endSession();

	/**
	 * Returns the plug-in's version.
	 */
	String getVersion();

	/**
	 * Returns a larger icon, or null.
	 */
	default Icon getHiResIcon() {
		return null;
	}
}
