package com.treestar.fensaza.application.workspace;

import java.io.File;
import java.io.IOException;

import com.treestar.lib.xml.XMLUtil;

/**
 * Stand-in of the host's workspace document: the file the workspace is saved in.
 */
public class WorkspaceDoc {

	private final Workspace fWorkspace;
	private File fFile;

	/**
	 * Makes the document of the workspace (file may be null).
	 */
	public WorkspaceDoc(Workspace workspace, File file) {
		fWorkspace = workspace;
		fFile = file;
	}

	/**
	 * Returns the workspace file; for a workspace never saved, like the host, the file it would be
	 * saved as (which does not exist yet).
	 */
	public File getLocalFileRef() {
		return fFile != null ? fFile : new File(fWorkspace.getPluginFolder(), fWorkspace.getName() + ".wsp");
	}

	/**
	 * Sets the workspace file.
	 */
	public void setLocalFileRef(File file) {
		fFile = file;
	}

	/**
	 * Returns the workspace file path (see getLocalFileRef).
	 */
	public String getFileRefString() {
		return getLocalFileRef().getAbsolutePath();
	}

	/**
	 * Returns the zip loader of a zipped workspace; the stand-in opens no zipped workspaces (null).
	 */
	public Object getZipFileLoader() {
		return null;
	}

	/**
	 * Saves the workspace as XML into its file, with the extension ".wsp" (made from the name in
	 * the plug-in folder when it has no file yet).
	 */
	public void save() {
		File f = fFile;
		if (f == null) {
			f = new File(fWorkspace.getPluginFolder(), fWorkspace.getName() + ".wsp");
		} else if (!f.getName().endsWith(".wsp")) {
			String n = f.getName();
			int dot = n.lastIndexOf('.');
			f = new File(f.getParentFile(), (dot > 0 ? n.substring(0, dot) : n) + ".wsp");
		}
		try {
			f.getAbsoluteFile().getParentFile().mkdirs();
			new XMLUtil().write(fWorkspace.toElement(), f);
			fFile = f;
		} catch (java.io.UncheckedIOException e) {
			throw new IllegalStateException("Can't save " + f, e);
		}
	}
}
