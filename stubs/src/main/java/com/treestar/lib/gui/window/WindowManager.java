package com.treestar.lib.gui.window;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in of the host's WindowManager: finds a component's frame and centres windows on frames.
 */
public class WindowManager {
	/** The frame that holds the component, or null. */
	public static JFrame getWindow(Component c) {
		if (c instanceof JFrame)
			return (JFrame) c;
		Window w = SwingUtilities.getWindowAncestor(c);
		return (w instanceof JFrame) ? (JFrame) w : null;
	}

	public static void centerOnFrame(Window w, JFrame frame) {
		w.setLocationRelativeTo(frame);
	}
}
