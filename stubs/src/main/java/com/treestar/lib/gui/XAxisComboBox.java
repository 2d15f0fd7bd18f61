package com.treestar.lib.gui;

import com.treestar.lib.core.ParameterID;
import com.treestar.lib.gui.panels.AxisComboBoxGraphContainerInterface;

import java.awt.Font;

import javax.swing.JComboBox;

/**
 * Stand-in of the host's XAxisComboBox: lists the parameters of the container's sample and tells
 * the container of the one the user picks.
 */
public class XAxisComboBox extends JComboBox<ParameterID> {
	private final AxisComboBoxGraphContainerInterface container;
	private boolean filling = false;

	public XAxisComboBox(Font font, AxisComboBoxGraphContainerInterface container) {
		this.container = container;
		setFont(font);
		filling = true;
		if (container.getSample() != null) {
			for (ParameterID p : container.getSample().getParameterIDs(false, false))
				addItem(p);
		}
		setSelectedIndex(-1);
		filling = false;
		addActionListener(e -> {
			if (!filling && getSelectedItem() != null)
				this.container.doAxisChanged(getSelectedItem(), true);
		});
	}

	/** Selects the parameter with the given name (or the given ParameterID) without telling the container. */
	@Override
	public void setSelectedItem(Object item) {
		if (item instanceof String) {
			for (int i = 0; i < getItemCount(); i++) {
				if (getItemAt(i).getName().equals(item)) {
					item = getItemAt(i);
					break;
				}
			}
			if (item instanceof String)
				return;
			boolean old = filling;
			filling = true;
			super.setSelectedItem(item);
			filling = old;
			return;
		}
		super.setSelectedItem(item);
	}
}
