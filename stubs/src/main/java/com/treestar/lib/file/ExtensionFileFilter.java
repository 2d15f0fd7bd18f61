package com.treestar.lib.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import com.treestar.lib.i18n.DictKey;

/**
 * Stand-in of the host's file filter by file name extension.
 */
public class ExtensionFileFilter extends FileFilter {

	private final DictKey fDescription;
	private final boolean fAcceptFolders;
	private final String[] fExtensions;

	/**
	 * @param description description of the files
	 * @param acceptFolders whether folders are shown
	 * @param extensions the accepted extensions, without the dot
	 */
	public ExtensionFileFilter(DictKey description, boolean acceptFolders, String[] extensions) {
		fDescription = description;
		fAcceptFolders = acceptFolders;
		fExtensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory())
			return fAcceptFolders;
		String name = f.getName().toLowerCase();
		for (String ext : fExtensions) {
			if (name.endsWith("." + ext.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return fDescription.lookup();
	}
}
