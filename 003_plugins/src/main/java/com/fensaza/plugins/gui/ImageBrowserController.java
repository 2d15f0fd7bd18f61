/*
 * Drives an image browser over a population's events by changing the plugin's shared guiState or
 * the sample's image sets, then announcing each change through firePropertyChange, keyed by an
 * ImageBrowserOperation. Listeners on propertyChange react to these events. Paging, zoom,
 * grid-size and sort changes fire only to this browser. Image-set changes are forwarded to every
 * browser registered with ML_GUI_Mgr on the same workspace. Image-set edits change the set, record
 * an undo step when imageSetController is present, and in most cases save through writeMgrFile
 * before firing. Several longer jobs, such as downloads, gate files and similarity searches, run
 * off the calling thread and report through dialogs or a progress bar.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.bdrc.BDRCDownloadInfo;
import com.fensaza.plugins.bdrc.BDRC_ImageHandler;
import com.fensaza.plugins.gui.actions.ImageBrowserAction;
import com.fensaza.plugins.gui.actions.ImageBrowserActionMgr;
import com.fensaza.plugins.gui.panels.ImageSetPanel;
import com.fensaza.plugins.gui.similar.FindSimilarDialog;
import com.fensaza.plugins.gui.similar.Parameter;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageDisplaySettings;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.RegionMask;
import com.fensaza.plugins.model.SampleImageSets;
import com.fensaza.plugins.model.similar.FindSimilarRunner;
import com.fensaza.plugins.model.similar.SimilarImages;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.ImageFileWithPosition;
import com.fensaza.plugins.util.ImageFilesWithPositionsInfo;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.ml.MLPluginState;
import com.treestar.fensaza.application.flowdx.FlowCAPUtil;
import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.layout.editor.LayoutEditor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigEllipse;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigImage;
import com.treestar.layout.presentation.FigLine;
import com.treestar.layout.presentation.FigList;
import com.treestar.lib.core.ParameterID;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.fjml.types.ScalePoint;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.gui.window.WindowManager;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.FJProgress;
import com.treestar.lib.util.Pair;
import com.treestar.lib.util.STaskExecutor;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Determines what operations are allowed on the GUI 
 * and fires change events based on those operations.
 */
public class ImageBrowserController {
	/**
	 * Plugin whose guiState holds the scale, grid size, paging start, sort and current image set
	 * that almost every method here reads and changes.
	 */
	public BD_CellView_Lens cellViewPlugin;
	public PopNode popNode;
	/**
	 * Indices of the first and last events currently shown; this class only reads them, as the
	 * anchors for the previous and next page.
	 */
	public int firstImageIndex = 0;
	public int lastImageIndex = 0;
	/**
	 * Starts locked; toggleImageSetLock flips it and fires the new value.
	 */
	public boolean imageSetLocked = true;
	/**
	 * Receives undo records for image-set edits; may be null, and every use checks for that first.
	 */
	public ImageSetPanel.ImageSetController imageSetController;
	/**
	 * Listener list for this browser; forwarded events from other controllers are delivered here
	 * too.
	 */
	public PropertyChangeSupport propertyChange;
	public BDRC_ImageHandler bdrcImageHandler;
	public ImageBrowserActionMgr actionMgr;
	/**
	 * The constructor replaces this initial object with the plugin's guiState settings, so both
	 * refer to the same instance.
	 */
	public ImageDisplaySettings imageDisplaySettings = new ImageDisplaySettings();
	
	/**
	 * When true, firePropertyChange prints each operation with its old and new values.
	 */
	public static boolean debug = false;
	
	/**
	 * Static upper limits shared by all controllers; the row and column incrementers clamp to
	 * them.
	 */
	public static int maxNumCols = 24;
	public static int maxNumRows = 200;
	
	/**
	 * Stores the plugin and node and creates the listener list; getter methods reach the workspace
	 * and sample through popNode.
	 */
	public ImageBrowserController(BD_CellView_Lens v, PopNode node) {
		cellViewPlugin = v;
		popNode = node;
		propertyChange = new PropertyChangeSupport(this);
		imageDisplaySettings = v.guiState.imageDisplaySettings;
	}

	public ML_Mgr getMLMgr() {
		return ML_Mgr.getInstance(popNode.getWorkspace());
	}
	
	public ML_GUI_Mgr getML_GUI_Mgr() {
		return ML_GUI_Mgr.getInstance(popNode.getWorkspace());
	}
	
	public Workspace getWorkspace() {
		return popNode.getWorkspace();
	}
	
	public String[] getParameterNames() {
		return popNode.getSample().getParameterNames();
	}
	
	
	/**
	 * Grows the scale by 0.25 while it is below 3.0, e.g. 2.75 becomes 3.0 and the next call
	 * returns false without firing. The return value tells the caller whether anything changed.
	 */
	public boolean increaseImageSize() {
		if (0 < (3.0 - cellViewPlugin.guiState.scale)) {
			double prev = cellViewPlugin.guiState.scale;
			cellViewPlugin.guiState.scale += 0.25;
			firePropertyChange(ImageBrowserOperation.IncreaseImageSize, prev, cellViewPlugin.guiState.scale);
			return true;
		}
		return false;
	}
	
