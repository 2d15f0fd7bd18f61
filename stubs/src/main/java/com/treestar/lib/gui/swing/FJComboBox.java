package com.treestar.lib.gui.swing;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Stand-in of the host's FJComboBox: a combo box of strings whose "Quietly" calls change it
 * without telling its action listeners.
 */
public class FJComboBox extends JComboBox<String> {
	public FJComboBox(String[] items, Dimension size) {
		super(items);
		if (size != null) {
			setPreferredSize(size);
			setMaximumSize(size);
		}
	}

	private ActionListener[] mute() {
		ActionListener[] listeners = getActionListeners();
		for (ActionListener l : listeners)
			removeActionListener(l);
		return listeners;
	}

	private void unmute(ActionListener[] listeners) {
		for (ActionListener l : listeners)
			addActionListener(l);
	}

	public void addItemQuietly(String item) {
		ActionListener[] listeners = mute();
		addItem(item);
		unmute(listeners);
	}

	public void removeAllItemsQuietly() {
		ActionListener[] listeners = mute();
		removeAllItems();
		unmute(listeners);
	}

	/**
	 * Selects the item without telling the action listeners.
	 *
	 * @param item the item to select
	 * @param unused a display flag of the host's combo box that the stand-in does not need
	 */
	public void setSelectedItemQuietly(String item, boolean unused) {
		ActionListener[] listeners = mute();
		setSelectedItem(item);
		unmute(listeners);
	}
}
