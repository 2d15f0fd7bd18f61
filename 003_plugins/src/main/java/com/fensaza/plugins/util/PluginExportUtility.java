/*
 * Builds one FCS export request that concatenates the chosen lens populations, runs it as a Query,
 * and can send the results to BDRC. The collect methods fill populationsAndPlugins.
 * composeConcatenationRequest reads that list, copies each population's CSV beside the output, and
 * records the copies in copiedCsvFiles and mappingElements; uploadCsvFiles then uploads those
 * copies and rewrites the matching keyword values with the returned file IDs. Each sample's
 * event-to-file mapping travels inside the FCS file as URI-encoded XML keywords numbered from 1,
 * which extractMappingsFromKeywords reads back into a linked chain. Nothing in the class clears
 * its lists, so repeated calls on one instance add to them.
 */
package com.fensaza.plugins.util;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_State;
import com.bdrc.comms.BDRC_Response;
import com.bdrc.model.AbstractBDRC_Object;
import com.bdrc.model.BDRC_File;
import com.bdrc.model.BDRC_Project;
import com.bdrc.model.BDRC_Workflow;
import com.bdrc.model.SimpleBDRC_File;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.bdrc.CellViewBDRC_CloudAuthInfo;
import com.fensaza.plugins.bdrc.CellViewBDRC_ExportDialog;
import com.fensaza.plugins.model.EventToFileMapping;
import com.treestar.fensaza.application.engine.ExportRequest;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

public class PluginExportUtility {
	/**
	 * Name used both as an extra exported parameter and as a per-population keyword whose value
	 * tags that population's events; its presence as a parameter on a sample is what
	 * extractMappingsFromKeywords checks first.
	 */
	public static final String CellView_SampleID = "CellView_SampleID";
	/**
	 * Prefix for mapping keywords; an index starting at 1 is appended, e.g.
	 * CellView_EventToFileMapping1, CellView_EventToFileMapping2.
	 */
	public static final String CellView_EventToFileMapping = "CellView_EventToFileMapping";
	
	/**
	 * Pairs of the population to export and the lens plugin attached to it, in export order; the
	 * position in this list sets the population's CellView_SampleID value.
	 */
	protected List<Pair<PopNode, BD_CellView_Lens>> populationsAndPlugins = new ArrayList<Pair<PopNode, BD_CellView_Lens>>();
	/**
	 * Local CSV copies written next to the output file; listed in the final message and uploaded
	 * when exporting to BDRC.
	 */
	protected List<File> copiedCsvFiles = new ArrayList<File>();
	//map copied csv file path to pair of elements: first is current active keyword element to update
	//second is the current element (actual mapping element to store as BDRC file Id remapping)
	protected Map<String, Pair<SElement, SElement>> mappingElements = new HashMap<String, Pair<SElement,SElement>>();
	/**
	 * Set at the start of concatenatePopulations; when true the FCS file is written to the user
	 * temp folder and uploaded, instead of being saved where the user picks.
	 */
	protected boolean uploadToBDRC = false;
	