	/**
	 * Shrinks the scale by 0.25 while it is above 1.0, e.g. 1.25 becomes 1.0, after which the call
	 * returns false and fires nothing.
	 */
	public boolean decreaseImageSize() {
		if (0 < (cellViewPlugin.guiState.scale - 1.0)) {
			double prev = cellViewPlugin.guiState.scale;
			cellViewPlugin.guiState.scale -= 0.25;
			firePropertyChange(ImageBrowserOperation.DecreaseImageSize, prev, cellViewPlugin.guiState.scale);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Moves to the page after lastImageIndex. In random mode startIndex is left alone, but the
	 * event still fires.
	 */
	public void nextImages(int num) {

		int prev = -1;
		if (! cellViewPlugin.guiState.showRandom) {
			// In channels view each visible row counts as one cell; otherwise the grid holds rows
			// times columns, e.g. 4 rows by 6 columns shows 24 events.
			int cnt = cellViewPlugin.guiState.showChannelsView ? cellViewPlugin.guiState.numImageRows : 
				(cellViewPlugin.guiState.numImageRows * cellViewPlugin.guiState.numImageColumns);
			int numEvents = getEventCount();
			if (numEvents <= cnt) {
				// can't scroll when # of events <= visible cells
				return;
			}
			
			// Past the end this wraps: with 100 events and lastImageIndex 99, startIndex becomes
			// 100 and checkStartIndex resets it to 0.
			cellViewPlugin.guiState.startIndex = lastImageIndex + 1;
			checkStartIndex(numEvents);

		}
		// The old value is always -1, so PropertyChangeSupport never drops the event as unchanged.
		firePropertyChange(ImageBrowserOperation.NextImages, prev, 
				cellViewPlugin.guiState.startIndex);
	}
	
	/**
	 * Moves to the page before firstImageIndex, with the same random-mode and too-few-events rules
	 * as nextImages.
	 */
	public void prevImages(int num) {
		int prev = -1;
		if (! cellViewPlugin.guiState.showRandom) {
			int cnt = cellViewPlugin.guiState.showChannelsView ? cellViewPlugin.guiState.numImageRows : 
				(cellViewPlugin.guiState.numImageRows * cellViewPlugin.guiState.numImageColumns);
			int numEvents = getEventCount();
			if (numEvents <= cnt) {
				// can't scroll when # of events <= visible cells
				return;
			}

			// From the first page this wraps backward: firstImageIndex 0 gives -1, which
			// checkStartIndex turns into 99 for 100 events.
			cellViewPlugin.guiState.startIndex = firstImageIndex - 1; 
			checkStartIndex(numEvents);
			
		}
		firePropertyChange(ImageBrowserOperation.PrevImages, prev, cellViewPlugin.guiState.startIndex);
	}

	/**
	 * Keeps startIndex usable after paging. With 100 events, -1 becomes 99 and -100 becomes 0. An
	 * index at or above numEvents gives an idx of 0 or less, so it resets to 0.
	 */
	private void checkStartIndex(int numEvents) {
		if (cellViewPlugin.guiState.startIndex >= numEvents) {
			int idx = numEvents - cellViewPlugin.guiState.startIndex;
			cellViewPlugin.guiState.startIndex = (idx > 0 && idx < numEvents) ? idx : 0;
		} else if ( cellViewPlugin.guiState.startIndex < 0) {
			int idx = numEvents + cellViewPlugin.guiState.startIndex;
			cellViewPlugin.guiState.startIndex = (idx > 0 && idx < numEvents) ? idx : 0;
		}

	}
	
	
	/**
	 * Adds num columns and clamps to maxNumCols, e.g. 22 plus 5 becomes 24. The guard runs before
	 * the add, so a grid already at 24 returns false and fires nothing.
	 */
	public boolean incrementNumColumns(int num) {
		if (cellViewPlugin.guiState.numImageColumns < maxNumCols) {
			int prev = cellViewPlugin.guiState.numImageColumns;
			cellViewPlugin.guiState.numImageColumns += num;
			if (cellViewPlugin.guiState.numImageColumns > maxNumCols) {
				cellViewPlugin.guiState.numImageColumns = maxNumCols;
			}
			firePropertyChange(ImageBrowserOperation.IncrementNumColumns, prev, cellViewPlugin.guiState.numImageColumns);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes num columns and clamps to at least 1, e.g. 3 minus 5 becomes 1. Returns false
	 * without firing when only one column is left.
	 */
	public boolean decrementNumColumns(int num) {
		if (cellViewPlugin.guiState.numImageColumns > 1) {
			int prev = cellViewPlugin.guiState.numImageColumns;
			cellViewPlugin.guiState.numImageColumns -= num;
			if (cellViewPlugin.guiState.numImageColumns < 1) {
				cellViewPlugin.guiState.numImageColumns = 1;
			}
			firePropertyChange(ImageBrowserOperation.DecrementNumColumns, prev, cellViewPlugin.guiState.numImageColumns);
			return true;
		}
		return false;
	}
	
	/**
	 * Same rules as incrementNumColumns, with maxNumRows (200) as the ceiling.
	 */
	public boolean incrementNumRows(int num) {
		if (cellViewPlugin.guiState.numImageRows < maxNumRows) {
			int prev = cellViewPlugin.guiState.numImageRows;
			cellViewPlugin.guiState.numImageRows += num;
			if (cellViewPlugin.guiState.numImageRows > maxNumRows) {
				cellViewPlugin.guiState.numImageRows = maxNumRows;
			}
			firePropertyChange(ImageBrowserOperation.IncrementNumRows, prev, cellViewPlugin.guiState.numImageRows);
			return true;
		}
		return false;
	}
	
	/**
	 * Same rules as decrementNumColumns, with at least one row.
	 */
	public boolean decrementNumRows(int num) {
		if (cellViewPlugin.guiState.numImageRows > 1) {
			int prev = cellViewPlugin.guiState.numImageRows;
			cellViewPlugin.guiState.numImageRows -= num;
			if (cellViewPlugin.guiState.numImageRows < 1) {
				cellViewPlugin.guiState.numImageRows = 1;
			}
			firePropertyChange(ImageBrowserOperation.DecrementNumRows, prev, cellViewPlugin.guiState.numImageRows);
			return true;
		}
		return false;
	}
	
	/**
	 * Flips between random and ordered display. When event numbers are shown, paging restarts from
	 * the first event.
	 */
	public void toggleRandomImages() {
		cellViewPlugin.guiState.showRandom = !cellViewPlugin.guiState.showRandom;
		if (ML_GUI_Mgr.showEventNums) {
			cellViewPlugin.guiState.startIndex = 0;
		}
		// The old value is reconstructed as the negation of the new one, because the flag has
		// already been flipped.
		firePropertyChange(ImageBrowserOperation.ToggleRandomImages, Boolean.valueOf(!cellViewPlugin.guiState.showRandom), 
				Boolean.valueOf(cellViewPlugin.guiState.showRandom));
	}

	
	/**
	 * Looks up the image sets for this plugin's sample through the workspace's ML manager.
	 */
	public SampleImageSets getSampleImageSets() {
		return getMLMgr().getSampleImageSets(cellViewPlugin.sampleID);
	}
	
	/**
	 * Opens the find-similar dialog on the current image set and, if it is accepted, runs the
	 * search on the task executor. A non-null result is stored and made the current image set.
	 */
	public void findSimilarImages(ImageBrowser2 browser) {
		SampleImageSets sets = getSampleImageSets();
		ImageSet iSet = sets.getImageSet(cellViewPlugin.guiState.currentImageSet);

		// An empty set has nothing to compare against, so the user is told and nothing else
		// happens.
		if (iSet.eventIds.size() == 0) {
			SDialogs.notifyInfo("You must first select at least one image to execute this option.", browser);
			return;
		}

		SimilarImages similarImages = new SimilarImages();
		List<ParameterID> parameterNameList = browser.controller.popNode.getSample().getParameterIDs(false, false);
		List<Parameter> parameters = new ArrayList<>();
		
		ImageFilters imageFilters = browser.getImageFilters();
		
		for (ParameterID p: parameterNameList) {
			String name = p.getName();
			boolean selected = false;
			// A parameter is preselected when it has a non-blank secondary name that differs from
			// its name, or when its name starts with an enabled filter's channel name or with
			// "Img".
			if (!StringUtil.isEmptyOrWhite(p.getSecondaryName()) && !StringUtil.areEqual(p.getSecondaryName(), name)) {
				selected = true;
			}
			if (imageFilters.stream().filter(imageFilter -> imageFilter.enabled && name.startsWith(imageFilter.channelName))
					.findAny().isPresent() || name.startsWith("Img")) {
				selected = true;
			}
			Parameter item = new Parameter(name, p.getLongName());
			item.setSelected(selected);
			parameters.add(item);

		}
		
		// If no parameter met those rules, all are selected, so the dialog never opens with an
		// empty selection.
		boolean atleastOneSelected = (parameters.stream().filter(param -> param.isSelected()).count() == 0) ? false : true;
		if (!atleastOneSelected) {
			parameters.stream().forEach(param -> param.setSelected(true));
		}
		
		FindSimilarDialog findSimilar = new FindSimilarDialog((JFrame) 
				WindowManager.getWindow(browser), parameters, similarImages);
		findSimilar.setVisible(true);
		if (findSimilar.isAccepted()) {
			
			FJProgress progress = new FJProgress();
			// Two progress steps: one after the runner is built, and the rest until endProgress in
			// the finally block, which closes the bar even if the search throws.
			progress.startProgress(browser, new DictKey("Searching ... "), 2);

			STaskExecutor.getInstance().executeTask(()->{
				try {
					SimilarImages model = findSimilar.getModel();
					FindSimilarRunner findSimilarRunner = new FindSimilarRunner(model, ImageBrowserController.this);
					progress.stepProgress();
					findSimilarRunner.run();
					// Stays empty when the search yields no image set. The manager file is still
					// written and the forwarded event carries "" as its new value.
					String resultName = "";
					ImageSet result = findSimilarRunner.getOutputImageSet();
					if (result != null) {
						resultName = result.name;
						cellViewPlugin.guiState.currentImageSet = resultName;
						getSampleImageSets().addNewImageSet(result);
					}
					getMLMgr().writeMgrFile();
					// Forwarded, so every browser on this workspace learns of the new set, which
					// has been made current.
					firePropertyChange(ImageBrowserOperation.ImageSetCreateNew, "", resultName, true);
				} finally {
					progress.endProgress();
				}
			});
			
		}
	
	}
	
	/**
	 * Makes an external parameter from the current image set.
	 */
	public void makeImageSetsGate(ImageBrowser2 browser) {
		// Captured before the task is built, so the gate uses the set that is current at call
		// time; the task then runs on the caller's thread.
		ImageSet iSet = getCurrentImageSet();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				File outFile = PluginUtility.makeSimilarImagesGateFile(iSet, browser.getPlugin(), 
						getWorkspace());
				if (outFile != null && outFile.exists()) {
					String parameterName = outFile.getName();
					// The file name minus ".csv" becomes the parameter name, e.g. "Selected.csv"
					// imports as "Selected".
					if (parameterName.endsWith(".csv")) {
						parameterName = parameterName.substring(0, parameterName.length() - ".csv".length());
					}
					Sample sample = cellViewPlugin.getSample(getWorkspace());
					FlowCAPUtil util = new FlowCAPUtil();
					util.importExternalParameter(sample, parameterName, outFile.getAbsolutePath(), false, "importCsv", 
							sample.getSampleNode(), true);
					// Marks the sample node as changed after the import.
					sample.getSampleNode().setDirty();
				}
			}
		};
		
		task.run();

	}

	/**
	 * Reverses sort order and goes back to the first event, since the old offset points into a
	 * differently ordered list.
	 */
	public void toggleSortAscending() {
		cellViewPlugin.guiState.sortAscending = !cellViewPlugin.guiState.sortAscending;
		cellViewPlugin.guiState.startIndex = 0;
		firePropertyChange(ImageBrowserOperation.ToggleSortAscending, 
				Boolean.valueOf(!cellViewPlugin.guiState.sortAscending), 
				Boolean.valueOf(cellViewPlugin.guiState.sortAscending));
	}
	
	/**
	 * Returns early when the view is already in the requested mode, so no event fires for a
	 * repeated request.
	 */
	public void setShowChannels(boolean showChannels) {
		if (cellViewPlugin.guiState.showChannelsView == showChannels) {
			return;
		}
		cellViewPlugin.guiState.showChannelsView = showChannels;
		firePropertyChange(ImageBrowserOperation.SetShowChannels, 
				Boolean.valueOf(!cellViewPlugin.guiState.showChannelsView), 
				Boolean.valueOf(cellViewPlugin.guiState.showChannelsView));
	}
	
	
	/**
	 * Returns false, with no event, when pName is already the sort parameter. Otherwise paging
	 * restarts at 0.
	 */
	public boolean sortByParameter(String pName) {
		if (!cellViewPlugin.guiState.sortParameter.equals(pName)) {
			String prev = cellViewPlugin.guiState.sortParameter;
			cellViewPlugin.guiState.sortParameter = pName;
			cellViewPlugin.guiState.startIndex = 0;
			
			// A parameter that is not loaded yet is added and its values read before the event
			// fires, so listeners can sort on data that is present.
			if (!cellViewPlugin.parameterNames.contains(pName)) {

				// load the parameter data from CSV file

				syncParameterData(pName);
			}
			firePropertyChange(ImageBrowserOperation.SortByParameter, prev, pName);
			return true;
		}
		return false;	
	}
	
	/**
	 * For each external child whose name starts with "BD_CellView_Lens", keeps the old plugin
	 * state, switches to Updating, writes it and asks the ML manager to update that child.
	 */
	public void updateTrainer() {
		for (AppNode child : popNode.getActualChildren()) {
			if (!child.isExternalPopNode()) continue;
			
			String name = child.getName();
			if (name.startsWith("BD_CellView_Lens")) {
				cellViewPlugin.prevState = cellViewPlugin.state;
				cellViewPlugin.state = MLPluginState.Updating;
				cellViewPlugin.writeState();
				getMLMgr().updatePluginState((ExternalPopNode)child, cellViewPlugin.popId);
			}
		}
	}
	
	/**
	 * Adds any parameters not yet loaded and forces an update if one was added.
	 */
	public synchronized void forceUpdateParameters(String... params) {

		// Blank names and names already loaded are skipped. However many are added, the reset and
		// update run only once.
		boolean paramsUpdated = false;
		for (String param : params) {
			if (!param.isEmpty() && !cellViewPlugin.parameterNames.contains(param)) {
				cellViewPlugin.parameterNames.add(param);
				paramsUpdated = true;
			}
		}
		if (paramsUpdated) {
			forceResetAndUpdate();
		}
	}
	
	
	/**
	 * Clears the plugin's events, then for each matching external child writes the state and asks
	 * the ML manager to update it. Unlike updateTrainer, it leaves the plugin state as it is.
	 */
	public void forceResetAndUpdate() {
		
		// reset events
		cellViewPlugin.resetEvents();
		
		// write the state file and force update on all trainers
		for (AppNode child : popNode.getActualChildren()) {
			if (!child.isExternalPopNode()) continue;
			
			String name = child.getName();
			if (name.startsWith("BD_CellView_Lens")) {
				cellViewPlugin.writeState();
				getMLMgr().updatePluginState((ExternalPopNode)child, cellViewPlugin.popId);
			}
		}
	}
	
	/**
	 * Re-populate all events with the parameters. 
	 */
	public void fetchParameterValues(List<String> parameters) {

		Workspace workspace = getWorkspace();

		// Builds the new name order: "Event #" first, then the requested parameters, then any
		// earlier names not yet listed. E.g. request [A, B] with loaded [Event #, C, A] gives
		// [Event #, A, B, C]. Duplicates inside the request are kept as given.
		List<String> pNames = new ArrayList<>();
		pNames.add("Event #");
		pNames.addAll(parameters);
		for (String pName : cellViewPlugin.parameterNames) {
			if (!pNames.contains(pName)) {
				pNames.add(pName);
			}
		}

		cellViewPlugin.parameterNames = pNames;
		
		// Events are cleared before populateEventsFromFile, so the repopulated events carry the
		// new parameter list.
		forceResetAndUpdate(); // resets events and updates trainer modules also
		
		cellViewPlugin.populateEventsFromFile(workspace);
	}
	
	
	/**
	 * Makes sure pName is loaded, then rebuilds all events with it from the file.
	 */
	public void syncParameterData(String pName) {

		if (BD_CellView_Lens.debug) System.out.println("ImageBrowserController.syncParameterData " + pName);

		forceUpdateParameters(pName);

		// The count is read before forceResetAndUpdate clears events, and is passed on to the
		// repopulation.
		int ct = getEventCount();
		
		forceResetAndUpdate();
		        
		cellViewPlugin.populateEventsFromFile(ct, getWorkspace());
	}
	
	@SuppressWarnings("resource")
	public void addSnapShotFilesToLayout(List<Pair<File,Dimension>> files, String layoutName) {
		LEditor layoutEditor = getWorkspace().getLayoutEditor();

		if (layoutName == null || layoutName.isEmpty()) {
			// Default name: the sample name on a sample node, otherwise the population name. With
			// well events, the index-sort plate population wins, then the well id.
			layoutName = popNode.isSampleNode() ? popNode.getSample().getName() : popNode.getName(); 
			if (useWellEvents()) {
				if (!cellViewPlugin.selectedIndexSortPlatePopulation.isEmpty()) {
					layoutName = cellViewPlugin.selectedIndexSortPlatePopulation;
				} else if (!cellViewPlugin.selectedWellId.isEmpty()) {
					layoutName = cellViewPlugin.selectedWellId;
				}
			}
		}
		
		LayoutEditor ed = ML_GUI_Mgr.getInstance(getWorkspace()).getNewOrExistingLayout(getWorkspace(), layoutName);

		FigList figList = ed.getFigLayerContents();
		Rectangle bounds = figList.calcBounds();
		
		// New images go below any existing figures, with a 50-pixel gap, or 20 pixels from the top
		// when the layout is empty.
		int offset = figList.isEmpty() ? 20 : 50;

		Point location = new Point(20, bounds.height + offset);

		for (int i=0; i<files.size(); i++) {
			Pair<File,Dimension> entry = files.get(i);
			Pair<File,Dimension> nextEntry = i < files.size()-1 ? files.get(i+1) : null;
			try {
				File imgFile = entry.getKey();
				URL url = imgFile.toURI().toURL();
				FigImage figImage = ML_GUI_Mgr.makeFigImage(location, url, ed);
				figList.add(figImage);

				// Images are laid left to right with a 5-pixel gap, but when the next file's name
				// starts with "Channels" the next image goes 5 pixels below this one. E.g. a
				// 300x200 image at (20, y) puts a following "Channels" image at (20, y+205).
				if (nextEntry != null && nextEntry.getKey().getName().startsWith("Channels")) {
					location.move(location.x, location.y + entry.getValue().height + 5);
				} else {
					location.move(location.x + entry.getValue().width + 5, location.y);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}


		// Refreshes and resizes the drawing after all figures are added, then brings the
		// workspace's layout editor frame forward.
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
        layoutEditor.getFrame().toFront();

	}

	
	/**
	 * Fires only to this browser's listeners.
	 */
	public void firePropertyChange(ImageBrowserOperation op, Object prevObj, Object newObj) {
		firePropertyChange(op, prevObj, newObj, false);
	}
	
	/**
	 * The property name is the operation's toString. PropertyChangeSupport delivers nothing when
	 * the old and new values are equal and non-null.
	 */
	public void firePropertyChange(ImageBrowserOperation op, Object prevObj, Object newObj, boolean forward) {
		if (debug) System.out.println(op.toString() + " " + prevObj + " -> " + newObj);
		if (forward) {
			// forward to other GUIs
			PropertyChangeEvent propEvt = new PropertyChangeEvent(this, op.toString(), prevObj, newObj);
			ML_GUI_Mgr guiMgr = getML_GUI_Mgr();
			Workspace ws = getWorkspace();
			// Iterates over an array copy of allGUIs, so a listener that adds or removes a GUI
			// does not disturb this loop.
			for (ImageBrowser gui : guiMgr.allGUIs.toArray(new ImageBrowser[guiMgr.allGUIs.size()])) {
				if (gui.getWorkspace() == ws) {
					gui.controller.propertyChange.firePropertyChange(propEvt);
				}
			}
		} else {
			// set current GUI
			propertyChange.firePropertyChange(op.toString(), prevObj, newObj);
		}
	}
	
	
	/**
	 * Builds a fresh upload handler on each call, replacing the one held in bdrcImageHandler, then
	 * starts its prompt.
	 */
	public void doUpload(boolean singleChannel) {
		bdrcImageHandler = new BDRC_ImageHandler(cellViewPlugin, popNode);
		bdrcImageHandler.singleChannelUpload = singleChannel;
		bdrcImageHandler.prompt();
	}

	/**
	 * Downloads every image file for the node on a separate thread named after the node's event
	 * count. It then shows how many files were fetched, how many were already cached, and the
	 * elapsed time.
	 */
	public void doDownloadAll() {
		 Runnable task = new Runnable() {
			@Override
			public void run() {
				BDRCDownloadInfo info = 
						cellViewPlugin.downloadAllImageFiles(popNode, true);
				String msg = "Downloaded " + info.numFilesDownloaded + " files\n";
				msg += "(" + info.numFilesAlreadyCached + " files already in cache)\n";
				msg += info.getDurationString();
				SDialogs.notify(msg);
			}
		};
		String s = "Downloading " + popNode.getCount() + " Images";
		new Thread(task, s).start();
	}
	
	/**
	 * Writes the images gate file and imports it as an external parameter named after the file
	 * minus ".csv".
	 */
	public void makeImagesGate()  {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				File outFile = cellViewPlugin.makeImagesGateFile(getWorkspace());
				if (outFile != null && outFile.exists()) {
					String parameterName = outFile.getName();
					if (parameterName.endsWith(".csv")) {
						parameterName = parameterName.substring(0, parameterName.length() - ".csv".length());
					}
					Sample sample = cellViewPlugin.getSample(getWorkspace());
					FlowCAPUtil util = new FlowCAPUtil();
					util.importExternalParameter(sample, parameterName, outFile.getAbsolutePath(), false, "importCsv", 
							sample.getSampleNode(), true);
					sample.getSampleNode().setDirty();
				}
			}
		};
		// Only BDRC images mapped from a CVW file get a separate thread. Otherwise Thread.run
		// executes the task on the calling thread, because the thread is never started.
		if (cellViewPlugin.isBDRCImages && cellViewPlugin.eventToFileMapping.isFromCVWFile()) {
			new Thread(task, "Making Images Gate").start();
		} else {
			// run in this thread
			new Thread(task).run();
		}
	}
	
	/**
	 * Always runs on a new thread. The image parameters file is imported into popNode only when it
	 * was created.
	 */
	public void makeImageParameters(ImageBrowser2 browser)  {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				File outFile = cellViewPlugin.makeImageParametersFile(browser.getImageFilters(), getWorkspace());
				if (outFile != null && outFile.exists()) {
					RegionMask.importImageParametersFile(outFile, popNode);
				}
			}
		};
		new Thread(task, "Making Image Parameters File").start();
	}
	
