package com.fensaza.plugins.hyperfinder.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Message boxes of HyperFinder.
 */
public class OptionPaneUtilities {

	/**
	 * Shows the exception, its message and stack trace, in an error box.
	 */
	public static void showMessage(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		JTextArea text = new JTextArea(sw.toString(), 15, 60);
		text.setEditable(false);
		// String.valueOf shows "null" for an exception without a message. The null parent centers
		// the box, and the call blocks until it is closed.
		JOptionPane.showMessageDialog(null, new Object[] { String.valueOf(e.getMessage()), new JScrollPane(text) },
				"HyperFinder error", JOptionPane.ERROR_MESSAGE);
	}
}
