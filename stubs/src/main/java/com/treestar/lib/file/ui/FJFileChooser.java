package com.treestar.lib.file.ui;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Stand-in of the host's file chooser: a Swing file chooser whose save dialog uses its own filter.
 */
public class FJFileChooser extends JFileChooser {

	/**
	 * Sets the filter of the files shown when saving.
	 */
	public void setSaveFilter(FileFilter filter) {
		if (filter != null)
			addChoosableFileFilter(filter);
	}
}
