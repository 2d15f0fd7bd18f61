package com.treestar.lib.gui;

import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.swing.FJCommandButton;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Stand-in of the host's GuiFactory: makes command buttons and fixes component sizes.
 */
public class GuiFactory {
	public static FJCommandButton makeCommandButton(FJAction action) {
		return new FJCommandButton(action);
	}

	/** Sets the minimum, preferred and maximum size to the given size. */
	public static void setSizes(JComponent c, Dimension d) {
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setMaximumSize(d);
	}

	/** Gives all buttons the largest preferred size among them. */
	public static void setSizesEqualMaxPreferred(JComponent[] buttons) {
		int w = 0, h = 0;
		for (JComponent b : buttons) {
			w = Math.max(w, b.getPreferredSize().width);
			h = Math.max(h, b.getPreferredSize().height);
		}
		for (JComponent b : buttons)
			setSizes(b, new Dimension(w, h));
	}
}
