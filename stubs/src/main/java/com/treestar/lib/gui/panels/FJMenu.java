package com.treestar.lib.gui.panels;

import javax.swing.JMenu;

/**
 * Stand-in of the host's FJMenu: a plain menu.
 */
public class FJMenu extends JMenu {
	public FJMenu(String text) {
		super(text);
	}
}
