package com.treestar.lib.gui.text;

import javax.swing.JTextPane;

/**
 * Stand-in of the host's FJTextPane: a plain text pane.
 */
public class FJTextPane extends JTextPane {
}
