package com.treestar.lib.gui;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Stand-in of the host's FJList: a plain list.
 */
public class FJList<E> extends JList<E> {
	public FJList() {
		super();
	}

	public FJList(ListModel<E> model) {
		super(model);
	}
}
