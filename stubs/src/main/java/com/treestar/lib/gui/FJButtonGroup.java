package com.treestar.lib.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Stand-in of the host's FJButtonGroup: a button group made of the buttons given.
 */
public class FJButtonGroup extends ButtonGroup {
	public FJButtonGroup(AbstractButton... buttons) {
		super();
		for (AbstractButton b : buttons) add(b);
	}
}
