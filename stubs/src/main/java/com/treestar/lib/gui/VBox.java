package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Stand-in of the host's VBox: a panel that lays out its components top to bottom.
 */
public class VBox extends JPanel {
	public VBox(Component... comps) {
		this(true, comps);
	}

	/**
	 * @param opaque whether the panel paints its background
	 */
	public VBox(boolean opaque, Component... comps) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(opaque);
		for (Component c : comps) {
			// like the host's, a null entry (a control left out) is skipped
			if (c != null)
				add(c);
		}
	}
}
