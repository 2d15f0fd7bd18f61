/*
 * Keeps one shared manager that tracks the open image browser windows, mouse-over imagers, image
 * filter tools and ML tool windows, and routes workspace change events to them. The constructor
 * loads display settings from the application preferences into static fields, which the rest of
 * the plugin reads directly; updateFromElement, updateToElement and createPrefsElement copy a
 * subset of those fields to and from saved GUI state. Browsers register through addImageViewer,
 * which counts browsers per workspace and subscribes this manager to that workspace's change
 * support when the first one arrives; removeImageViewer unsubscribes when the count falls back.
 * propertyChange then refreshes or closes the windows tied to a changed node, sample or document.
 * The remaining methods reuse or create layout editor templates to present training, prediction
 * and explanation reports, and build small Swing controls with a shared font and alignment.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.RegionMask;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ImageFilterToolOperation;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.PluginGUIState;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SlideshowRunner;
import com.fensaza.plugins.util.ml.ExplanationModelRunConfig;
import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.editor.LayoutEditor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigImage;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.application.ApplicationInfo;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.IconUtil;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.models.fj.layout.BatchSettings;
import com.treestar.lib.net.UrlUtil;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

// singleton
// allows add/remove imager/viewer/filtertool
// forwards events
public class ML_GUI_Mgr implements PropertyChangeListener {

	// PREFERENCES
	public static boolean alignImagesPanelRows = true;
	public static boolean autoScaleSingleImageViewPanel = false;
	public static boolean useCustomMouseOverScale = false;
	public static boolean showMainChannelsView = true;
	/**
	 * Integer scale factor for the main channels view; it is read from and written to the saved
	 * GUI state along with the other layout options.
	 */
	public static int mainChannelsViewScale = 1;
	public static boolean showEventNums = true;
	public static boolean showWellIds = true;
	public static boolean crossHairForMouseOver = true;
	public static boolean showEventNumberFromImageFileName = true;
	/**
	 * Loaded from the preference key "mouseOverScale" in the constructor, so the value written
	 * here only applies when no preference is saved.
	 */
	public static double defaultMouseOverScale = 2;

	public static boolean showExtraSettings = false;
	public static boolean showMLTool = false; // show control for training and testing model
	/**
	 * Hex color strings, parsed once and cached by getDefaultColorsOriginal; edits to this array
	 * after that first call do not reach the cached Color objects.
	 */
	public static String[] defaultChannelColorsOriginal = {
			"#c0c0c0", // gray
			"#ff0000", // red
			"#006bd6", // blue
			"#00d600", // green
			"#ffff00", // yellow
			"#d600d6", // magenta
			"#00ffff", // cyan
			"#ff7f00" };
	public static float[] defaultOpacities = { 1f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f };
	public static boolean hideDisabledImageChannels = false;
	public static boolean showMissingImageFilesMsg = true;
	public static boolean placeholderForMissingImageFiles = false;
	public static boolean showExtraFiltersView = false;
	public static boolean useAutoSmoothFilterForDefault = true;
	public static boolean enableExposureFilter = false;
	public static boolean prefetchPresignedURLs = false;
	public static boolean altCsvEventsFileEnabled = false;
	public static boolean autoAcceptMappings = true;
	public static boolean singleThreadImages = false;
	public static boolean useCentroidsForRegionConnections = false;

	public static boolean showEventNumberOutline = false;

	public static boolean useIterativeSmoothing = false;


	// CLASS VARIABLES
	private static ML_GUI_Mgr guiMgr;

	/**
	 * Every registered browser in registration order; loops that may close a browser iterate over
	 * an array copy, because removeImageViewer removes entries from this list.
	 */
	public List<ImageBrowser2> allGUIs = new ArrayList<ImageBrowser2>();
	/**
	 * Number of registered browsers per workspace; an entry going from absent to 1 adds this
	 * manager as a property listener, and dropping it removes the listener.
	 */
	private Map<Workspace, Integer> wspCounts = new HashMap<Workspace, Integer>();
	private List<MouseImager> allMouseImagers = new ArrayList<MouseImager>();
	/**
	 * Key is the image channels key concatenated with the workspace file reference string, so each
	 * channel set in each workspace file gets one reusable tool window.
	 */
	private Map<String, ImageFilterTool> filterToolsMap = new HashMap<String, ImageFilterTool>(); // per wsp and file
	/**
	 * Keyed by ML manager instance; an entry is added the first time showMLTool runs for that
	 * manager.
	 */
	private Map<ML_Mgr, ML_Tool> mlToolsMap = new HashMap<ML_Mgr, ML_Tool>(); // one for each workspace
	/**
	 * Created in the constructor with a back-reference to this manager, so there is one runner per
	 * manager.
	 */
	public SlideshowRunner slideshowRunner;

	public static Font textFont = new Font("SansSerif", Font.PLAIN, 12);
	public static int buttonSize = 25;
	/**
	 * Built once from buttonSize when the class initializes; later changes to buttonSize do not
	 * resize this Dimension.
	 */
	public static Dimension smallButtonDim = new Dimension(buttonSize, buttonSize);


	/**
	 * Each setting keeps its current static value when there is no saved element or no matching
	 * key, so the field initializers serve as defaults.
	 */
	public ML_GUI_Mgr() {
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		defaultMouseOverScale = elem == null ? defaultMouseOverScale : elem.getDouble("mouseOverScale", defaultMouseOverScale);
		showExtraSettings = elem == null ? showExtraSettings : elem.getBool("showExtraSettings", showExtraSettings);
		// The ML tool control is switched on no matter what the saved preferences contain; this
		// key is never read.
		showMLTool = true;
		hideDisabledImageChannels = elem == null ? hideDisabledImageChannels : elem.getBool("hideDisabledImageChannels", hideDisabledImageChannels);
		showMissingImageFilesMsg = elem == null ? showMissingImageFilesMsg : elem.getBool("showMissingImageFilesMsg", showMissingImageFilesMsg);
		placeholderForMissingImageFiles = elem == null ? placeholderForMissingImageFiles : elem.getBool("placeholderForMissingImageFiles", placeholderForMissingImageFiles);
		showExtraFiltersView = elem == null ? showExtraFiltersView : elem.getBool("showExtraFiltersView", showExtraFiltersView);
		enableExposureFilter = elem == null ? enableExposureFilter : elem.getBool("enableExposureFilter", enableExposureFilter);
		altCsvEventsFileEnabled = elem == null ? altCsvEventsFileEnabled : elem.getBool("altCsvEventsFileEnabled", altCsvEventsFileEnabled);
		prefetchPresignedURLs = elem == null ? prefetchPresignedURLs : elem.getBool("prefetchPresignedURLs", prefetchPresignedURLs);
		autoAcceptMappings = elem == null ? autoAcceptMappings : elem.getBool("autoAcceptMappings", autoAcceptMappings);
		singleThreadImages = elem == null ? singleThreadImages : elem.getBool("singleThreadImages", singleThreadImages);
		crossHairForMouseOver = elem == null ? crossHairForMouseOver : elem.getBool("crossHairForMouseOver", crossHairForMouseOver);
		showEventNumberFromImageFileName = elem == null ? showEventNumberFromImageFileName : elem.getBool("showEventNumberFromImageFileName", showEventNumberFromImageFileName);
		useIterativeSmoothing = elem == null ? useIterativeSmoothing : elem.getBool("useIterativeSmoothing", useIterativeSmoothing);
		// FileWithEvent statics are loaded here too, so image normalization and rescaling settings
		// are in place once the manager exists.
		FileWithEvent.normalizeOverlayChannelsIndividually = elem == null ? FileWithEvent.normalizeOverlayChannelsIndividually : elem.getBool("normalizeOverlayChannelsIndividually", FileWithEvent.normalizeOverlayChannelsIndividually);
		FileWithEvent.autoRescalePixelsForOverlay = elem == null ? FileWithEvent.autoRescalePixelsForOverlay : elem.getBool("autoRescalePixelsForOverlay", FileWithEvent.autoRescalePixelsForOverlay);
		FileWithEvent.numImageFilesForRescaling = elem == null ? FileWithEvent.numImageFilesForRescaling : elem.getInt("numImageFilesForRescaling", FileWithEvent.numImageFilesForRescaling);
		// The browser background color is only overwritten when a saved element exists.
		if (elem != null)
			ImageBrowser2.bgColor = elem.getString("bgColor", ImageBrowser2.bgColor);

		slideshowRunner = new SlideshowRunner(this);

		// Passes the same element, which may be null, so region mask defaults come from the same
		// preference section.
		RegionMask.setRegionMaskDefaults(elem);

		// Layout options live in a nested GUIState child; only five of the seven keys handled by
		// updateFromElement are restored here.
		elem = elem == null ? null : elem.getChild("GUIState");
		if (elem != null) {
			alignImagesPanelRows = elem.getBool("alignImagesPanelRows", alignImagesPanelRows);
			showMainChannelsView = elem.getBool("showMainChannelsView", showMainChannelsView);
			showEventNums = elem.getBool("showEventNums", showEventNums);
			showWellIds = elem.getBool("showWellIds", showWellIds);
			mainChannelsViewScale = elem.getInt("mainChannelsViewScale", mainChannelsViewScale);
		}
	}


	/**
	 * Returns the shared manager, building it and reading preferences on the first call only.
	 */
	public static ML_GUI_Mgr getInstance(Workspace ws) {
		if (guiMgr == null)
			guiMgr = new ML_GUI_Mgr();
		return guiMgr;
	}


	/**
	 * Restores the seven layout options from elem, keeping the current value for any missing key;
	 * elem must not be null.
	 */
	public static void updateFromElement(SElement elem) {
		// ML_GUI_Mgr prefs
		alignImagesPanelRows = elem.getBool("alignImagesPanelRows", alignImagesPanelRows);
		autoScaleSingleImageViewPanel = elem.getBool("autoScaleSingleImageViewPanel", autoScaleSingleImageViewPanel);
		useCustomMouseOverScale = elem.getBool("useCustomMouseOverScale", useCustomMouseOverScale);
		showMainChannelsView = elem.getBool("showMainChannelsView", showMainChannelsView);
		mainChannelsViewScale = elem.getInt("mainChannelsViewScale", mainChannelsViewScale);
		showEventNums = elem.getBool("showEventNums", showEventNums);
		showWellIds = elem.getBool("showWellIds", showWellIds);
	}


	/**
	 * Writes the same seven keys that updateFromElement reads, so a round trip preserves all of
	 * them.
	 */
	public static void updateToElement(SElement elem) {
		elem.setBool("alignImagesPanelRows", alignImagesPanelRows);
		elem.setBool("autoScaleSingleImageViewPanel", autoScaleSingleImageViewPanel);
		elem.setBool("useCustomMouseOverScale", useCustomMouseOverScale);
		elem.setBool("showMainChannelsView", showMainChannelsView);
		elem.setInt("mainChannelsViewScale", mainChannelsViewScale);
		elem.setBool("showEventNums", showEventNums);
		elem.setBool("showWellIds", showWellIds);
	}


	// -------------------------- internal methods ----------------------------------------------//


	// call to create a display for a new node
	// shows existing if one is open, otherwise create
	public boolean showGUI(BD_CellView_Lens plugin, PopNode node) {
		// Returns true only when a new browser was created; an existing browser for the same node
		// is shown and raised instead.
		boolean newCreated = false;
		boolean alwaysOpenNew = false;
		// Matches by node identity, so a browser is reused only for the very same PopNode object.
		ImageBrowser2 gui = findGUIForNode(node);
		if (alwaysOpenNew || gui == null) {
			gui = new ImageBrowser2(plugin, node);
			addImageViewer(gui);
			// A new browser is registered twice: here for listener counting and with the
			// workspace's ML manager.
			ML_Mgr.getInstance(node.getWorkspace()).addImageViewer(gui);
			newCreated = true;
		} else {
			if (!gui.isVisible())
				gui.setVisible(true);
			gui.toFront();
		}
		// Runs for both new and reused browsers so the layout is refreshed either way.
		gui.adjust();
		return newCreated;
	}


	// when a pref is changed, update other images
	public void updateSettings(ML_Mgr mlMgr, boolean changeSize) {
		// Writes the manager file before refreshing, then updates only browsers whose workspace is
		// the same object as mlMgr.workspace; this is a reference check, unlike the path
		// comparison in isSameWorkpace.
		mlMgr.writeMgrFile();
		ImageBrowser2[] imageGUIs = allGUIs.toArray(new ImageBrowser2[allGUIs.size()]);
		for (ImageBrowser2 gui : imageGUIs) {
			if (gui.getWorkspace() == mlMgr.workspace) {
				gui.imageChannelsViewPanel.updateScale();
				if (changeSize)
					gui.changeSize();
				gui.operationsPanel.adjust();
				gui.repaintImagePanels();
				// Repaints the single image view without reloading its image.
				gui.singleImageViewPanel.repaint(); // refresh but not reload image
			}
		}
	}


	// returns the open browser for the node, or null
	public ImageBrowser2 findGUIForNode(PopNode node) {
		// Returns the first browser whose node is the same object as node, or null when none is
		// open.
		for (ImageBrowser2 gui : allGUIs)
			if (gui.getPopNode() == node)
				return gui;
		return null;
	}


	// one tool per image channels key and workspace
	// uses current FileWithEvent if set (may be null)
	public void showImageFilterTool(ImageBrowser2 b, ML_Mgr m, FileWithEvent fwe) {
		// The two strings are joined with no separator to form the map key.
		String key = b.getPlugin().eventToFileMapping.getImageChannelsKey() + b.getWorkspace().getDoc().getFileRefString();
		ImageFilterTool ift = filterToolsMap.get(key);
		boolean alwaysOpenNew = false;
		if (alwaysOpenNew || ift == null) {
			ift = new ImageFilterTool(m, b.getPlugin());
			filterToolsMap.put(key, ift);
			// Placement relative to the browser happens only when the tool is first created; a
			// reused tool stays where the user left it.
			ift.setLocationRelativeTo(b);
		}
		// update display channels from current
		ImageFilters channels = b.getImageFilters();
		// Each call resets the tool's controller to the browser's current filters: the display
		// channel follows the selected channel, and pixel stats and region mask editing are turned
		// off.
		ift.controller.updateCurrentImageFilters(channels.name);
		ift.controller.selectedChannel = channels.selectedChannel;
		ift.controller.displayChannel = channels.selectedChannel;
		ift.controller.showPixelStats = false;
		ift.controller.editingRegionMask = false;

		ift.updateFileWithEvent(fwe, b.getPlugin());
		ift.updateChooseImageChannelsComboBox();
		ift.updateImageFiltersLabel();
		ift.adjust();
		ift.changeSize();
		// Undo history is cleared only when the tool was hidden, so reopening starts fresh while
		// refreshing a visible tool keeps its undo steps.
		if (!ift.isVisible())
			ift.controller.resetUndoState();
		ift.setVisible(true);
	}


	/**
	 * One ML tool window per ML manager, created and placed near the browser on first use and
	 * simply shown again afterwards.
	 */
	public void showMLTool(ImageBrowser b, ML_Mgr m) {
		ML_Tool mlTool = mlToolsMap.get(m);
		boolean alwaysOpenNew = false;
		if (alwaysOpenNew || mlTool == null) {
			mlTool = new ML_Tool(m);
			mlToolsMap.put(m, mlTool);
			mlTool.setLocationRelativeTo(b);
		}
		mlTool.setVisible(true);
	}


	/**
	 * Returns null when no tool has been shown for this manager yet.
	 */
	public ML_Tool getMLTool(ML_Mgr m) {
		return mlToolsMap.get(m);
	}


	/**
	 * Forwards an ML operation to the tool of the workspace's ML manager; the event is dropped
	 * when that tool has never been opened.
	 */
	public void firePropertyChange(Workspace ws, ML_Operation operation, Object oldValue, Object newValue) {
		ML_Tool mlTool = mlToolsMap.get(ML_Mgr.getInstance(ws));
		if (mlTool != null) {
			mlTool.controller.firePropertyChange(operation, oldValue, newValue);
		}
	}


	/**
	 * Only the image size and mouse-over scale operations have an effect: each mouse imager in the
	 * same workspace, compared by file path, takes the workspace ML manager's filterToolScale.
	 */
	public void firePropertyChange(Workspace ws, ImageFilterToolOperation op, Object oldValue, Object newValue) {
		if (ImageFilterToolOperation.IncreaseImageSize == op || ImageFilterToolOperation.DecreaseImageSize == op
				|| ImageFilterToolOperation.SetMouseOverScale == op) {
			for (MouseImager mouser : allMouseImagers) // fix settings for existing mouse imagers
				if (isSameWorkpace(ws, mouser.imageBrowser.getWorkspace()))
					mouser.scale = ML_Mgr.getInstance(ws).filterToolScale;
			return;
		}
	}


	/**
	 * Synchronized together with removeImageViewer so the per-workspace count and the listener
	 * registration stay in step.
	 */
	public synchronized void addImageViewer(ImageBrowser2 v) {
		allGUIs.add(v);
		Workspace ws = v.getWorkspace();
		Integer ii = wspCounts.get(ws);
		if (ii == null) {
			wspCounts.put(ws, 1);
			// The first browser for a workspace subscribes this manager to that workspace's change
			// events.
			ws.getSupport().addPropertyChangeListener(this);
		} else
			wspCounts.put(ws, ii + 1);
	}


	/**
	 * Closes everything tied to the workspace, comparing workspaces by file path; a null workspace
	 * does nothing.
	 */
	public void workspaceClosing(Workspace ws) {
		if (ws == null)
			return;
		// remove views
		List<ImageBrowser> removeBrowsers = new ArrayList<ImageBrowser>();
		for (ImageBrowser2 gui : allGUIs.toArray(new ImageBrowser2[allGUIs.size()])) // iterate on fixed array
			if (isSameWorkpace(ws, gui.getWorkspace()))
				disposeGUI(gui);
		allGUIs.removeAll(removeBrowsers);

		// remove mouse
		List<MouseImager> removeMouse = new ArrayList<MouseImager>();
		for (MouseImager mouser : allMouseImagers)
			if (isSameWorkpace(ws, mouser.imageBrowser.getWorkspace()))
				removeMouse.add(mouser);
		allMouseImagers.removeAll(removeMouse);

		// remove filter tools
		List<String> removeKeys = new ArrayList<String>();
		// Keys are collected and removed after the loop, because removing from a HashMap while
		// iterating its key set throws ConcurrentModificationException.
		for (String key : filterToolsMap.keySet()) {
			ImageFilterTool ift = filterToolsMap.get(key);
			if (isSameWorkpace(ws, ift.controller.getWorkspace())) {
				ift.dispose();
				ift.setVisible(false);
				removeKeys.add(key);
			}
		}
		filterToolsMap.keySet().removeAll(removeKeys);

		// remove ML tool
		ML_Tool mlTool = mlToolsMap.get(ML_Mgr.getInstance(ws));
		if (mlTool != null) {
			mlTool.dispose();
			mlTool.setVisible(false);
		}
	}


	// called when a viewer is closed by user
	public synchronized void removeImageViewer(ImageBrowser v) {
		// A viewer that was never counted (null entry) is treated like the last one, so the
		// listener is removed anyway.
		allGUIs.remove(v);
		Workspace ws = v.getWorkspace();
		Integer ii = wspCounts.get(ws);
		// When the count reaches zero, the workspace is forgotten and this manager stops listening
		// to it.
		if (ii == null || ii == 1) {
			wspCounts.remove(ws);
			ws.getSupport().removePropertyChangeListener(this);
		} else
			wspCounts.put(ws, ii - 1);
	}


	public void addMouseImager(MouseImager mi) {
		allMouseImagers.add(mi);
	}


	public void removeMouseImager(MouseImager mi) {
		allMouseImagers.remove(mi);
	}


	/**
	 * Closes every browser, filter tool and ML tool and empties all three collections.
	 */
	public void closeAllGUIs() {
		Set<ML_Mgr> mlMgrs = new HashSet<ML_Mgr>();
		// Iterates a copy because saving and closing a browser can change allGUIs.
		for (ImageBrowser gui : allGUIs.toArray(new ImageBrowser[allGUIs.size()])) {
			gui.saveGUIStateAndClose(false);
			ML_Mgr mlMgr = gui.getMLMgr();
			// Managers are gathered in a set so each file is written once, even when several
			// browsers share one manager, and only if it still has image sets.
			if (mlMgr.hasImageSets())
				mlMgrs.add(mlMgr);
		}
		// write out all managers just once after they have all entries removed
		for (ML_Mgr mlMgr : mlMgrs)
			mlMgr.writeMgrFile();
		// Clears the list whether or not closing the browsers already removed them.
		allGUIs.clear();

		for (ImageFilterTool ift : filterToolsMap.values()) {
			ift.dispose();
			ift.setVisible(false);
		}
		filterToolsMap.clear();

		for (ML_Tool mlTool : mlToolsMap.values()) {
			mlTool.dispose();
			mlTool.setVisible(false);
		}
		mlToolsMap.clear();
	}


	// ------------------------------------------------------------------------------------- //


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		// Node updates and sample transformation changes share the refresh path.
		boolean updateGUIs = WSPropertyChange.APPNODE_UPDATED.toString().equals(propName) ||
				WSPropertyChange.SAMPLE_TRANSFORMATION_CHANGED.toString().equals(propName);
		if (updateGUIs) {
			// A source other than a Sample is resolved to a population node; an ExternalPopNode
			// maps to its parent population.
			if (evt.getSource() != null && !(evt.getSource() instanceof Sample)) {
				// update one node
				PopNode node = null;
				if (evt.getSource() instanceof PopNode)
					node = (PopNode) evt.getSource();
				else if (evt.getSource() instanceof ExternalPopNode)
					node = ((ExternalPopNode) evt.getSource()).getParentPop();
				for (ImageBrowser gui : allGUIs.toArray(new ImageBrowser[allGUIs.size()])) {
					if (gui.getPopNode() == node)
						gui.controller.propertyChange.firePropertyChange(evt);
				}
				for (MouseImager mouser : allMouseImagers) {
					// Drops the imager's cached 2D histogram for the changed node.
					if (mouser.getPopNode() == node)
						mouser.image2DHistogram = null;
				}
				return;
			} else if (WSPropertyChange.SAMPLE_TRANSFORMATION_CHANGED.toString().equals(propName) && evt.getSource() != null && evt.getSource() instanceof Sample) {
				Sample sample = (Sample) evt.getSource();
				// Iterating allGUIs directly is fine here because nothing is removed inside the
				// loop.
				for (ImageBrowser gui : allGUIs) {
					if (gui.getPopNode().getSample() == sample) {
						gui.updateTitle();
						gui.getPlugin().resetEvents(); // clear cached data
					}
				}
				for (MouseImager mouser : allMouseImagers) {
					if (mouser.getPopNode().getSample() == sample)
						mouser.image2DHistogram = null;
				}
				return;
			}

		} else if (WSPropertyChange.APPNODE_CHILD_REMOVED.toString().equals(propName)) {
			// The event source is the removed node; its browser and mouse imagers are closed.
			if (evt.getSource() != null && evt.getSource() instanceof PopNode) {
				// close window for deleted node
				PopNode node = (PopNode) evt.getSource();
				for (ImageBrowser2 gui : allGUIs) {
					if (gui.getPopNode() == node) {
						// The break right after deregistering is what keeps this for-each over
						// allGUIs from hitting a ConcurrentModificationException, and it means
						// only the first browser for the node is closed.
						removeImageViewer(gui); // deregister
						disposeGUI(gui);
						break;
					}
				}
				// Iterates a copy because matching imagers are removed inside the loop.
				for (MouseImager mouser : allMouseImagers.toArray(new MouseImager[allMouseImagers.size()])) {
					if (mouser.getPopNode() == node) {
						allMouseImagers.remove(mouser);
						mouser.detachFromGraphWindow();
					}
				}
				// The ML tool also receives the event so it can react to the removed node.
				ML_Mgr mlMgr = ML_Mgr.getInstance(node.getWorkspace());
				ML_Tool mlTool = mlToolsMap.get(mlMgr);
				if (mlTool != null)
					mlTool.propertyChange(evt);
				return;
			}

		} else if (WSPropertyChange.DOCUMENT_UPDATED.toString().equals(propName)) {
			// The old value is the replaced workspace; when it is null, every open browser is
			// closed.
			Workspace ws = (Workspace) evt.getOldValue();
			// close all frames using this workspace
			for (ImageBrowser2 gui : allGUIs.toArray(new ImageBrowser2[allGUIs.size()])) {
				if (ws == null || isSameWorkpace(ws, gui.getWorkspace())) {
					removeImageViewer(gui);
					disposeGUI(gui);
				}
			}
			// Removes any leftover count for the workspace after its browsers have been
			// deregistered.
			wspCounts.remove(ws);

			for (MouseImager mouser : allMouseImagers.toArray(new MouseImager[allMouseImagers.size()])) {
				// With a null workspace no imager matches, since isSameWorkpace returns false on
				// null.
				if (isSameWorkpace(ws, mouser.getWorkspace()))
					allMouseImagers.remove(mouser);
			}
			return;

		} else if (WSPropertyChange.SAMPLE_REMOVED_FROM_WORKSPACE.toString().equals(propName) && evt.getOldValue() != null && evt.getOldValue() instanceof Sample) {
			// close all frames using this sample
			Sample sample = (Sample) evt.getOldValue();
			for (ImageBrowser2 gui : allGUIs.toArray(new ImageBrowser2[allGUIs.size()])) {
				if (gui.getPopNode().getSample() == sample) {
					removeImageViewer(gui);
					disposeGUI(gui);
				}
			}
			for (MouseImager mouser : allMouseImagers.toArray(new MouseImager[allMouseImagers.size()])) {
				if (mouser.getPopNode().getSample() == sample)
					allMouseImagers.remove(mouser);
			}
			return;
		}
	}


	/**
	 * Disposes the browser's index sort window first, then the browser itself; callers handle
	 * removal from allGUIs and the counts.
	 */
	private void disposeGUI(ImageBrowser2 browser) {
		// dispose
		if (browser.indexSortBrowser != null) {
			browser.indexSortBrowser.dispose();
			browser.indexSortBrowser.setVisible(false);
		}
		browser.dispose();
		browser.setVisible(false);
	}


	/**
	 * Compares workspaces by the absolute path of their local files, so two Workspace objects for
	 * the same file count as the same; null on either side gives false.
	 */
	private boolean isSameWorkpace(Workspace ws1, Workspace ws2) {
		if (ws1 == null || ws2 == null)
			return false;
		String ws1Path = ws1.getDoc().getLocalFileRef().getAbsolutePath();
		String ws2Path = ws2.getDoc().getLocalFileRef().getAbsolutePath();
		return ws1Path.equals(ws2Path);
	}


	/**
	 * Each imager on the node gets the result of its own makeCopy call instead of the shared fwe;
	 * a null fwe does nothing.
	 */
	public void showEventImageInGraphWindow(FileWithEvent fwe, PopNode node) {
		if (fwe == null)
			return;
		for (MouseImager mouser : allMouseImagers) {
			if (mouser.getPopNode() == node) {
				FileWithEvent fweCopy = fwe.makeCopy();
				mouser.showEvent(fweCopy);
			}
		}
	}


	/**
	 * Returns a new list, empty when no imager shows this node.
	 */
	public List<MouseImager> getMouseImagers(PopNode node) {
		List<MouseImager> result = new ArrayList<MouseImager>();
		for (MouseImager mouser : allMouseImagers) {
			if (mouser.getPopNode() == node)
				result.add(mouser);
		}
		return result;
	}


	// ------------------------------------------------------------------------ //


	public static void setAlignments(JComponent... components) {
		for (JComponent c : components) {
			if (c != null) {
				c.setAlignmentY(Component.TOP_ALIGNMENT);
				c.setAlignmentX(Component.LEFT_ALIGNMENT);
			}
		}
	}


	/**
	 * A timestamp of 0 means unknown; otherwise the pattern gives abbreviated month, day, year and
	 * 12-hour time with AM/PM.
	 */
	public static String getTimestampString(long timestamp) {
		if (timestamp == 0)
			return "Unknown";
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
		try {
			return dateFormat.format(timestamp);
		} catch (Exception e) {
			return "Unknown";
		}
	}


	/**
	 * Splits the millisecond difference into hours, minutes and seconds, leaving out zero hours or
	 * minutes: 3,725,000 ms gives 3725 s, 62 min and 5 s, then 1 hr and 2 min, so "1 hrs, 2 mins,
	 * 5 secs"; 45,000 ms gives "45 secs". Sub-second remainders are truncated and a zero begin or
	 * end gives "".
	 */
	public static String getDurationString(long begin, long end) {
		if (end == 0)
			return "";
		if (begin == 0 || end == 0)
			return "";

		long secs = (end - begin) / 1000;
		long mins = secs / 60;
		secs = secs - (mins * 60);
		long hrs = mins / 60;
		mins = mins - (hrs * 60);
		String hrsStr = hrs == 0 ? "" : hrs + " hrs, ";
		String minsStr = mins == 0 ? "" : mins + " mins, ";
		String secsStr = secs + " secs";
		return hrsStr + minsStr + secsStr;
	}


	/**
	 * Shows the layout editor unless the application is headless, creates a template with this
	 * name if none exists (iteration off, page breaks hidden), selects it, and returns its editor.
	 */
	public LayoutEditor getNewOrExistingLayout(Workspace ws, String layoutName) {
		LEditor layoutEditor = ws.getLayoutEditor();
		if (!FJApplication.getInstance().isHeadless()) {
			if (!layoutEditor.getExplorerFrame().isShowing())
				layoutEditor.show();
		}
		int index = layoutEditor.findTemplateIndex(layoutName);
		LayoutEditor ed = layoutEditor.getEditor(); // current open tab, not selected tab
		if (index < 0) {
			layoutEditor.doNewTemplate();
			layoutEditor.getCurLayout().getIteration().turnIterationOff();
			ed.getPageBreakLayer().setVisible(false);
			layoutEditor.getCurLayout().setName(layoutName);
			layoutEditor.changeDisplayedTemplate();
			layoutEditor.selectTemplate(layoutName);
		} else
			layoutEditor.selectTemplate(index);
		layoutEditor.setCurrentTemplateByName(layoutName);
		// Read again after switching templates so the returned editor is the one showing
		// layoutName.
		ed = layoutEditor.getEditor(); // get the current open tab
		return ed;
	}


	/**
	 * Appends below whatever the layout already holds: the model figures go at the left and the
	 * prediction figures 30 pixels to the right of them. For example, a content height of 200 puts
	 * the groups at y = 220.
	 */
	public void reportPredictionRun(ML_PredictionRun predRun) {
		String layoutName = "Prediction for " + predRun.pathString + " with " + predRun.modelRun.getName();

		// create result document
		ML_GUI_Mgr guiMgr = getInstance(predRun.node.getWorkspace());
		LayoutEditor ed = guiMgr.getNewOrExistingLayout(predRun.node.getWorkspace(), layoutName);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
		predRun.node.getWorkspace().getLayoutEditor().getFrame().toFront();
		FigList figList = ed.getFigLayerContents();
		Rectangle bounds = figList.calcBounds();
		final int XOFF = 10;
		final int YOFF = 10;
		Point location = new Point(XOFF, bounds.height + YOFF);
		FigGroup modelGroup = predRun.modelRun.buildFigsForLayout(ed);
		modelGroup.setLocation(XOFF, location.y + YOFF);
		figList.add(modelGroup);
		FigGroup predictionGroup = predRun.buildFigsForLayout(ed);
		predictionGroup.setLocation(XOFF + modelGroup.getWidth() + 30, location.y + YOFF);
		figList.add(predictionGroup);
		ed.getFigLayer().addFigID(predictionGroup);
		location = new Point(location.x, bounds.height + YOFF);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
	}


	/**
	 * Runs the explanation only when its plot files are missing and then looks again; returns ""
	 * when there are still none, otherwise the layout name.
	 */
	public String reportExplanationRun(FileWithEvent fwe, ExplanationModelRunConfig config, ImageBrowserController ctlr) {
		// see if explanation results exist. if not, create it
		List<File> plotFiles = config.getPlotFiles(fwe);
		@SuppressWarnings("unused")
		List<Integer> spoofChannelNumbers = new ArrayList<>();
		if (plotFiles.isEmpty()) {
			ML_Mgr.getInstance(ctlr.getWorkspace()).doExplanation(config);
			plotFiles = config.getPlotFiles(fwe); // now exists
		}
		if (plotFiles.isEmpty())
			return ""; // something went wrong

		Workspace ws = ctlr.getWorkspace();
		String layoutName = "Explanation for " + fwe.getFileName();
		LayoutEditor ed = getInstance(ws).getNewOrExistingLayout(ws, layoutName);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();

		if (!FJApplication.getInstance().isHeadless())
			ws.getLayoutEditor().getFrame().toFront();

		FigList figList = ed.getFigLayerContents();

		// clean up possible previous run
		figList.clear();

		Rectangle bounds = figList.calcBounds();
		final int XOFF = 10;
		final int YOFF = 10;
		Point location = new Point(XOFF, bounds.height + YOFF);

		// The group is placed 10 pixels below the computed start point and registered with the fig
		// layer.
		FigGroup modelGroup = config.buildFigsForLayout(ed, fwe, layoutName);
		modelGroup.setLocation(XOFF, location.y + YOFF);
		figList.add(modelGroup);
		ed.getFigLayer().addFigID(modelGroup);

		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();

		ws.getLayoutEditor().getFrame().toFront();
		return layoutName;
	}


	/**
	 * Builds or reuses a layout named after the run, replaces its contents with the run's figures
	 * and returns the layout name.
	 */
	public String reportTrainingRun(ML_TrainingRun trainingRun, Workspace ws) {
		String layoutName = "Training Model " + trainingRun.getName();

		LayoutEditor ed = getInstance(ws).getNewOrExistingLayout(ws, layoutName);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
		if (!FJApplication.getInstance().isHeadless())
			ws.getLayoutEditor().getFrame().toFront();

		FigList figList = ed.getFigLayerContents();
		// clean up possible previous run
		figList.clear();

		Rectangle bounds = figList.calcBounds();
		final int XOFF = 10;
		final int YOFF = 10;
		Point location = new Point(XOFF, bounds.height + YOFF);

		FigGroup modelGroup = trainingRun.buildFigsForLayout(ed);
		modelGroup.setLocation(XOFF, location.y + YOFF);
		figList.add(modelGroup);
		ed.getFigLayer().addFigID(modelGroup);

		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
		return layoutName;
	}


	// shows all results for one report document
	public String reportAllTrainingRuns(List<ML_TrainingRun> trainingRuns, Map<String, String> modelNames, Workspace ws) {
		String layoutName = "Neural Net Training Models";

		LayoutEditor ed = getInstance(ws).getNewOrExistingLayout(ws, layoutName);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
		if (!FJApplication.getInstance().isHeadless())
			ws.getLayoutEditor().getFrame().toFront();

		FigList figList = ed.getFigLayerContents();

		Rectangle bounds = figList.calcBounds();
		final int XOFF = 10;
		final int YOFF = 10;
		Point location = new Point(XOFF, bounds.height + YOFF);
		String htmlPrefix = "<html><div style=\"font-size:12px;font-family: san-serif\">";
		String htmlSuffix = "</div></html>";

		// add all training runs to a table that has nn name on each row. get those names from modelnames
		StringWriter sWriter = new StringWriter();
		sWriter.append(htmlPrefix);
		sWriter.append("<table>");
		// header
		sWriter.append("<tr><td><u>Name</u></td><td><u>Convolutional NN</u></td>");
		sWriter.append("<td><u>Training Accuracy</u></td><td><u>Validation Accuracy</u></td><td><u>Training Loss</u></td><td><u>Validation Loss</u></td></tr>");
		for (ML_TrainingRun trainingRun : trainingRuns) {
			sWriter.append("<tr><td>").append(trainingRun.getName()).append("</td>");
			// Looks up the network name by the run's model script path; a missing entry is
			// appended as the text "null".
			String nnName = modelNames.get(trainingRun.getModelScriptFilePath());
			sWriter.append("<td>").append(nnName).append("</td>");
			// The stats array must have at least four entries, read in header order: training
			// accuracy, validation accuracy, training loss, validation loss.
			double[] stats = trainingRun.getAccuracyStats();
			sWriter.append("<td>").append(decFormat.format(stats[0])).append("</td>");
			sWriter.append("<td>").append(decFormat.format(stats[1])).append("</td>");
			sWriter.append("<td>").append(decFormat.format(stats[2])).append("</td>");
			sWriter.append("<td>").append(decFormat.format(stats[3])).append("</td>");
		}
		sWriter.append("</table>");
		sWriter.append(htmlSuffix);

		Font font = FontUtil.SansSerif14;

		// make a statstext fig from all the various metrics
		FigStyledText statsText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, sWriter.toString());
		statsText.setFont(font);
		statsText.setAutoFitToText(true);
		statsText.setLineWeight(LineWeight.NORMAL);

		// add to layout
		figList.add(statsText);

		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();

		return layoutName;
	}


	/**
	 * Up to four decimals with trailing zeros dropped: 0.123456 becomes "0.1235" and 0.5 becomes
	 * "0.5".
	 */
	private static DecimalFormat decFormat = new DecimalFormat("#.####");


	/**
	 * Adds sample and population headings and a precision and recall table as one group below the
	 * current content, 60 pixels down, then optionally writes a PDF of the layout and a CSV into a
	 * reports folder.
	 */
	public void reportPredictionStats(Sample sample, String popPath, Map<String, Pair<Double, Double>> statsMap, Workspace ws, boolean writeCSVFile,
			boolean outputPDF) {
		String layoutName = "Prediction Statistics";

		LayoutEditor ed = getInstance(ws).getNewOrExistingLayout(ws, layoutName);
		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();
		if (!FJApplication.getInstance().isHeadless())
			ws.getLayoutEditor().getFrame().toFront();

		FigList figList = new FigList(new Fig[0]);
		Rectangle bounds = ed.getFigLayerContents().calcBounds();
		final int XOFF = 10;
		final int YOFF = 60;
		Point location = new Point(XOFF, bounds.height + YOFF);

		Font font = FontUtil.SansSerif14;
		String sampleName = sample == null ? "" : "Sample: " + sample.getShortFilename();
		FigStyledText statsHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, sampleName);
		statsHeader.setFont(font);
		statsHeader.setAutoFitToText(true);
		figList.add(statsHeader);
		// Each heading moves the next item down by its own height plus 10 pixels.
		location.move(location.x, location.y + statsHeader.getHeight() + 10);

		String path = "Population: " + popPath;
		statsHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, path);
		statsHeader.setFont(font);
		statsHeader.setAutoFitToText(true);
		figList.add(statsHeader);
		location.move(location.x, location.y + statsHeader.getHeight() + 10);

		String htmlPrefix = "<html><div style=\"font-size:12px;font-family: san-serif\">";
		String htmlSuffix = "</div></html>";

		// table with precision and recall for each population
		StringWriter sWriter = new StringWriter();
		sWriter.append(htmlPrefix);
		sWriter.append("<table>");
		// header
		sWriter.append("<tr><td><u>Population</u></td><td><u>Precision</u></td><td><u>Recall</u></td></tr>");
		// Each map entry becomes one row: the key is the population, and the pair holds precision
		// then recall.
		for (Map.Entry<String, Pair<Double, Double>> entry : statsMap.entrySet()) {
			sWriter.append("<tr><td>").append(entry.getKey()).append("</td>");
			Pair<Double, Double> stats = entry.getValue();
			sWriter.append("<td>").append(decFormat.format(stats.getKey())).append("</td>");
			sWriter.append("<td>").append(decFormat.format(stats.getValue())).append("</td></tr>");
		}
		sWriter.append("</table>");
		sWriter.append(htmlSuffix);

		// make a statstext fig from all the various metrics
		FigStyledText statsText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, sWriter.toString());
		statsText.setFont(font);
		statsText.setAutoFitToText(true);
		statsText.setLineWeight(LineWeight.NORMAL);

		// add to layout
		figList.add(statsText);
		FigGroup group = new FigGroup(ed, figList, false, true, 0);
		ed.getFigLayer().addFigID(group);
		ed.getFigLayerContents().add(group);

		ed.getBackgroundEvaluator().refresh();
		ed.updateDrawingSize();

		// Reports go to a "reports" folder beside the workspace file. Without a sample, the given
		// workspace is used.
		File wsFolder = (sample == null ? ws : sample.getWorkspace()).getDoc().getLocalFileRef().getParentFile();
		File dest = new File(wsFolder, "reports");
		// The output file and a "toPDF" destination are set on the current layout's batch settings
		// before batching, so the export goes to reports/<layoutName>.pdf.
		if (outputPDF) {
			Layout layout = ws.getLayoutEditor().getCurLayout();
			dest.mkdirs();
			File outFile = new File(dest, layoutName + ".pdf");
			layout.setOutputFile(outFile);
			BatchSettings settings = layout.getBatchSettings();
			SElement elem = settings.getElement();
			elem.setString("destination", "toPDF");
			settings.setElement(elem);
			ws.getLayoutEditor().getLayoutController().batchAndOutput(layoutName);
		}
		if (writeCSVFile) {
			// The folder is created only when something is actually written into it.
			dest.mkdirs();
			PluginUtility.writeCSVPredictionStats(popPath, sample, statsMap, dest);
		}
	}


	/**
	 * Loads the image through UrlUtil when the lowercased path looks like an image, otherwise or
	 * on failure through ImageIO as a local file; returns null when neither works, including for
	 * URLs that do not convert to a File.
	 */
	public static FigImage makeFigImage(Point location, URL url, Editor ed) {
		String imagepath = url.getPath();
		imagepath = imagepath.toLowerCase();
		Image img = null;
		if (UrlUtil.looksLikeImage(imagepath)) {
			// load using UrlUtil
			img = UrlUtil.getImage(url, ed.getAwtComponentDeep());
		}
		if (img == null) {
			// need to use ImageIO
			try {
				img = ImageIO.read(new File(url.toURI()));
			} catch (Exception e) {
				return null;
			}
		}
		if (img == null)
			return null; // no reader for this file

		// The figure takes the image's natural width and height at the given location.
		Rectangle r = new Rectangle(location.x, location.y, img.getWidth(null), img.getHeight(null));
		return new FigImage(r, url, img, ed);
	}


	// ------------------------------------------------------------------ //
	// -------------------------------- ui constructor utils ---------------------------------//
	// ------------------------------------------------------------------ //


	public static JButton makeButton(Icon icon, String tip) {
		JButton button = new JButton(icon);
		button.setOpaque(false);
		button.setBorder(null);
		SwingUtil.setSizes(smallButtonDim, button);
		button.setToolTipText(tip);
		setAlignments(button);
		return button;
	}


	/**
	 * The icon is set after the action because setAction copies properties from the action,
	 * including its icon, which would otherwise override the one given.
	 */
	public static JButton makeButton(Action action, Icon icon, String tip) {
		JButton button = new JButton();
		button.setAction(action);
		button.setIcon(icon);
		button.setOpaque(false);
		button.setBorder(null);
		button.setToolTipText(tip);
		setAlignments(button);
		return button;
	}


	/**
	 * Text button in textFont that keeps its border and default size.
	 */
	public static JButton makeButton(String text, String tip) {
		JButton button = new JButton(text);
		button.setOpaque(false);
		button.setToolTipText(tip);
		button.setFont(ML_GUI_Mgr.textFont);
		setAlignments(button);
		return button;
	}


	public static FJCheckBox makeCheckbox(String text, boolean b, String tip) {
		FJCheckBox checkbox = new FJCheckBox(text, b);
		checkbox.setOpaque(false);
		checkbox.setToolTipText(tip);
		checkbox.setFont(ML_GUI_Mgr.textFont);
		setAlignments(checkbox);
		checkbox.setFocusable(false); // otherwise enter will reset
		return checkbox;
	}


	// tip is only set when not null or empty
	public static JRadioButton makeRadioButton(String txt, String tip, boolean enabled, boolean selected) {
		// Unlike the other helpers, the radio button is not passed through setAlignments.
		JRadioButton radioButton = new JRadioButton(txt);
		radioButton.setFocusable(false);
		if (tip != null && !tip.isEmpty())
			radioButton.setToolTipText(tip);
		radioButton.setOpaque(false);
		radioButton.setFont(ML_GUI_Mgr.textFont);
		radioButton.setEnabled(enabled);
		radioButton.setSelected(selected);
		return radioButton;
	}


	/**
	 * Transparent label in textFont with top-left alignment.
	 */
	public static JLabel makeLabel(String text, String tip) {
		JLabel label = new JLabel(text);
		label.setOpaque(false);
		label.setToolTipText(tip);
		label.setFont(ML_GUI_Mgr.textFont);
		setAlignments(label);
		return label;
	}


	/**
	 * Opens url in the desktop browser when it is non-empty and that succeeds; otherwise opens the
	 * local help file or tells the user why it could not. A null helpFile returns at once even
	 * when a url is given, and url must not be null.
	 */
	public static void showWebFile(File helpFile, String url) {
		if (helpFile == null)
			return;
		if (!url.isEmpty()) {
			// try web url
			try {
				URI uri = new URI(url);
				Desktop.getDesktop().browse(uri);
				return;
			} catch (Exception e1) {
				// try local file
			}
		}
		if (helpFile.exists()) {
			try {
				Desktop.getDesktop().open(helpFile);
			} catch (IOException e1) {
				SDialogs.notify("Could not open\n" + helpFile.getAbsolutePath() + "\nTry to open it manually.");
			}
		} else {
			SDialogs.notify("File does not exist\n" + helpFile.getAbsolutePath());
		}
	}


	// forward an event to every open browser
	public void forwardPropertyChange(PropertyChangeEvent evt) {
		// Iterates a copy so a handler that closes a browser does not disturb the loop.
		for (ImageBrowser gui : allGUIs.toArray(new ImageBrowser[allGUIs.size()]))
			gui.controller.propertyChange.firePropertyChange(evt);
	}


	public static Image getIconImage(String toolName) {
		// Returns the application icon as an image.
		return IconUtil.iconToImage(ApplicationInfo.getApplication().getAppIcon());
	}


	/**
	 * Lazily filled by getDefaultColorsOriginal from the hex strings.
	 */
	public static Color[] defaultColorsOriginal;
	/**
	 * Lazily filled by getDefaultColors with a fixed palette.
	 */
	public static Color[] defaultColors;


	/**
	 * Parses each hex string in defaultChannelColorsOriginal once and returns the same cached
	 * array on later calls.
	 */
	public static Color[] getDefaultColorsOriginal() {
		if (defaultColorsOriginal == null) {
			defaultColorsOriginal = new Color[defaultChannelColorsOriginal.length];
			for (int i = 0; i < defaultChannelColorsOriginal.length; i++)
				defaultColorsOriginal[i] = ColorUtil.colorFromString(defaultChannelColorsOriginal[i]);
		}
		return defaultColorsOriginal;
	}


	/**
	 * Builds a fixed eight-color palette on first use, separate from defaultChannelColorsOriginal,
	 * and returns the cached array afterwards.
	 */
	public static Color[] getDefaultColors() {
		if (defaultColors == null) {
			Color[] colors = {
					Color.lightGray,
					Color.red,
					ColorUtil.colorFromString("#00ff00"),
					Color.blue,
					Color.magenta,
					ColorUtil.colorFromString("#006400"),
					ColorUtil.colorFromString("#191970"),
					ColorUtil.colorFromString("#800000")
			};
			defaultColors = colors;
		}
		return defaultColors;
	}


	/**
	 * Writes six layout options into the element taken from guiState and returns that same
	 * element.
	 */
	public static SElement createPrefsElement(PluginGUIState guiState) {
		SElement guiPref = guiState.getElement();

		// ML_GUI_Mgr
		guiPref.setBool("alignImagesPanelRows", alignImagesPanelRows);
		guiPref.setBool("autoScaleSingleImageViewPanel", autoScaleSingleImageViewPanel);
		guiPref.setBool("showMainChannelsView", ML_GUI_Mgr.showMainChannelsView);
		guiPref.setBool("showEventNums", ML_GUI_Mgr.showEventNums);
		guiPref.setBool("showWellIds", showWellIds);
		guiPref.setInt("mainChannelsViewScale", ML_GUI_Mgr.mainChannelsViewScale);

		return guiPref;
	}

}
