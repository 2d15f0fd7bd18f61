package com.bric.swing;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Stand-in for the outside Swing dialog library's QDialog: only the message-type constants that
 * the plug-ins pass to the host's notify calls. They carry the JOptionPane values.
 */
public class QDialog extends JDialog {
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
}
