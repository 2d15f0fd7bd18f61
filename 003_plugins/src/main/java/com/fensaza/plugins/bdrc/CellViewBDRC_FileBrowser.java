/*
 * Frame-based cloud file browser that passes picked objects to the controller and then closes.
 * Every close path goes through doCancel, which first detaches the panel from state events and
 * saves the state's selections.
 */
package com.fensaza.plugins.bdrc;

import com.bdrc.gui.frame.BDRC_FileBrowser;
import com.bdrc.model.AbstractBDRC_Object;
import com.fensaza.envoyintegration.EnvoyUtil;

import java.util.List;

public class CellViewBDRC_FileBrowser extends BDRC_FileBrowser
{
	private CellViewBDRC_Controller controller;
	
	public CellViewBDRC_FileBrowser(CellViewBDRC_Controller ctlr) 
	{ 
		super(ctlr.getAuthInfo(),ctlr.getBDRC_State(),ctlr.getDialogState(),ctlr.getObjectFilter()); 
		this.controller = ctlr;
	}
	
	public void doSelection(List<AbstractBDRC_Object> selections) 
	{
		controller.doSelection(selections);
		this.doCancel();
	}

	/**
	 * Saving is not handled here; this only closes the browser.
	 */
	public void doSave(AbstractBDRC_Object obj, String saveName) {this.doCancel();}
	
	public void doCancel() 	
	{
		controller.getBDRC_State().unregisterForEvents(this.browsingPanel);
		EnvoyUtil.saveBDRC_StateSelections(controller.getBDRC_State());
		this.setVisible(false); this.dispose();
	}

}
