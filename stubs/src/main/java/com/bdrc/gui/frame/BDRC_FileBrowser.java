package com.bdrc.gui.frame;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.gui.BDRC_FileBrowserInterface;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.gui.panel.BDRC_FileBrowserPanel;
import com.bdrc.model.AbstractBDRC_Object;

import java.util.List;

import javax.swing.JFrame;

/**
 * Stand-in of the cloud client's file browser window: a frame holding a {@link BDRC_FileBrowserPanel}
 * on the local cloud folder. Subclasses act on the user's choice.
 */
public class BDRC_FileBrowser extends JFrame implements BDRC_FileBrowserInterface {

	protected BDRC_FileBrowserPanel browsingPanel;
	private final CloudAuthInfoInterface authInfo;
	private final BDRC_State state;
	private final BDRC_DialogState dialogState;
	private final BDRC_ObjectFilter filter;

	public BDRC_FileBrowser(CloudAuthInfoInterface authInfo, BDRC_State state, BDRC_DialogState dialogState, BDRC_ObjectFilter filter) {
		super(dialogState == null ? "" : dialogState.getTitle());
		this.authInfo = authInfo;
		this.state = state;
		this.dialogState = dialogState;
		this.filter = filter;
		browsingPanel = new BDRC_FileBrowserPanel(this);
		setContentPane(browsingPanel);
		browsingPanel.updateGUI();
		browsingPanel.updateSelections();
		setSize(650, 600);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	public BDRC_DialogState getDialogState() {
		return dialogState;
	}

	public BDRC_State getBDRC_State() {
		return state;
	}

	public BDRC_ObjectFilter getObjectFilter() {
		return filter;
	}

	public String getDefaultFileName() {
		return "";
	}

	public CloudAuthInfoInterface getAuthInfo() {
		return authInfo;
	}

	public void doAdd(List<AbstractBDRC_Object> objectList) {
	}

	public void doOpen(AbstractBDRC_Object object) {
	}

	/**
	 * Subclasses act on the chosen place; here the browser only closes.
	 */
	public void doSave(AbstractBDRC_Object object, String newFileName) {
		doCancel();
	}

	/**
	 * Subclasses act on the chosen objects; here the browser only closes.
	 */
	public void doSelection(List<AbstractBDRC_Object> selections) {
		doCancel();
	}

	/**
	 * Closes the browser.
	 */
	public void doCancel() {
		state.unregisterForEvents(browsingPanel);
		setVisible(false);
		dispose();
	}
}
