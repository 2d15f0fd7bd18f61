package com.treestar.lib.file;

import java.awt.Component;

import javax.swing.filechooser.FileFilter;

import com.treestar.lib.i18n.DictKey;

/**
 * Stand-in of the host's request for a file chooser: what to choose and where to start.
 */
public class FileChooserRequest {

	public DictKey title;
	public DictKey approveButton;
	public boolean directoriesOnly;
	public boolean filesOnly;
	public boolean saveFile;
	public boolean multiple;
	public LocalFile startLocation;
	public FileFilter filter;
	public String defaultFilename;
	public Component parentComponent;

	/**
	 * Returns the title of the chooser.
	 */
	public DictKey getTitle() {
		return title;
	}

	/**
	 * Returns the text of the approve button.
	 */
	public DictKey getApproveButton() {
		return approveButton;
	}
}
