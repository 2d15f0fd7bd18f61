/*
 * Extends the event-to-file mapping dialog so image (.cvw) and CSV files can be picked from BDRC
 * cloud storage instead of only local files. makeRootPanel stacks the parent's mapping panel above
 * a BDRC browser panel, and only one of them shows at a time. A BDRC button click switches to the
 * browser. doSelection then passes the picks to the BDRC controller, guesses the file name prefix
 * and suffix, loads index sort info, and switches back through doCancel. resolveCVWFiles makes the
 * same picks automatically by finding the sample's folder in BDRC. All BDRC state comes from the
 * controller of bdrcImageHandler, which makeRootPanel creates, so that method must run before any
 * other.
 */
package com.fensaza.plugins.gui.dialogs;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_DialogState;
import com.bdrc.BDRC_State;
import com.bdrc.CloudAuthInfoInterface;
import com.bdrc.gui.BDRC_FileBrowserInterface;
import com.bdrc.gui.BDRC_ObjectFilter;
import com.bdrc.gui.panel.BDRC_FileBrowserPanel;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Folder;
import com.bdrc.model.BDRC_Organization;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_Workflow;
import com.fensaza.envoyintegration.EnvoyUtil;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.bdrc.BDRCEventToFileMapping;
import com.fensaza.plugins.bdrc.BDRC_ImageHandler;
import com.fensaza.plugins.bdrc.CellViewBDRC_CloudAuthInfo;
import com.fensaza.plugins.bdrc.CellViewBDRC_Controller;
import com.fensaza.plugins.model.EventToFileMapping;
import com.treestar.fensaza.core.nodes.PopNode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DoEventToFileMappingWithBDRCDialog extends DoEventToFileMappingDialog implements BDRC_FileBrowserInterface
{
	protected JPanel mappingPanel;
	protected BDRC_FileBrowserPanel browsingPanel;

	protected DoEventToFileMappingWithBDRCDialog(PopNode n,
			EventToFileMapping etf, JFrame frame, BD_CellView_Lens plugin)
	{
		super(n, etf, frame, plugin);
	}
	
	@Override
	protected JPanel makeRootPanel()
	{
		// Keep the parent's panel so it can be hidden while browsing and shown again by doCancel.
		mappingPanel = super.makeRootPanel();
		// The cast requires evtToFile to be a BDRCEventToFileMapping, and every
		// BDRC_FileBrowserInterface getter below delegates to this handler's controller.
		bdrcImageHandler = new BDRC_ImageHandler(cellViewPlugin, node, (BDRCEventToFileMapping) evtToFile, BDRC_Selection_Type.Images_CVW);
		bdrcImageHandler.controller.setDialogState(CellViewBDRC_Controller.makeBDRC_BrowserDialogState());
		
		// The browser calls back into this dialog through BDRC_FileBrowserInterface, and it starts
		// hidden so the mapping view shows first.
		browsingPanel = new BDRC_FileBrowserPanel(this);
		browsingPanel.setVisible(false);
		// Vertical box holding both panels; bdrcButtonClicked and doCancel swap which one is
		// visible.
		JPanel parentPanel = new JPanel();
		parentPanel.setLayout(new BoxLayout(parentPanel, BoxLayout.Y_AXIS));
		parentPanel.add(mappingPanel);
		parentPanel.add(browsingPanel);
		return parentPanel;
	}

	@Override
	protected void bdrcButtonClicked(ActionEvent e, BDRC_Selection_Type selType)
	{
		// Login is prompted first, even for a shift-click that only clears a selection.
		CellViewBDRC_CloudAuthInfo.makeBDRC_API().openLoginDialogIfNeeded();
		boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
		// shift-click clears the current selection of the given type
		if (shift)
		{
			// Each branch clears only when the current mapping actually comes from that kind of
			// BDRC source, but the fields are refreshed in every case.
			if (selType == BDRC_Selection_Type.Images_CVW && evtToFile.isFromCVWFile())
				evtToFile.clearCVWFileId();
			else if (selType == BDRC_Selection_Type.IndexSort_CSV && evtToFile.isFromBDRC_IndexSortFile())
				evtToFile.clearIndexSortInfo();
			else if (selType == BDRC_Selection_Type.Remapping_CSV && evtToFile.isFromBDRC_RemappingFile())
				evtToFile.clearBDRC_RemappingFileId();
			updateFields();
			return;
		}
		browsingPanel.setVisible(true);
		mappingPanel.setVisible(false);

		if (selType == BDRC_Selection_Type.Remapping_CSV)
			setTitle("Select CSV file for remapping events of an exported FCS file");
		else
			setTitle("Select CVW file to extract images, and CSV Index Sort file if needed");
		// Organizations are fetched only when the state has none yet, and a non-empty list is
		// reused.
		BDRC_State bdrcState = getBDRC_State();
		if (bdrcState.getOrganizations().isEmpty())
			bdrcState.fetchUserOrganizations(getAuthInfo());
		// Setting the type and mapping on the handler before the browser refreshes lets
		// doSelection later tell which kind of file was picked.
		bdrcImageHandler.bdrcSelectionType = selType;
		bdrcImageHandler.eventToFileMapping = (BDRCEventToFileMapping) evtToFile;
		browsingPanel.updateGUI();
		browsingPanel.updateSelections();
		// Fixed size for the browser view; doCancel calls adjustSize to size the mapping view
		// again.
		Dimension initSize = new Dimension(800, 650);
		setSize(initSize);
		repaint();
	}

	@Override
	public BDRC_DialogState getDialogState()
	{
		return bdrcImageHandler.controller.getDialogState();
	}
	
	@Override
	public BDRC_State getBDRC_State()
	{
		return bdrcImageHandler.controller.getBDRC_State();
	}
	
	@Override
	public BDRC_ObjectFilter getObjectFilter()
	{
		return bdrcImageHandler.controller.getObjectFilter();
	}
	
	@Override
	public String getDefaultFileName() { return "";  }

	@Override
	public CloudAuthInfoInterface getAuthInfo()
	{
		return bdrcImageHandler.controller.getAuthInfo();
	}

	/**
	 * doAdd, doOpen and doSave do nothing here, because picks arrive only through doSelection.
	 */
	@Override
	public void doAdd(List<AbstractBDRC_Object> objects) {
	}

	@Override
	public void doOpen(AbstractBDRC_Object obj) {
	}

	@Override
	public void doSave(AbstractBDRC_Object obj, String saveName) {
	}
	
	/**
	 * The controller records the picks first; findExampleImageFile then depends on that updated
	 * mapping. Remapping CSV picks skip the prefix and index sort handling.
	 */
	public void doSelection(List<AbstractBDRC_Object> selectedObjects)
	{
		bdrcImageHandler.controller.doSelection(selectedObjects);
		if (bdrcImageHandler.bdrcSelectionType != BDRC_Selection_Type.Remapping_CSV)
		{
			File file = evtToFile.findExampleImageFile(cellViewPlugin, node.getWorkspace());
			// When no example image is found, the shown example name is cleared.
			if (file == null)
				exampleFileName = "";
			else if (file.exists() && evtToFile.indexSortInfoFilePath.isEmpty())
			{
				String name = file.getName();
				if (!evtToFile.extension.isEmpty())
					name = name.substring(0, name.length() - evtToFile.extension.length() - 1);
				guessPrefixSuffix(name);
				extractPromptOptions();
			}
			// The sort file is read only if none is loaded yet, and a successful read makes its
			// record name the prefix. The checkbox is ticked even when the file is missing or
			// unreadable.
			if (indexSortFile == null && !evtToFile.indexSortInfoFilePath.isEmpty())
			{
				File sortFile = new File(evtToFile.indexSortInfoFilePath);
				if (sortFile.exists() && readIndexSortFile(sortFile))
					evtToFile.prefix = indexSortInfo.sortRecordName;
				useIndexSortCheckbox.setSelected(true);
			}
		}
		updateFields();
		// Reusing doCancel switches back to the mapping panel, so every selection also closes the
		// browser.
		doCancel();
	}
	
	@Override
	public void doCancel()
	{	
		browsingPanel.setVisible(false);
		setTitle("Image Files Mapping for " + node.getSample().getShortFilename());
		mappingPanel.setVisible(true);
		// Undoes the fixed 800x650 browser size.
		adjustSize();
		repaint();
	}
	
	// recursively searches the folders below parentObj for the one holding the given file
	private AbstractBDRC_Object fetchToParentFolder(BDRC_API bdrcApi, BDRC_Organization org, String parentId, boolean isProject, AbstractBDRC_Object parentObj, BDRC_File file)
	{
		// Direct files are checked before subfolders, and a match also marks that folder as
		// selected in the BDRC state. The search is depth-first, returns the first holder found,
		// or null if no folder holds the file.
		for(BDRC_File f : parentObj.getFiles())
		{
			if (f.getId().equals(file.getId()))
			{
				bdrcApi.getBDRC_State().setSelectedFileOrFolder(parentObj, bdrcApi.getCloudAuthInfo(), false);
				return parentObj;
			}
		}
		for(BDRC_Folder folder : parentObj.getFolders())
		{
			String path = folder.getFolderPath();
			// Each subfolder is fetched again by path before recursing, so its file and folder
			// lists are loaded.
			folder = bdrcApi.updateFolder(org, parentId, path, isProject, false);
			parentObj = fetchToParentFolder(bdrcApi, org, parentId, isProject, folder, file);
			if (parentObj != null)
				return parentObj;
		}
		return null;
	}
	
	/**
	 * Finds the sample's FCS file in BDRC and the folder that holds it. It then selects sibling
	 * .cvw and .csv files whose names start with the sample name, and fills in the example file,
	 * prefix and index sort prefix.
	 */
	protected void resolveCVWFiles()
	{
		bdrcImageHandler.controller.loginIfNeeded();
		BDRC_File sampleBDRCFile = EnvoyUtil.getInstance().createEnvoyFileFromURI(node.getSample().getFileRef().toURIString());
		BDRC_State bdrcState = bdrcImageHandler.controller.getBDRC_State();
		// The new API wraps the controller's own state, so selections made through it show up in
		// that same state.
		BDRC_API bdrcApi = new BDRC_API(new CellViewBDRC_CloudAuthInfo(null, null), bdrcState);
		CloudAuthInfoInterface authInfo = bdrcApi.getCloudAuthInfo();

		if (bdrcState.getOrganizations().isEmpty())
			bdrcState.fetchUserOrganizations(authInfo);
		
		// The parent is fetched from BDRC only when the file object lacks one, and is then cached
		// on it.
		AbstractBDRC_Object parentObj = sampleBDRCFile.getParent();
		if (parentObj == null)
		{
			parentObj = bdrcApi.fetchToParent(sampleBDRCFile);
			sampleBDRCFile.setParent(parentObj);
		}
		BDRC_Organization org = bdrcState.findOrganization(sampleBDRCFile.getOrganizationId());
		if (org != null)
			bdrcState.setSelectedOrganization(org, authInfo, false);
		// An existing project or workflow selection is kept, and only an empty one is filled from
		// the file's parent.
		if (parentObj.isProject() && bdrcState.getSelectedProject() == null)
			bdrcState.setSelectedProject((BDRC_Project) parentObj, authInfo, false);
		else if (parentObj.isWorkflow() && bdrcState.getSelectedWorkflow() == null)
			bdrcState.setSelectedWorkflow((BDRC_Workflow) parentObj, authInfo, false);
		
		String sampleName = node.getSample().getShortFilename();
		// Only the "fcs" letters are removed and the dot stays, so "s01.fcs" gives "s01." and
		// matches "s01.cvw" but not "s01_b.cvw". The check is case-sensitive, so ".FCS" is not
		// stripped.
		if (sampleName.endsWith("fcs"))
			sampleName = sampleName.substring(0, sampleName.length() - "fcs".length());
		// The search starts at the project or workflow root, and null means no folder holds the
		// sample, so nothing is selected.
		parentObj = fetchToParentFolder(bdrcApi, org, parentObj.getId(), parentObj.isProject(), parentObj, sampleBDRCFile);
		if (parentObj == null)
			return;
		List<AbstractBDRC_Object> cvwOrCsvFiles = new ArrayList<AbstractBDRC_Object>();
		for(BDRC_File f : parentObj.getFiles())
		{
			String name = f.getName();
			if (name.startsWith(sampleName) &&
				(name.endsWith(".cvw") || name.endsWith(".csv")))
				cvwOrCsvFiles.add(f);
		}
		if (!cvwOrCsvFiles.isEmpty())
		{
			// Matches go to the controller as if the user had picked them in the browser.
			bdrcImageHandler.controller.doSelection(cvwOrCsvFiles);
			File localFile = evtToFile.findExampleImageFile(cellViewPlugin, node.getWorkspace());
			if (localFile == null)
			{
				exampleFileName = "";
				return;
			}
			if (localFile.exists())
			{
				// Unlike doSelection, this stores the full path as the example name and guesses
				// the prefix even when an index sort path is set; a readable sort file then
				// overrides that prefix.
				exampleFileName = localFile.getAbsolutePath();
				String name = localFile.getName();
				if (!evtToFile.extension.isEmpty())
					name = name.substring(0, name.length() - evtToFile.extension.length() - 1);
				guessPrefixSuffix(name);
				if (indexSortFile == null && !evtToFile.indexSortInfoFilePath.isEmpty())
				{
					File sortFile = new File(evtToFile.indexSortInfoFilePath);
					if (sortFile.exists() && readIndexSortFile(sortFile))
					{
						evtToFile.prefix = indexSortInfo.sortRecordName;
					}
				}
			}
		}
	}
	
}