	public void makeImagesBisectorGate(FileWithEvent fwe)  {
		cellViewPlugin.makeImagesBisectorGate(fwe, popNode);
	}

	/**
	 * With well events the count is the plugin's well-event count; otherwise it is the event count
	 * for this node. Paging relies on this count.
	 */
	public int getEventCount() {
		return useWellEvents() ? 
				cellViewPlugin.getWellEventsCount() : cellViewPlugin.getEventCount(popNode);
	}
	
	/**
	 * Determine whether plugin is restricted to well events.
	 */
	public boolean useWellEvents() {
		// True only when the plugin has index-sort information and this node is the sample node
		// itself.
		if (cellViewPlugin.hasIndexSortInfo() && popNode.isSampleNode()) {
			return true;
		}
		return false;
	}

	public PopNode getPopNode() {
		return popNode;
	}
	
	public BD_CellView_Lens getPlugin() {
		return cellViewPlugin;
	}
	
	/**
	 * Offers to save next to the workspace document, suggesting "<descriptor>.ImageFiles.txt". A
	 * cancelled dialog gives null, and nothing is written.
	 */
	public void generateImageFilesReport(ImageBrowser b) {
		File dir = getWorkspace().getDoc().getLocalFileRef().getParentFile();
		String name = popNode.getDescriptor() + ".ImageFiles.txt";
		File dest = SDialogs.askUserSaveFile(dir, new DictKey(name), "txt", 
			new DictKey("Save Image Files Info"), b);
		if (dest != null) {
			cellViewPlugin.generateImageFilesReport(dest, popNode);
		}
	}
	
