package com.bdrc;

import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_Workflow;

import java.util.List;

/**
 * Stand-in of the cloud client's file browser state: its mode, title and when OK is allowed.
 */
public class BDRC_DialogState {

	private final BDRC_DialogStatesEnum state;
	private final String title;

	public BDRC_DialogState(BDRC_DialogStatesEnum state, String title) {
		this.state = state;
		this.title = title;
	}

	public BDRC_DialogStatesEnum getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * By default OK needs a selection (Browser) or a file name (Save).
	 */
	public boolean okEnabled(BDRC_Project proj, BDRC_Workflow wflow, List<AbstractBDRC_Object> selections, String fileName, BDRC_ObjectFilter filter) {
		return state == BDRC_DialogStatesEnum.Save ? !fileName.isEmpty() : !selections.isEmpty();
	}
}
