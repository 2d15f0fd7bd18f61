/*
 * Shows a modal cloud file browser where the user picks a destination and file name for an
 * exported FCS file. selectExportDestination builds a controller through a new BDRC_ImageHandler
 * and puts it in save mode. It then opens this dialog around a BDRC_FileBrowserPanel, which calls
 * back into the interface methods here. When the panel reports a save, doSave records the chosen
 * object and name and closes the dialog, and the waiting caller then reads selection and saveName.
 */
package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.gui.BDRC_FileBrowserInterface;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.gui.panel.BDRC_FileBrowserPanel;
import com.bdrc.model.AbstractBDRC_Object;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.dialogs.CellViewDialog;
import com.treestar.fensaza.application.workspace.Workspace;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;

public class CellViewBDRC_ExportDialog extends CellViewDialog implements BDRC_FileBrowserInterface
{

	protected static final int D_WIDTH = 650;
	protected static final int D_HEIGHT = 700;

	
	public CellViewBDRC_Controller controller;

	protected BDRC_FileBrowserPanel browsingPanel;

	/**
	 * Stays null, with saveName left empty, when the dialog closes without a save, so callers can
	 * test it to tell a cancel from a save.
	 */
	public AbstractBDRC_Object selection = null;
	
	public String saveName = "";
		
	// ---------------------------------------------
	//	constructor
	// ---------------------------------------------
	public CellViewBDRC_ExportDialog(CellViewBDRC_Controller ctlr)
	{
		super(ctlr.handler.getWorkspace().getJFrame(), "Save exported FCS file", true);
		// Assigned before the panel is built, because the panel receives this dialog and every
		// getter below reads through controller.
		this.controller = ctlr;
		this.setContentPane(makeRootPanel());
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	}
	
	// ---------------------------------------------
	//	root call for dialog
	// ---------------------------------------------
	public static CellViewBDRC_ExportDialog selectExportDestination(Workspace ws)
	{
		BDRC_ImageHandler bdrcImageHandler = new BDRC_ImageHandler(null, ws);
		bdrcImageHandler.purpose = BDRC_ImageHandler.BDRC_Handler_Purpose.UPLOAD_FCS;
		// Set before the dialog exists so that the panel, which reads dialog state through
		// getDialogState, sees save mode from its first read.
		bdrcImageHandler.controller.setDialogState(CellViewBDRC_Controller.makeBDRC_BrowserSaveDialogState());
		CellViewBDRC_ExportDialog dialog = new CellViewBDRC_ExportDialog(bdrcImageHandler.controller);
		dialog.browsingPanel.updateGUI();
		dialog.browsingPanel.updateSelections();
		dialog.setLocationRelativeTo(bdrcImageHandler.controller.handler.getWorkspace().getJFrame());
		dialog.setSize(new Dimension(D_WIDTH, D_HEIGHT));
		// The dialog is modal, so this call returns only after doSave or doCancel hides it, and
		// the returned fields are filled by then.
		dialog.setVisible(true);
		dialog.setIconImage(ML_GUI_Mgr.getIconImage("CellViewExportDialog"));
		return dialog;
	}
	// ---------------------------------------------
	//	BDRC Interface
	// ---------------------------------------------

	protected JPanel makeRootPanel()
	{

		this.browsingPanel = new BDRC_FileBrowserPanel(this);
		
		return browsingPanel;
	}
	
	public BDRC_DialogState getDialogState() { return this.controller.getDialogState(); }

	public BDRC_State getBDRC_State() { return this.controller.getBDRC_State(); }

	public BDRC_ObjectFilter getObjectFilter() {return this.controller.getObjectFilter();}
	
    public String getDefaultFileName() { return "Exported.fcs";}

	public CloudAuthInfoInterface getAuthInfo() { return this.controller.getAuthInfo(); }

	public void doAdd(List<AbstractBDRC_Object> objectList) {}

	public void doOpen(AbstractBDRC_Object object) {}

	/**
	 * Stores the result before closing, because the caller reads these fields as soon as the modal
	 * call in selectExportDestination returns.
	 */
	public void doSave(AbstractBDRC_Object object, String newFileName) 
	{
		this.saveName = newFileName;
		this.selection = object;
		this.doCancel();
	}

	public void doSelection(List<AbstractBDRC_Object> selections) {}

	public void doCancel() { setVisible(false); dispose();return;	}

}