	/**
	 * Stores the GUI state and window bounds in the preferences.
	 */
	public void saveToPrefs(ImageBrowser2 browser) {
		// Creates the "CellViewLens" element the first time, so later saves and clears find it.
		FJPrefs fjPrefs = FJPrefs.getPrefs();
		SElement cellViewElem = fjPrefs.getChild("CellViewLens");
		if (cellViewElem == null) {
			cellViewElem = new SElement("CellViewLens");
			fjPrefs.addContent(cellViewElem);
		}
		// The GUI-state element also carries the window's x, y, width and height. addOrReplace
		// keeps a single saved entry instead of piling up copies.
		SElement guiPref = ML_GUI_Mgr.createPrefsElement(browser.controller.cellViewPlugin.guiState);
		guiPref.setInt("x", browser.getX());
		guiPref.setInt("y", browser.getY());
		guiPref.setInt("width", browser.getWidth());
		guiPref.setInt("height", browser.getHeight());
		cellViewElem.addOrReplace(guiPref);
		fjPrefs.savePrefs();
	}
	
	public void clearGUIPrefs() {
		FJPrefs fjPrefs = FJPrefs.getPrefs();
		SElement cellViewElem = fjPrefs.getChild("CellViewLens");
		if (cellViewElem == null) {
			// doesn't exist, nothing to do
			return;
		}
		// Removes the child named "GUIState" and saves. A missing "CellViewLens" element means
		// nothing was saved, so the method returns before this.
		cellViewElem.removeChild("GUIState");
		fjPrefs.savePrefs();
	}

	
	/**
	 * op comes from a selection list: an action runs with a null event, a String selects the image
	 * set of that name, and any other type is ignored.
	 */
	public void doImageSelectionOperation(Object op, ImageBrowser2 browser) {
		if (op instanceof ImageBrowserAction) {
			((ImageBrowserAction)op).doAction(null);
		} else if (op instanceof String) {
			// select the image set
			setCurrentImageSet(browser, (String)op);
		}
	}
	
