package com.treestar.lib.gui.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Stand-in of the host's SwingUtil: runs code on the event thread and sizes, stacks and pads
 * components.
 */
public class SwingUtil {
	/** Runs the code on the event thread and waits for it. */
	public static void invokeOnEDT(Runnable r) {
		invokeOnEDT(r, true);
	}

	/**
	 * Runs the code on the event thread; at once when already on it.
	 *
	 * @param wait whether to wait until it has run
	 */
	public static void invokeOnEDT(Runnable r, boolean wait) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		if (!wait) {
			SwingUtilities.invokeLater(r);
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sets the minimum, preferred and maximum size to the given size. */
	public static void setSizes(Dimension d, JComponent c) {
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setMaximumSize(d);
	}

	public static void setMinimumWidth(int width, JComponent c) {
		c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
	}

	/** A vertical box holding the components. */
	public static Box vbox(Component... comps) {
		Box box = Box.createVerticalBox();
		for (Component c : comps)
			box.add(c);
		return box;
	}

	/**
	 * Pads the box: one value for all sides, or top, left, bottom and right.
	 */
	public static void pad(Box box, double[] pads) {
		int t = (int) pads[0];
		int l = pads.length > 1 ? (int) pads[1] : t;
		int b = pads.length > 2 ? (int) pads[2] : t;
		int r = pads.length > 3 ? (int) pads[3] : l;
		box.setBorder(BorderFactory.createEmptyBorder(t, l, b, r));
	}
}
