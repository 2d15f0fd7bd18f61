package com.treestar.lib.gui.numberfields;

import javax.swing.JFormattedTextField;

/**
 * Stand-in of the host's formatted text field.
 */
public class FJFormattedTextField extends JFormattedTextField {
}
