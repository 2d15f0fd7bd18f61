package com.treestar.lib.gui.actions;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

/**
 * Stand-in of the host's ActionCommand: names an action and supplies its text and icon.
 */
public interface ActionCommand {
	String getActionCommand();

	boolean match(String command);

	ResizableIcon getResizableIcon();
}