	/**
	 * Validates the selection, picks a destination, composes and runs the export, then reports the
	 * created files; each failure path notifies the user and returns without throwing.
	 */
	public void concatenatePopulations(Workspace ws, boolean toBDRC) {
		this.uploadToBDRC = toBDRC;
		//get all plugins with node selected (or get selected nodes and skip non plugin nodes)
		collectSelectedPopulations(ws);
		if (populationsAndPlugins.isEmpty()) {
			String msg = "No CellView Lens nodes are selected in the workspace";
			SDialogs.notify(msg);
			return;
		}
		//check that no two populations are from the same sample before creating export
		Set<String> sampleIds = new HashSet<>();
		// Rejects the whole export if two selected populations share a sample ID, e.g. two gates
		// on one sample; the first repeat found stops the loop.
		for (Pair<PopNode, BD_CellView_Lens> pair : populationsAndPlugins) {
			String id = pair.getKey().getSample().getSampleID();
			if (sampleIds.contains(id)) {
				String msg = "Cannot concatenate multiple populations \n" +
							"from the same sample.\n";
				msg += "Create a boolean OR gate for each population in the sample, ";
				msg += "then create a plugin node on the OR'd population ";
				msg += "and select that population instead.";
				SDialogs.notify(msg);
				return;
			}
			sampleIds.add(id);
		}
		
		BDRC_File bdrcFile = null;
		File file = null;
		if (uploadToBDRC) {
			bdrcFile = selectBDRCExportFile(ws);
			if (bdrcFile != null) {
				// The export is written to a temp file carrying the BDRC file name, so the later
				// upload uses that name.
				File tmpFolder = new File(HomeEnv.getInstance().getUserTempFolder());
				file = new File(tmpFolder, bdrcFile.getName());
			}
			
		} else {
			File dir = ws.getDoc().getLocalFileRef();
			JFrame frame = null;
			String title = "Concatenate " + populationsAndPlugins.size() + " Populations with Images";
			file = SDialogs.askUserSaveFile(dir, "ConcatenatedPopulationsWithImages.fcs", "fcs", new DictKey(title), frame);
		}
		if (file == null) {
			return;
		}
		// Adds the extension when missing, so a chosen name of run1 becomes run1.fcs.
		if (! file.getName().endsWith(".fcs")) {
			file = new File(file.getAbsolutePath()+".fcs");
		}
		
		try {
			SElement request = composeConcatenationRequest(file);
			// Null means no selected sample has an event-to-file mapping; throwing sends this case
			// to the catch below, which reports the failure.
			if (request == null) {
				throw new IllegalStateException("No event-to-file mapping found for the selected populations");
			}
			// CSV upload runs before the query because it rewrites keyword values inside elements
			// that composeConcatenationRequest placed into the export tree.
			if (bdrcFile != null) {
				uploadCsvFiles(bdrcFile);
			}
			Query query = new Query(request, null);
			query.executeQuery();
			//remove the local temporary copy once it has been uploaded
			if (bdrcFile != null) {
				// The temp FCS file is deleted only when the upload returns a file, so a failed
				// upload leaves it in the temp folder.
				BDRC_File uploadedFile = uploadFcsFile(file, bdrcFile);
				if (uploadedFile != null) {
					file.delete();
				}
			}
			//TODO: register generated FCS file
		} catch (Exception e1) {
			e1.printStackTrace();
			SDialogs.notify("Could not create " + file.getName());
			return;
		}

		//TODO: select workspace node of generated fcs file
		
		String msg = "Created " + file.getName();
		// Lists every CSV copy made during composition, including copies already deleted after a
		// successful BDRC upload.
		for (File f : copiedCsvFiles) {
			msg += "\n" + f.getName();
		}
		msg += "\nin folder: " + file.getParentFile().getName();
		SDialogs.notify(msg);
	}
	
