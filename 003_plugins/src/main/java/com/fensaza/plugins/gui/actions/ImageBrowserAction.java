/*
 * Routes menu and toolbar commands for an ImageBrowser2 window to the matching operation, keyed by
 * the ImageBrowserActionName that each action instance carries. doAction dispatches on that value.
 * Grid, paging and image-set commands go to browser.controller. Display toggles flip static flags
 * on ML_GUI_Mgr and then push them through updateSettings, save them with PluginPrefs, or both.
 * getBooleanState reads the same flags back so checkbox items can show their state, and getValue
 * takes the menu text and tooltip from the operation.
 */
package com.fensaza.plugins.gui.actions;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.PluginExportUtility;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.lib.gui.actions.FJAction;

import java.awt.event.ActionEvent;

/**
 * One instance exists per command, so the same class backs every browser menu item; behaviour
 * depends only on the operation and browser fields set at construction.
 */
public class ImageBrowserAction extends FJAction {
	/**
	 * Selects which switch branch runs in both doAction and getBooleanState; public, so it can be
	 * reassigned after construction.
	 */
	public ImageBrowserActionName operation;
	/**
	 * Target window whose controller, panels and workspace each branch reaches through; must be
	 * non-null before doAction or getBooleanState is called.
	 */
	public ImageBrowser2 browser;
	
	public ImageBrowserAction(ImageBrowserActionName operation, ImageBrowser2 browser) {
		this.operation = operation;
		this.browser = browser;
	}

	@Override
	public void doAction(ActionEvent e) {
		// The switch has no default, so an operation without a case here, such as
		// ToggleImageSetLock, does nothing when triggered.
		switch (operation) {
			// Page navigation
			case PrevPage:
				// Paging and grid cases pass a step of 1, so each click moves one page or adds or
				// removes one row or column.
				browser.controller.prevImages(1);
				break;
				
			case NextPage:
				browser.controller.nextImages(1);
				break;
			
			// Grid adjustment
			case AddRow:
				 browser.controller.incrementNumRows(1);
				 break;
			
			case RemoveRow:
				 browser.controller.decrementNumRows(1);
				 break;
			
			case AddColumn:
				browser.controller.incrementNumColumns(1);
				break;
	
			case RemoveColumn:
				browser.controller.decrementNumColumns(1);
				break;
			
			// Image view options
			case ShowImageWallChannels:
				// Only the exact command "Channels View" turns channels on; any other command
				// string, including null, turns them off.
				browser.controller.setShowChannels("Channels View".equals(e.getActionCommand()));
				break;
			
			case ShowRandomImages:
				browser.controller.toggleRandomImages();
				// After random mode flips, the operations panel is readjusted and menu enabled
				// states are recomputed for this browser.
				browser.operationsPanel.adjust();
				browser.controller.actionMgr.setMenuItemsEnabled(browser);
				break;
				
			case FindSimilarImages:
				browser.controller.findSimilarImages(browser); 
				break;
			
			case MakeImageSetsGate:
				browser.controller.makeImageSetsGate(browser); 
				break;
			
			case SortAscending:
				browser.controller.toggleSortAscending();
				browser.operationsPanel.adjust();
				break;
				
			// Visual aid options
			case ShowEventNumbers:
				// Flags read by other views are pushed through updateSettings with false as the
				// second argument; only ShowHighResChannels passes true.
				ML_GUI_Mgr.showEventNums = !ML_GUI_Mgr.showEventNums;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				browser.operationsPanel.adjust();
				break;
				
			case ShowWellIDs:
				ML_GUI_Mgr.showWellIds = !ML_GUI_Mgr.showWellIds;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				browser.operationsPanel.adjust();
				break;
				
			case CrossHairForMouseOver:
				ML_GUI_Mgr.crossHairForMouseOver = !ML_GUI_Mgr.crossHairForMouseOver;
				// The crosshair flag is only saved as a preference, with no updateSettings call,
				// so open views pick it up only where they read the flag themselves.
				PluginPrefs.updatePref("crossHairForMouseOver", ML_GUI_Mgr.crossHairForMouseOver);
				break;
			
			case ShowEventNumberFromImageFileName:
				ML_GUI_Mgr.showEventNumberFromImageFileName = !ML_GUI_Mgr.showEventNumberFromImageFileName;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				// The preference is written after updateSettings, so the saved value always
				// matches the flag just applied.
				PluginPrefs.updatePref("showEventNumberFromImageFileName", ML_GUI_Mgr.showEventNumberFromImageFileName);
				break;
			
			case ShowEventNumberOutline:
				ML_GUI_Mgr.showEventNumberOutline = !ML_GUI_Mgr.showEventNumberOutline;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				PluginPrefs.updatePref("showEventNumberOutline", ML_GUI_Mgr.showEventNumberOutline);
				break;
				
			case CenterImagesInWall:
				// Checked in the menu means this flag is false, because getBooleanState returns
				// its negation; the panel size is recomputed before settings are pushed.
				ML_GUI_Mgr.alignImagesPanelRows = !ML_GUI_Mgr.alignImagesPanelRows;
				browser.updateImagesPanelSize();
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				break;
	
			// Image display options
			case AutoFitHighResImage:
				ML_GUI_Mgr.autoScaleSingleImageViewPanel = !ML_GUI_Mgr.autoScaleSingleImageViewPanel;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), false);
				break;
			