	public boolean isEventSelectedInImageSet(int evt) {
		SampleImageSets sets = getSampleImageSets();
		return sets.isSelected(cellViewPlugin.guiState.currentImageSet, evt);
	}
	
	/**
	 * Adds evt to the current image set, records one undo step and forwards an "Add" operation to
	 * every browser on this workspace. Does nothing when there is no current set.
	 */
	public void addEventToImageSet(int evt) {
		
		SampleImageSets sets = getSampleImageSets();
		ImageSet iSet = sets.getImageSet(cellViewPlugin.guiState.currentImageSet);
		if (iSet == null) return;
		
		sets.addEventToImageSet(cellViewPlugin.guiState.currentImageSet, evt);
		
		int[] evts = new int[] {evt};
		// Indices are read after the add call, and the same pair goes to both the undo record and
		// the forwarded operation.
		int[] indices = iSet.getIndices(evts);
		if (imageSetController != null) {
			imageSetController.addUndoState(true, evts, indices);
		}
		
		ImageSetOperation isOp = new ImageSetOperation("Add", true, evts, indices);
		
		firePropertyChange(ImageBrowserOperation.ImageSetAddEvent, cellViewPlugin.guiState.currentImageSet, isOp, true);
	}
	
	/**
	 * Remove events from the current image set, firing one change per event.
	 */
	public int removeEventsFromImageSet(int[] evts) {
		SampleImageSets sets = getSampleImageSets();
		ImageSet iSet = sets.getImageSet(cellViewPlugin.guiState.currentImageSet);
		if (iSet == null) return -1;
		
		// Indices are read before the removal, while the events are still in the set.
		int[] indices = iSet.getIndices(evts);
		
		int next = iSet.removeEvents(evts);
		
		if (imageSetController != null) {
			imageSetController.addUndoState(false, evts, indices);
		}
		
		// One undo step covers the whole batch, but listeners get one "Remove" operation per
		// event, pairing evts[i] with indices[i].
		for (int i=0; i<evts.length; i++) {
			int evt = evts[i];
			int index = indices[i];
			
			int[] singleEvts = new int[] {evt};
			int[] singleIndices = new int[] {index};

			ImageSetOperation isOp = new ImageSetOperation("Remove", false, singleEvts, singleIndices);
	
			firePropertyChange(ImageBrowserOperation.ImageSetRemoveEvent, cellViewPlugin.guiState.currentImageSet, isOp, true);
		}
		
		return next;
	}
	
