package com.treestar.lib.gui.menu;

import javax.swing.JMenuBar;

/**
 * Stand-in of the host's FJMenuBar: a plain menu bar.
 */
public class FJMenuBar extends JMenuBar {
}
