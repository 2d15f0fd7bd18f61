package com.treestar.lib.dialogs;

import javax.swing.JOptionPane;

import com.treestar.fensaza.application.workspace.manager.FJApplication;

/**
 * Stand-in of the host's standard dialogs. A headless session prints the message instead of
 * showing it.
 */
public class SDialogs {

	/**
	 * Shows a message to the user.
	 */
	public static void notify(String message) {
		System.out.println("Notice: " + message);
		if (!FJApplication.getInstance().isHeadless()) {
			JOptionPane.showMessageDialog(null, message);
		}
	}

	/**
	 * Whether the program runs without a user, so that no dialogs are shown.
	 */
	public static boolean isHeadless() {
		return FJApplication.getInstance().isHeadless();
	}

	/**
	 * Shows a message of the given kind (a JOptionPane message type) over the component.
	 */
	public static void notify(String message, int messageType, java.awt.Component parent) {
		System.out.println("Notice: " + message);
		if (!isHeadless()) {
			JOptionPane.showMessageDialog(parent, message, "", messageType);
		}
	}

	/**
	 * Shows a message of the given kind over the component.
	 */
	public static void notifyForce(com.treestar.lib.i18n.DictKey message, int messageType, java.awt.Component parent) {
		notify(message.lookup(), messageType, parent);
	}

	/**
	 * Shows an information message over the component.
	 */
	public static void notifyInfo(String message, java.awt.Component parent) {
		notify(message, JOptionPane.INFORMATION_MESSAGE, parent);
	}

	/**
	 * Asks the user to confirm; a headless session confirms.
	 */
	public static boolean confirm(com.treestar.lib.i18n.DictKey question) {
		return confirm(question, null);
	}

	/**
	 * Asks the user to confirm (OK or Cancel) over the component; a headless session confirms.
	 */
	public static boolean confirm(com.treestar.lib.i18n.DictKey question, java.awt.Component parent) {
		System.out.println("Confirm: " + question.lookup());
		if (isHeadless()) {
			return true;
		}
		return JOptionPane.showConfirmDialog(parent, question.lookup(), "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * Asks the user for a text, starting with the default; null when cancelled. A headless session
	 * answers the default.
	 */
	public static String ask(String question, String defaultValue, java.awt.Component parent) {
		System.out.println("Ask: " + question);
		if (isHeadless()) {
			return defaultValue;
		}
		return (String) JOptionPane.showInputDialog(parent, question, "", JOptionPane.QUESTION_MESSAGE, null, null, defaultValue);
	}

	/**
	 * Asks the user for a folder; null when cancelled or headless.
	 */
	public static java.io.File askUserDirectory(java.io.File start, com.treestar.lib.i18n.DictKey title, boolean allowNew) {
		if (isHeadless()) {
			return null;
		}
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser(start);
		fc.setDialogTitle(title.lookup());
		fc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
		return fc.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/**
	 * Asks the user for a file to open, of one of the extensions; null when cancelled or headless.
	 */
	public static java.io.File askUserOpenFile(java.awt.Component parent, com.treestar.lib.i18n.DictKey title, java.io.File start, com.treestar.lib.i18n.DictKey message, String[] extensions) {
		if (isHeadless()) {
			return null;
		}
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser(start);
		fc.setDialogTitle(title.lookup());
		if (extensions != null && extensions.length > 0) {
			fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(message.lookup(), extensions));
		}
		return fc.showOpenDialog(parent) == javax.swing.JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/**
	 * Asks the user for a file to save, starting with the default name in the folder; null when
	 * cancelled or headless.
	 */
	public static java.io.File askUserSaveFile(java.io.File folder, com.treestar.lib.i18n.DictKey defaultName, String extension, com.treestar.lib.i18n.DictKey title, java.awt.Component parent) {
		return askUserSaveFile(folder, defaultName.lookup(), extension, title, parent);
	}

	/**
	 * Asks the user for a file to save, starting with the default name in the folder; null when
	 * cancelled or headless.
	 */
	public static java.io.File askUserSaveFile(java.io.File folder, String defaultName, String extension, com.treestar.lib.i18n.DictKey title, java.awt.Component parent) {
		if (isHeadless()) {
			return null;
		}
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser(folder);
		fc.setDialogTitle(title.lookup());
		if (defaultName != null) {
			fc.setSelectedFile(new java.io.File(folder, defaultName));
		}
		return fc.showSaveDialog(parent) == javax.swing.JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}
}