	public ImageSet getCurrentImageSet() {
		SampleImageSets sets = getSampleImageSets();
		return sets.getImageSet(cellViewPlugin.guiState.currentImageSet);
	}

	
	/**
	 * Empties the current set, saves the manager file and forwards a "Clear" operation with no
	 * indices.
	 */
	public void clearImageSetSelections() {
		SampleImageSets sets = getSampleImageSets();
		ImageSet iSet = sets.getImageSet(cellViewPlugin.guiState.currentImageSet);
		// Without a current set, the undo record and the event carry {-1}. Otherwise the events
		// are cloned before the clear, so undo keeps the removed list.
		int[] evts = new int[] {-1};
		if (iSet != null) {
			evts = iSet.cloneEvents();
		}
		sets.clearEventsInImageSet(cellViewPlugin.guiState.currentImageSet);
		
		if (imageSetController != null) {
			imageSetController.addUndoState(false, evts, null);
		}
		
		getMLMgr().writeMgrFile();
		ImageSetOperation isOp = new ImageSetOperation("Clear", false, evts, null);
		firePropertyChange(ImageBrowserOperation.ImageSetRemoveEvent, cellViewPlugin.guiState.currentImageSet, isOp, true);
	}

	/**
	 * The old and new values are fixed and differ, so PropertyChangeSupport delivers the event
	 * even when the same set is selected again.
	 */
	public void setCurrentImageSet(ImageBrowser2 browser, String name) {
		cellViewPlugin.guiState.currentImageSet = name;
		firePropertyChange(ImageBrowserOperation.ImageSetSelect, Boolean.valueOf(true), Boolean.valueOf(false));
	}