	/**
	 * Turns populationsAndPlugins into an Export element. The first sample with an event-to-file
	 * mapping supplies the parameter list and keywords for the whole file; populations whose
	 * samples have no mapping are skipped entirely, adding no events and no keyword. Returns null
	 * on an empty list or when no sample has a mapping.
	 */
	private SElement composeConcatenationRequest(File outFile) {
		if (populationsAndPlugins.isEmpty())
			return null;
		
		Sample firstSample = null;
		for (int i = 0; i < populationsAndPlugins.size(); i++) {
			Sample sample = populationsAndPlugins.get(i).getKey().getSample();
			EventToFileMapping etf = ML_Mgr.getInstance(sample.getWorkspace()).getEventToFileMappingForSample(sample);
			if (etf != null) {
				firstSample = sample;
				break;
			}
		}
		if (firstSample == null)
			return null;
		
		SElement exportElem = new SElement("Export");
		exportElem.setBool("cluster", false);
		exportElem.setString("outputFormat", "FCS3");
		exportElem.setString("outputFile", outFile.getAbsolutePath());
		
		Workspace ws = firstSample.getWorkspace();
		ML_Mgr mlMgr = ML_Mgr.getInstance(ws);
		
		//now copy parameters from first sample
		SElement includedParametersElement = new SElement("Parameters");
		exportElem.addContent(includedParametersElement);
		
		SElement keywordsElement = getKeywordsElement(firstSample, includedParametersElement);
		exportElem.addContent(keywordsElement);
		
		List<String> parameterNames = firstSample.getParameterNameList();

		// The parameter list mirrors the first sample with Event # left out. Derived parameters
		// get a display keyword numbered by list position, so a derived log-scale parameter at
		// index 2 yields $P3DISPLAY=LOG; skipped names still advance the index.
		for (int i = 0; i < parameterNames.size(); i++) {
			String paramName = parameterNames.get(i);
			//if FensaZa plugin calculates subset, it has this event # to use, but shouldn't export it? 
			if (paramName.equals("Event #"))
				continue;
			GParameter param = firstSample.getParameter(paramName);
			if (param == null)
				continue;
			SElement parameterElement = new SElement("Parameter");
			parameterElement.setString("name", paramName);
			includedParametersElement.addContent(parameterElement);
			
			if (param.isDerived()) {
				SElement keywordElement = new SElement("Keyword");
				keywordsElement.addContent(keywordElement);
				keywordElement.setString("name", "$P"+(i+1)+"DISPLAY");
				keywordElement.setString("value", param.getAxisLog() ? "LOG" : "LIN");
			}
		}
		
		// CellView_SampleID is appended as the last exported parameter; its values come from the
		// KeywordParameters added per population below.
		SElement parameterElement = new SElement("Parameter");
		parameterElement.setString("name", CellView_SampleID);
		includedParametersElement.addContent(parameterElement);
		
		
		//now export all populations
		int totalCt = 0;
		// mapIdx counts only populations with a mapping, so keyword numbers stay consecutive from
		// 1, which extractMappingsFromKeywords needs because it stops at the first missing number.
		int mapIdx = 0;
		for (int i = 0; i < populationsAndPlugins.size(); i++) {
			
			PopNode popNode = populationsAndPlugins.get(i).getKey();
			Sample sample = popNode.getSample();
			
			EventToFileMapping etf = mlMgr.getEventToFileMappingForSample(sample);
			if (etf != null) {
				SElement keyElement = new SElement("Keyword");
				keywordsElement.addContent(keyElement);
				keyElement.setString("name", CellView_EventToFileMapping+(++mapIdx));
				
				SElement elem = etf.getElement();
				// Offset of this population's first event in the concatenated file, e.g.
				// populations of 500 and 300 events get offsets 0 and 500.
				elem.setInt("concatenatedEventOffset", totalCt);
				//update csvFilePath to copy file
				if (!popNode.isSampleNode()) {
					BD_CellView_Lens plugin = populationsAndPlugins.get(i).getValue();
					File remapCsv = new File(plugin.csvFilePath);
					File parentFolder = outFile.getParentFile();
					parentFolder.mkdirs();
					String newName = remapCsv.getName();
					newName = newName.replaceAll(".ExtNode", "");   //TODO: copy CSV file to original name based on source fcs file?
					File copiedCsv = new File(parentFolder, newName);
					try {
						Files.copy(remapCsv.toPath(), copiedCsv.toPath(), StandardCopyOption.REPLACE_EXISTING);
						copiedCsvFiles.add(copiedCsv);
						remapCsv = copiedCsv;
						mappingElements.put(remapCsv.getAbsolutePath(), new Pair<SElement, SElement>(keyElement, elem));
					} catch (IOException e) {
						//cannot copy CSV file, but concatenation will continue anyway
						System.out.println("Could not copy to "+copiedCsv.getAbsolutePath());
					}
					// If the copy failed, altCsvFilePath still points to the original CSV.
					elem.setString("altCsvFilePath", remapCsv.getAbsolutePath());
				}
				// The mapping XML is stored as the keyword value in URI-encoded form;
				// uploadCsvFiles re-encodes it after adding the file ID.
				keyElement.setString("value", UriUtil.encode(elem.toString()));

				// Prepares the sample so Event # is available for export; requesting a histogram
				// for each derived parameter below forces its values to be calculated before the
				// query reads them.
				sample.setNoFastPreview();
				sample.addEventParameter();
				parameterNames = sample.getParameterNameList();
				if (! parameterNames.contains("Event #")) {
					parameterNames.add("Event #");
				}
				
				//make sure derived parameters are calculated before export
				for (String paramName : parameterNames) {
					GParameter parameter = sample.getParameter(paramName);
					if (parameter != null) {
						if (parameter.isDerived()) {
							sample.getSampleNode().getHistogram(paramName);
						}
					}
				}			
				// The running total becomes exportedEvents, e.g. 500 + 300 = 800.
				int numEvents = popNode.getCount();
				totalCt += numEvents;

				SElement populationElement = new SElement("Population");	
				exportElem.addContent(populationElement);
				
				SElement dataSetElement = sample.getDataSetTag(sample.getSampleNode());
				populationElement.addContent(dataSetElement);

				SElement kwParams = new SElement("KeywordParameters");
				dataSetElement.addContent(kwParams);
				
				SElement kElem = new SElement("Keyword");
				kwParams.addContent(kElem);
				kElem.setString("name", CellView_SampleID);
				// Each population's events are tagged with a distinct value: 1000 for the first
				// list entry, 2000 for the second, 3000 for the third.
				kElem.setInt("value", (i+1) * 1000);
				
				// Sample nodes export all their events; other populations add the Gate child that
				// writeGateQuery writes into a wrapper, with the node's analysis path set on it.
				if (! popNode.isSampleNode()) {
					SElement gateQueryElement = new SElement("Gate");
					popNode.writeGateQuery(gateQueryElement, null);
					gateQueryElement = gateQueryElement.getChild("Gate");
					gateQueryElement.setString("path", popNode.getAnalysisPathString());
					populationElement.addContent(gateQueryElement);
				}
			}
		}
		
		exportElem.setInt("exportedEvents", totalCt);
		return new ExportRequest(exportElem);
	}
	
