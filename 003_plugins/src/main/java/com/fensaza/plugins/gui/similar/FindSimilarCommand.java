/*
 * Names the three footer actions used by the find-similar dialog, each carrying the command string
 * it is matched by and an optional icon.
 */
package com.fensaza.plugins.gui.similar;

import com.treestar.lib.gui.actions.ActionCommand;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public enum FindSimilarCommand implements ActionCommand {
	ACCEPT("Accept"),
	HELP("Help"),
	CLOSE("Close");
	
	private final String actionCommand;
	
	private ResizableIcon icon;
	
	private FindSimilarCommand(String command) {
		this.actionCommand = command;
		// All three constants use this constructor, so getResizableIcon returns null for each of
		// them.
		this.icon = null;
	}
	
	private FindSimilarCommand(String command, ResizableIcon resizableIcon) {
		this.actionCommand = command;
		this.icon = resizableIcon;
	}

	@Override
	public String getActionCommand() {
		return actionCommand;
	}

	@Override
	public boolean match(String cmd) {
		// Exact, case-sensitive comparison; a null cmd gives false.
		return actionCommand.equals(cmd);
	}

	@Override
	public ResizableIcon getResizableIcon() {
		return icon;
	}

	
}