	public void makeNewImageSet(ImageBrowser2 browser) {
		String name = SDialogs.ask("Enter the name of your new Image Set", "", browser);
		// A cancelled or empty answer creates nothing.
		if (name == null || name.isEmpty()) {
			return;
		}
		// check to see if it exists already
		SampleImageSets sets = getSampleImageSets();
		ImageSet existing = sets.getImageSet(name);
		if (existing != null) {
			// Confirming empties the existing set. Declining does not stop the method: the name is
			// still passed to addNewImageSet and made current.
			if (SDialogs.confirm(new DictKey("Overwrite existing Image Set named " + name + "'?"))) {
				existing.clearEvents();
			}
		}

		sets.addNewImageSet(name);
		cellViewPlugin.guiState.currentImageSet = name;
		getMLMgr().writeMgrFile();
		firePropertyChange(ImageBrowserOperation.ImageSetCreateNew, "", name, true);
	}

	/**
	 * Deletes only after confirmation. guiState.currentImageSet still holds the deleted name when
	 * the event fires.
	 */
	public void deleteCurrentImageSet(ImageBrowser2 browser) {
		SampleImageSets sets = getSampleImageSets();
		String current = cellViewPlugin.guiState.currentImageSet;
		boolean confirmed = 
				SDialogs.confirm(new DictKey("Delete Image Set named '" + current + "'?"));
		if (confirmed) {
			sets.deleteImageSet(current);
			getMLMgr().writeMgrFile();
			firePropertyChange(ImageBrowserOperation.ImageSetDelete, "", current, true);
		}
	}
	
	public void duplicateCurrentImageSet(ImageBrowser2 browser) {
		SampleImageSets sets = getSampleImageSets();
		// The copy's name comes from SampleImageSets, and that copy becomes the current set.
		String newName = sets.duplicateImageSet(cellViewPlugin.guiState.currentImageSet);
		cellViewPlugin.guiState.currentImageSet = newName;
		getMLMgr().writeMgrFile();
		firePropertyChange(ImageBrowserOperation.ImageSetCreateNew, "", newName, true);
	}
	
	public void renameCurrentImageSet(ImageBrowser2 browser) {
		SampleImageSets sets = getSampleImageSets();
		String current = cellViewPlugin.guiState.currentImageSet;
		String name = SDialogs.ask("Rename " + current + " to ", current, browser);
		// Cancelled, empty or unchanged names do nothing. An existing name is refused with a
		// notice, so a rename never collides with another set.
		if (name == null || name.isEmpty() || name.equals(current)) {
			return;
		}
		// check to see if it exists already
		ImageSet existing = sets.getImageSet(name);
		if (existing != null) {
			SDialogs.notify("There is already an Image Set named " + name);
			return;
		}
		// guiState is pointed at the new name before the sets are renamed, and the event carries
		// old then new names.
		cellViewPlugin.guiState.currentImageSet = name;
		sets.renameImageSet(current, name);
		getMLMgr().writeMgrFile();
		firePropertyChange(ImageBrowserOperation.ImageSetRename, current, name, true);
	}

