package com.bdrc.gui;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.model.AbstractBDRC_Object;

import java.util.List;

/**
 * Stand-in of the cloud client's browser owner: what the file browser panel reads and whom it tells
 * of the user's choice.
 */
public interface BDRC_FileBrowserInterface {

	BDRC_DialogState getDialogState();

	BDRC_State getBDRC_State();

	BDRC_ObjectFilter getObjectFilter();

	String getDefaultFileName();

	CloudAuthInfoInterface getAuthInfo();

	void doAdd(List<AbstractBDRC_Object> objectList);

	void doOpen(AbstractBDRC_Object object);

	void doSave(AbstractBDRC_Object object, String newFileName);

	void doSelection(List<AbstractBDRC_Object> selections);

	void doCancel();
}
