package com.fensaza.envoyintegration;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.model.AbstractBDRC_Object;

import java.util.List;

/**
 * Stand-in of the host's cloud browser controller: what a plug-in supplies to browse the cloud
 * (here the local cloud folder) and how it receives the user's choice.
 */
public interface BDRC_ControllerInterface {

	CloudAuthInfoInterface getAuthInfo();

	BDRC_State getBDRC_State();

	BDRC_DialogState getDialogState();

	void setDialogState(BDRC_DialogState s);

	BDRC_ObjectFilter getObjectFilter();

	void doSelection(List<AbstractBDRC_Object> objects);
}
