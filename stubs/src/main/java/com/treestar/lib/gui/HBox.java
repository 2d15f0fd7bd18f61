package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Stand-in of the host's HBox: a panel that lays out its components left to right.
 */
public class HBox extends JPanel {
	public HBox(Component... comps) {
		this(true, comps);
	}

	/**
	 * @param opaque whether the panel paints its background
	 */
	public HBox(boolean opaque, Component... comps) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setOpaque(opaque);
		for (Component c : comps) {
			// like the host's, a null entry (a control left out) is skipped
			if (c != null)
				add(c);
		}
	}
}
