package com.treestar.lib.gui.swing;

import javax.swing.JCheckBox;

/**
 * Stand-in of the host's FJCheckBox: a plain check box.
 */
public class FJCheckBox extends JCheckBox {
	public FJCheckBox() {
		super();
	}

	public FJCheckBox(String text) {
		super(text);
	}

	public FJCheckBox(String text, boolean selected) {
		super(text, selected);
	}
}