			case ShowHighResChannels:
				ML_GUI_Mgr.showMainChannelsView = !ML_GUI_Mgr.showMainChannelsView;
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).updateSettings(browser.getMLMgr(), true);
				break;
			
			case OpenImageFilterTool:
			{
				// The current file and event are read before the tool opens, so the tool starts on
				// whatever the browser is showing.
				FileWithEvent fwe = browser.getCurrentFileWithEvent();
				ImageFilterTool.open(browser, browser.getMLMgr(), fwe);
				break;
			}
				
			case OpenEventToFileMapper:
				browser.showEventToFileMappingDialog();
				break;
				
			case OpenIndexSortBrowser:
				browser.openIndexSortBrowser();
				break;
			
			case OpenPlotWithMouseOver:
				browser.attachToGraphWindow();
				break;
			
			case SnapshotForLayoutEditor:
				// Modifier bits are tested separately; for example, a Shift+Ctrl click passes true
				// and true, and a plain click passes false and false.
				boolean isShift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
				boolean isCntl = (e.getModifiers() & ActionEvent.CTRL_MASK) != 0;
				browser.takeSnapshot(isShift, isCntl);
				break;
			
			case MakeImageFilesGate:
				browser.controller.makeImagesGate();
				break;

			case ShowMissingImageFilesWarning:
				ML_GUI_Mgr.showMissingImageFilesMsg = !ML_GUI_Mgr.showMissingImageFilesMsg;
				PluginPrefs.updatePref("showMissingImageFilesMsg", ML_GUI_Mgr.showMissingImageFilesMsg);
				break;
				
			case ShowPlaceholderForMissingImageFiles:
				ML_GUI_Mgr.placeholderForMissingImageFiles = !ML_GUI_Mgr.placeholderForMissingImageFiles;
				PluginPrefs.updatePref("placeholderForMissingImageFiles", ML_GUI_Mgr.placeholderForMissingImageFiles);
				break;
							
			case OpenMLTool:
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).showMLTool(browser, browser.getMLMgr());
				break;
				
			// Miscellaneous
			case ConcatenateImageSamples: {
				// Holding Shift passes true as the second argument to concatenatePopulations.
				new PluginExportUtility().concatenatePopulations(
					browser.getWorkspace(),
					(e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			}
			break;
			
			case StartStopSlideshow:
				ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.toggleSlideshow();
				break;
				
			case CreateImagesBisectorGate:
				browser.controller.makeImagesBisectorGate(browser.getFileWithEvent());
				break;
				
			case DownloadImages:
				browser.controller.doDownloadAll();
				break;
				
			case GenerateImageFilesReport:
				browser.controller.generateImageFilesReport(browser);
				break;
				
			// Image sets actions
			case SaveBrowserPrefs: {
				// Shift-click clears the stored GUI preferences instead of saving them; a plain
				// click saves the browser's current layout.
				boolean clear = ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
				if (clear) {
					browser.controller.clearGUIPrefs();
				} else {
					browser.controller.saveToPrefs(browser);
				}
			}
			break;
			
			case ClearImageSetSelections:	
				browser.controller.clearImageSetSelections();
				break;
			case CreateNewImageSet:
				browser.controller.makeNewImageSet(browser);
				break;
			case DeleteCurrentImageSet:
				browser.controller.deleteCurrentImageSet(browser);
				break;
			case RenameImageSet:
				browser.controller.renameCurrentImageSet(browser);
				break;
			case DuplicateImageSet:
				browser.controller.duplicateCurrentImageSet(browser);
				break;
			case AutoAcceptFileMapping:
				ML_GUI_Mgr.autoAcceptMappings = !ML_GUI_Mgr.autoAcceptMappings;
				PluginPrefs.updatePref("autoAcceptMappings", ML_GUI_Mgr.autoAcceptMappings);
				break;
			case ExportPNGs:
				browser.controller.exportPNGs(browser);
				break;
			case MakeImageParameters:
				browser.controller.makeImageParameters(browser);
				break;
			case ShowSubRegions:
				// Each region toggle flips one drawing flag and then fires
				// ToggleImageDisplaySettings with the negated new value as the old value. For
				// example, false becomes true and fires (false, true), so old and new always
				// differ.
				browser.controller.imageDisplaySettings.drawSubRegions = !browser.controller.imageDisplaySettings.drawSubRegions;
				browser.controller.firePropertyChange(ImageBrowserOperation.ToggleImageDisplaySettings,
					!browser.controller.imageDisplaySettings.drawSubRegions, browser.controller.imageDisplaySettings.drawSubRegions);
				break;
			case ShowRegionEdges:
				browser.controller.imageDisplaySettings.drawSubRegionEdges = !browser.controller.imageDisplaySettings.drawSubRegionEdges;
				browser.controller.firePropertyChange(ImageBrowserOperation.ToggleImageDisplaySettings,
					!browser.controller.imageDisplaySettings.drawSubRegionEdges, browser.controller.imageDisplaySettings.drawSubRegionEdges);
				break;
			case ShowRegionConnections:
				browser.controller.imageDisplaySettings.drawSubRegionConnections = !browser.controller.imageDisplaySettings.drawSubRegionConnections;
				browser.controller.firePropertyChange(ImageBrowserOperation.ToggleImageDisplaySettings,
					!browser.controller.imageDisplaySettings.drawSubRegionConnections, browser.controller.imageDisplaySettings.drawSubRegionConnections);
				break;
			case ShowRegionCentroids:
				browser.controller.imageDisplaySettings.drawSubRegionCentroids = !browser.controller.imageDisplaySettings.drawSubRegionCentroids;
				browser.controller.firePropertyChange(ImageBrowserOperation.ToggleImageDisplaySettings,
					!browser.controller.imageDisplaySettings.drawSubRegionCentroids, browser.controller.imageDisplaySettings.drawSubRegionCentroids);
				break;
		}
	}
	
	/**
	 * Supplies the checked state for toggle-style menu items; any operation without a case returns
	 * false.
	 */
	public boolean getBooleanState() {
		switch (operation) {
			case ShowImageWallChannels:
				// These three states come from the plugin's guiState rather than from ML_GUI_Mgr
				// flags.
				return browser.controller.cellViewPlugin.guiState.showChannelsView;
			case ShowRandomImages:
				return browser.controller.cellViewPlugin.guiState.showRandom;
			case SortAscending:
				return browser.controller.cellViewPlugin.guiState.sortAscending;
			case ShowEventNumbers:
				return ML_GUI_Mgr.showEventNums;
			case ShowWellIDs:
				return ML_GUI_Mgr.showWellIds;
			case CrossHairForMouseOver:
				return ML_GUI_Mgr.crossHairForMouseOver;
			case ShowEventNumberFromImageFileName:
				return ML_GUI_Mgr.showEventNumberFromImageFileName;
			case ShowEventNumberOutline:
				return ML_GUI_Mgr.showEventNumberOutline;
			case CenterImagesInWall:
				return !ML_GUI_Mgr.alignImagesPanelRows;
			case AutoFitHighResImage:
				return ML_GUI_Mgr.autoScaleSingleImageViewPanel;
			case ShowHighResChannels:
				return ML_GUI_Mgr.showMainChannelsView;
			case ShowMissingImageFilesWarning:
				return ML_GUI_Mgr.showMissingImageFilesMsg;
			case ShowPlaceholderForMissingImageFiles:
				return ML_GUI_Mgr.placeholderForMissingImageFiles;
			case StartStopSlideshow:
				// Slideshow state is read from the ML_GUI_Mgr instance for this browser's
				// workspace, the same one whose runner doAction toggles.
				return ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.running;
			case AutoAcceptFileMapping:
				return ML_GUI_Mgr.autoAcceptMappings;
			case ToggleImageSetLock:
				return browser.controller.imageSetLocked;
		}
		
		return false;
	}
	
	@Override
	public Object getValue(String key) {
		// NAME and SHORT_DESCRIPTION come from the operation on every call instead of being stored
		// on the action; all other keys fall back to FJAction.
		if (NAME.equals(key))
			return operation.getMenuName();
		else if (SHORT_DESCRIPTION.equals(key))
			return operation.getTooltip();
		else
			return super.getValue(key);
	}
	
	@Override
	public String toString() {
		// Returns the same text as the NAME value, so any list or combo box that shows this action
		// displays the menu label.
		return operation.getMenuName();
	}
	
}
