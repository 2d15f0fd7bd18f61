package com.treestar.lib.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Stand-in of the host's FJAction: a Swing action whose work is done in doAction.
 */
public abstract class FJAction extends AbstractAction {
	protected ActionCommand fCommand;

	public FJAction() {
		super();
	}

	public FJAction(ActionCommand command) {
		super(command.getActionCommand());
		fCommand = command;
		putValue(ACTION_COMMAND_KEY, command.getActionCommand());
	}

	public abstract void doAction(ActionEvent e);

	@Override
	public void actionPerformed(ActionEvent e) {
		doAction(e);
	}
}
