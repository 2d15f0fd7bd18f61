package com.treestar.fensaza.application.workspace.manager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.workspace.Workspace;

/**
 * Stand-in of the host application: the list of open workspaces.
 */
public class FJApplication {

	private static final FJApplication sInstance = new FJApplication();

	private final List<Workspace> fWorkspaces = new ArrayList<>();
	private boolean fHeadless = GraphicsEnvironment.isHeadless();

	private FJApplication() {
		// the host keeps JavaFX running for its plug-ins when their last JavaFX window closes
		javafx.application.Platform.setImplicitExit(false);
	}

	/**
	 * Returns the application.
	 */
	public static FJApplication getInstance() {
		return sInstance;
	}

	/**
	 * Returns the application name.
	 */
	public String getAppName() {
		return "FensaZa";
	}

	/**
	 * Returns the open workspaces.
	 */
	public synchronized WorkspaceList getWorkspaces() {
		WorkspaceList l = new WorkspaceList();
		l.addAll(fWorkspaces);
		return l;
	}

	/**
	 * The open workspaces, oldest first.
	 */
	public static class WorkspaceList extends ArrayList<Workspace> {
		/**
		 * Returns the first workspace, or null when none is open.
		 */
		public Workspace first() {
			return isEmpty() ? null : get(0);
		}
	}

	/**
	 * Tells whether the application runs without a user (no dialogs).
	 */
	public boolean isHeadless() {
		return fHeadless;
	}

	/**
	 * Opens a new empty workspace.
	 */
	public synchronized Workspace newWorkspace() {
		Workspace w = new Workspace("Workspace " + (fWorkspaces.size() + 1));
		fWorkspaces.add(w);
		return w;
	}

	/**
	 * Opens a workspace file written by {@link Workspace#toElement()} (its samples are loaded
	 * again from their files); any other file opens as an empty workspace of that file.
	 */
	public synchronized Workspace openWorkspace(File file) {
		Workspace w = Workspace.open(file);
		fWorkspaces.add(w);
		return w;
	}

	/**
	 * Closes the workspace.
	 */
	public synchronized void removeWorkspace(Workspace w) {
		fWorkspaces.remove(w);
		w.removeAllDependentsForClose();
	}
}
