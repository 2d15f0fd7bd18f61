package com.treestar.lib.gui.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Stand-in of the host's FJCommandButton: a button that runs an action.
 */
public class FJCommandButton extends JButton {
	public FJCommandButton(Action action) {
		super(action);
	}
}