	public void toggleImageSetLock() {
		imageSetLocked = !imageSetLocked;
		firePropertyChange(ImageBrowserOperation.ToggleImageSetLock, 
				Boolean.valueOf(!imageSetLocked), Boolean.valueOf(imageSetLocked));
	}

	/**
	 * Asks for an output folder, starting next to the sample's file. Cancelling exports nothing.
	 */
	public void exportPNGs(ImageBrowser2 browser) {
		File dir = getPopNode().getSample().getLocalFileRef().getParentFile();
		File folder = SDialogs.askUserDirectory(dir, 
				new DictKey("Choose Folder to Save PNG Files"), false);
		if (folder == null) {
			return;
		}
		cellViewPlugin.createSingleChannelImageFiles(getWorkspace(), folder);
	}
	
	
	/**
	 * For each MouseImager on this node, builds one layout group from a chart, markers for the
	 * current set's events, their images and connecting lines. Returns early when there is no
	 * current set or no imager.
	 */
	public void addMouseOversToLayout(String layoutName, boolean isShift, boolean isCntl) {
		ImageSet iSet = getSampleImageSets().getImageSet(cellViewPlugin.guiState.currentImageSet);
		if (iSet == null) return;

		List<MouseImager> mousers = ML_GUI_Mgr.getInstance(getWorkspace()).getMouseImagers(getPopNode());
		if (mousers.isEmpty()) return;
		
		LEditor layoutEditor = getWorkspace().getLayoutEditor();
		LayoutEditor ed = ML_GUI_Mgr.getInstance(getWorkspace()).getNewOrExistingLayout(getWorkspace(), layoutName);

		FigList figList = ed.getFigLayerContents();
		Rectangle bounds = figList.calcBounds();
		
		int offset = figList.isEmpty() ? 20 : 50;

		// Groups start at x 120 below existing figures, 50 pixels down, or 20 on an empty layout.
		Point location = new Point(120, bounds.height + offset);

		for (MouseImager mouser : mousers) {
			CoordinateTransformer ct = mouser.controller.getCoordinateTransformer();
			Dimension dim = ct.getFrameDimension();
			// The chart figure is scaled from a 256-unit base to the imager's frame size, e.g. a
			// 512x384 frame gives 2.0 by 1.5.
			double multX = dim.width / 256.0;
			double multY = dim.height / 256.0;
			FigList list = new FigList(new Fig[0]);
			GraphSpec gs = new GraphSpec(mouser.controller.getGraphSpec(), cellViewPlugin.getSample(getWorkspace()));
			gs.getEnvironment().showFullAxisLabels();

			// chart figure, then markers, images and connecting lines grouped with it
			ImageFilesWithPositionsInfo filesInfo = new ImageFilesWithPositionsInfo(mouser, iSet, isCntl);
			// The chart is placed at the files info offsets, and the same offsets are added to
			// each marker, so markers line up with the chart.
			Point loc = new Point(filesInfo.xOffset, filesInfo.yOffset);
			FigChartBox fig = FigFactory.makeFigChartBox(loc, null, mouser.getPopNode(), ed, gs, true, true);
			fig.setScale(multX, multY);
			fig.getLEChart().showAnnotation(false);
			
			list.add(fig);

			int radius = 4;
			Color color = Color.gray;
			for (Map.Entry<String, List<ImageFileWithPosition>> entry : filesInfo.quadrantFiles.entrySet()) {
				for (ImageFileWithPosition iwp : entry.getValue()) {
					// Shifting by the radius centres the 8x8 marker on the event's point, e.g. a
					// point at (50, 40) with zero offsets gives a box from (46, 36).
					int x = iwp.x - radius + filesInfo.xOffset;
					int y = iwp.y - radius + filesInfo.yOffset;

					// create ellipse(circle)
					Rectangle rect = new Rectangle(x, y, radius * 2, radius * 2);
					FigEllipse circle = new FigEllipse(rect, ed);
					Point pt1 = new Point(x, y);
					Point pt2 = new Point(x + radius, y + radius);
					circle.setPoints(pt1, pt2);
					
					ScalePoint pt3 = new ScalePoint(x, y);
					circle.setFocus1(pt3);
					circle.setFocus2(pt3);
					circle.setDistance(radius);
					
					circle.updateShape();
					circle.setFilled(true);
					circle.setFillColor(color);
					circle.setLineColor(color); 
					
					list.add(circle);
					
					// create fig image if possible
					try {
						URL url = iwp.imageFile.toURI().toURL();
						Point iLoc = new Point(iwp.imageX, iwp.imageY);
						FigImage figImage = ML_GUI_Mgr.makeFigImage(iLoc, url, ed);
						
						list.add(figImage);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					// finally, create line from rect to corner depending on quadrant
					Point pt = iwp.getConnectionPoint(entry.getKey());
					
					FigLine line = new FigLine(x + radius, y + radius, pt.x, pt.y, color, ed);
					line.setLineWeight(LineWeight.HEAVY);
					line.setAlpha(0.5f);
					
					list.add(line);
				}
			}
			

			// The group moves as one figure. Each next group is placed 120 pixels below the bottom
			// of the previous one.
			FigGroup grp = new FigGroup(ed, list, true, true);
			ed.getFigLayer().addFigID(grp);
			grp.setLocation(location);
			
			location.y = location.y  + grp.getHeight() + 120;
			
			figList.add(grp);
			
		}
		
		// Refreshes and resizes once after all groups are added, then brings the layout editor
		// forward.
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
        layoutEditor.getFrame().toFront();

	}
	
}