	/**
	 * Copies the sample's keywords and strips those that must not carry over to the concatenated
	 * file: per-parameter $P keywords other than $PROJ and those ending in S, file layout keywords
	 * such as $PAR and $TOT, and compensation keywords. A $PnS is kept only when n is within $PAR
	 * and its value is non-empty, e.g. with $PAR 8, $P3S=CD4 stays while $P12S goes; a name such
	 * as $PXS fails to parse and is kept.
	 */
	private static SElement getKeywordsElement(Sample sample, SElement includedParametersElement)
	{
		int numParams = sample.getInt("$PAR");
		SElement keywordsElement = sample.keywordListToElement();
		List<SElement> removeList = new ArrayList<>();
		String[] omitList = new String[] { "$FIL", "$TOT", "$PAR", "$BYTEORD", "$DATATYPE", "$BEGINDATA", "$ENDDATA"};
		List<String> omit = Arrays.asList(omitList);
		
		
		String[] compKeywordsArray = new String[] { "$COMP", "$SPILL", "SPILL", "$SPILLOVER" };
		List<String> compKeywords = new ArrayList<String>();
		for (int i = 0; i<compKeywordsArray.length; i++)
			compKeywords.add(compKeywordsArray[i]);
		
		List<SElement> kwElements = keywordsElement.getChildren("Keyword");
		for (SElement element : kwElements) {
			String name = element.getString("name");
			
			// E.g. $P3N and $P3R are removed here, while $PROJ and $P3S pass on to the later
			// checks.
			if ((name.startsWith("$P") && !"$PROJ".equals(name) && !name.endsWith("S")) || "$COMP".equals(name)) {
				removeList.add(element);
				continue;
			}

			if (omit.contains(name)) {
				removeList.add(element);
				continue;
			}
			
			if (compKeywords.contains(name)) {
				removeList.add(element);
				continue;
			}
			
			// Removes any keyword whose single name holds both $P1S and $P2S.
			if (name.contains("$P1S") && name.contains("$P2S")) {
				removeList.add(element);
				continue;
			}
			
			if (name.startsWith("$P") && name.endsWith("S")) {
				String numStr = name.substring(2);
				numStr = numStr.substring(0, numStr.length() - 1);
				try {
					int paramNum = Integer.parseInt(numStr);
					if (paramNum <= numParams &&
							!element.getString("value").isEmpty() &&
							!(name.contains("$P1S") && name.contains("$P2S"))) {
						continue;
					}
					removeList.add(element);
					continue;
				}
				// fall-through: it's not a keyword we want to remove.
				catch (NumberFormatException e)
				{}
			}
		}
		
		// A fresh $SPILLOVER is built from the sample's compensation matrix; it is not in
		// removeList, so it survives the removal loop that drops the original compensation
		// keywords.
		if (sample.isCompensated()) {
			SElement keyElement = new SElement("Keyword");
			keywordsElement.addContent(keyElement);
			keyElement.setString("name", "$SPILLOVER");
			keyElement.setString("value", sample.getCompensationMatrix().getSpilloverString());
		}
			
		// Removal happens after the scan so the children being iterated are not changed mid-loop.
		for (SElement element : removeList) {
			keywordsElement.removeContent(element);
		}
		
		return keywordsElement;
	}


	
	/**
	 * Finds unique samples from plugin nodes and returns as list of pairs of sample nodes with their plugins
	 * @param sampleToOmit optional sample to omit
	 */
	public List<Pair<PopNode, BD_CellView_Lens>> collectSamplesWithCellViewPlugins(Workspace ws, Sample sampleToOmit) {
		List<BD_CellView_Lens> plugins = PluginUtility.allCellViewPlugins(ws, sampleToOmit) ;
		List<Sample> samples = new ArrayList<Sample>();
		// Keeps the first plugin found for each sample, paired with that sample's root node so the
		// whole sample is exported; plugins whose sample resolves to null are skipped.
		for (BD_CellView_Lens plugin : plugins) {
			Sample sample = plugin.getSample(ws);
			if (sample != null && !samples.contains(sample)) {
				samples.add(sample);
				populationsAndPlugins.add(new Pair<PopNode, BD_CellView_Lens>(sample.getSampleNode(), plugin));
			}
		}
		
		return populationsAndPlugins;
	}
	
