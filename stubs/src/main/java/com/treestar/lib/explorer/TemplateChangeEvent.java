package com.treestar.lib.explorer;

import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.leditor.Layout;

import java.util.EventObject;

/**
 * Stand-in of the host's TemplateChangeEvent: a layout of the layout editor changed.
 */
public class TemplateChangeEvent extends EventObject {
	private final Layout fLayout;

	public TemplateChangeEvent(LEditor source, Layout layout) {
		super(source);
		fLayout = layout;
	}
}