	/**
	 * Finds Plugin Nodes in the selected Populations and returns as pairs of related nodes and plugin elements
	 */
	public List<Pair<PopNode, BD_CellView_Lens>> collectSelectedPopulations(Workspace ws) {
		List<AppNode> nodes = ws.getSampleTreeTable().getSelectedNodes();
		
		// Only selected external nodes holding a BD_CellView_Lens element count; each is paired
		// with its parent population, the one the plugin sits on, and a new plugin built from that
		// element.
		for (AppNode node : nodes) {
			if (!node.isExternalPopNode())
				continue;
			if (!node.isSelected())
				continue;
			ExternalPopNode eNode = (ExternalPopNode)node;
			SElement elem = eNode.getElement().getChild("BD_CellView_Lens");
			if (elem == null)
				continue;
			BD_CellView_Lens plugin = new BD_CellView_Lens();
			plugin.setElement(elem);
			populationsAndPlugins.add(new Pair<PopNode, BD_CellView_Lens>(eNode.getParentPop(), plugin));
		}
		return populationsAndPlugins;
	}
		
	
	/**
	 * Extracts CellViewLens EventToFileMapping(s) from sample keywords, and returns as linked list
	 */
	public static EventToFileMapping extractMappingsFromKeywords(Sample sample) {
		//check if CellView_SampleID parameter does not exist
		if (sample.getParameter(CellView_SampleID) == null) {
			return null;
		}
		EventToFileMapping first = null;
		
		// Reads numbered keywords from 1 upward and stops at the first missing one, linking each
		// parsed mapping to the previous one through linkedMapping and returning the first; a
		// value that fails to parse is printed and skipped while the scan continues.
		int idx = 1;
		String key = CellView_EventToFileMapping+idx;
		String val = sample.get(key);
		EventToFileMapping current = null;
		while (val != null) {
			val = UriUtil.decode(val);
			if (BD_CellView_Lens.debug)
				System.out.println("PluginExportUtility.extractMappingsFromKeywords\n" + val);
			try {
				SElement elem = new XMLUtil().stringToElement(val);
				if (elem != null) {
					EventToFileMapping nextMapping = EventToFileMapping.createEventToFileMapping();   //need to use createEventToFileMapping
					nextMapping.setElement(elem);
					
					if (first == null) {
						first = nextMapping;
					}
					if (current != null) {
						current.linkedMapping = nextMapping;
					}
					current = nextMapping;
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			idx++;
			key = CellView_EventToFileMapping+idx;
			val = sample.get(key);
		}
		return first;
	}

	/**
	 * Exports every sample that has a lens plugin, without the same-sample and empty-selection
	 * checks done in concatenatePopulations; errors are only printed.
	 */
	public void concatenateSamples(Workspace ws) {
		File dir = ws.getDoc().getLocalFileRef();
		JFrame frame = null;
		File file = SDialogs.askUserSaveFile(dir, "ConcatenatedSamplesWithImages.fcs", "fcs", new DictKey("Save Concatenated FCS File with Images"), frame);
		if (file == null) {
			return;
		}
		
		try {
			collectSamplesWithCellViewPlugins(ws, null);
			//TODO: warn user and change concatenation request to include all image sources
			SElement request = composeConcatenationRequest(file);
			Query query = new Query(request, null);
			query.executeQuery();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Builds a BDRC file description from the dialog's current selection, or returns null when
	 * nothing was selected. ID and group come from the workflow when one is chosen, else from the
	 * project, else empty; the parent object prefers the project over the workflow. A selected
	 * folder overrides the selected folder path, and .fcs is appended when missing.
	 */
	private BDRC_File selectBDRCExportFile(Workspace ws) {
		CellViewBDRC_ExportDialog dialog = CellViewBDRC_ExportDialog.selectExportDestination(ws);
		if (dialog.selection != null) {
			BDRC_State state = dialog.controller.getBDRC_State();
			String orgId = state.getSelectedOrganization().getId();
			BDRC_Project project = state.getSelectedProject();
			BDRC_Workflow workflow = state.getSelectedWorkflow();
			String parentId = (workflow == null) ? (project == null ? "" : project.getId()) : workflow.getId();
			String grpId = (workflow == null) ? (project == null ? "" : project.getGroupId()) : workflow.getGroupId();
			String savePath = state.getSelectedFolderPath();
			if (state.getSelectedFileOrFolder() != null && state.getSelectedFileOrFolder().isFolder()) {
				savePath = state.getSelectedFileOrFolder().getFolderPath();
			}
			String saveName = dialog.saveName;
			if (!saveName.endsWith(".fcs")) {
				saveName += ".fcs";
			}
			SimpleBDRC_File bdrcFile = new SimpleBDRC_File("", saveName, grpId, orgId, parentId, savePath);
			bdrcFile.setParent((project == null) ? (AbstractBDRC_Object)workflow : (AbstractBDRC_Object)project);
			return bdrcFile;
		}
		return null;
	}
	
    /**
     * Uploads each CSV copy into the same folder and parent as the BDRC file. On success the
     * matching mapping element gets bdrcRemappingFileId and its keyword value is re-encoded, then
     * the local copy is deleted; a failed upload leaves the copy in place.
     */
    private void uploadCsvFiles(BDRC_File bdrcFile) {
    	if (copiedCsvFiles.isEmpty())
    		return;
    	
		String folderPath = bdrcFile.getFilePath() + "/";    	
		AbstractBDRC_Object parentObj = bdrcFile.getParent();
		BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API();
		for (File csvFile : copiedCsvFiles) {
			String filePath = folderPath + csvFile.getName();
			BDRC_Response response = api.uploadFile(csvFile, filePath, parentObj, true);
			//update mapping with BDRC file ID and then delete copied csv file
			if (response.success && response.uploadedFile != null) {
				Pair<SElement, SElement> elems = mappingElements.get(csvFile.getAbsolutePath());
				if (elems != null) {
					SElement keyElement = elems.getKey();
					SElement elem = elems.getValue();
					elem.setString("bdrcRemappingFileId", response.uploadedFile.getId());
					keyElement.setString("value", UriUtil.encode(elem.toString()));
				}
				csvFile.delete();
			}
		}
    }
    
    /**
     * Returns null when the export produced no file or the upload returned no response; otherwise
     * returns the response's uploaded file, which may itself be null.
     */
    private BDRC_File uploadFcsFile(File fcsFile, BDRC_File bdrcFile) {
    	if (! fcsFile.exists())
    		return null;
    	
		String folderPath = bdrcFile.getFilePath() + "/";    	
		AbstractBDRC_Object parentObj = bdrcFile.getParent();
		BDRC_API api = CellViewBDRC_CloudAuthInfo.makeBDRC_API();		
		String filePath = folderPath + fcsFile.getName();
		BDRC_Response response = api.uploadFile(fcsFile, filePath, parentObj, true);
		return (response == null ? null : response.uploadedFile);
	}

}
