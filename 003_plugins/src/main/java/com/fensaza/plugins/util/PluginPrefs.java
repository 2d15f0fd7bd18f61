/*
 * Reads and writes the plugin's boolean settings kept under the CellViewLens element of the
 * FensaZa preferences. setPrivatePrefs builds check boxes from the stored values and shows them in
 * a modal OK/Cancel dialog. Only on OK does it copy each choice into the static flags on
 * ML_GUI_Mgr, BD_CellView_Lens and FileWithEvent that the rest of the plugin reads, then into the
 * element, and save. updatePref writes one stored flag without touching any of those static
 * fields.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.actions.ImageBrowserActionName;
import com.fensaza.plugins.model.FileWithEvent;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.xml.SElement;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

// Extra Settings from Preferences, accessible to the GUI
// "Settings" are stored in preserved preferences under the CellViewLens element
public class PluginPrefs {

	// Utility to set preserved FensaZa Preferences
	public static boolean setPrivatePrefs(ImageBrowser2 browser2) {
		FJPrefs fpref = FJPrefs.getPrefs();
		
		// Each check box starts from the value stored under CellViewLens, not from the in-memory
		// static flag, so the dialog reflects the saved state.
		boolean showSetings = fpref.getChildBool("CellViewLens", "showExtraSettings");
		FJCheckBox exSet = new FJCheckBox("Extra Experimental Features");
		exSet.setSelected(showSetings);
		exSet.setToolTipText("Show menu items for extras (bisector gate)");

		// Other extra settings that might be wanted
		boolean isDebug = fpref.getChildBool("CellViewLens", "debug");
		FJCheckBox fcDebug = new FJCheckBox("Show Debug Output to Console");
		fcDebug.setSelected(isDebug);
		fcDebug.setToolTipText("Show debug info to the console");

		boolean singleThreadImages = fpref.getChildBool("CellViewLens", "singleThreadImages");
		FJCheckBox fcSingleThreadImages = new FJCheckBox("Single Thread Images Creation");
		fcSingleThreadImages.setSelected(singleThreadImages);
		fcSingleThreadImages.setToolTipText("Update the image wall and other image operations in the GUI thread (not recommended)");

		boolean useCentroidsForConnections = fpref.getChildBool("CellViewLens", "useCentroidsForConnections");
		FJCheckBox fcUseCentroidsForConnections = new FJCheckBox("Use Centroids for Region Connections");
		fcUseCentroidsForConnections.setSelected(useCentroidsForConnections);
		fcUseCentroidsForConnections.setToolTipText("Calculate the distance between regions using the centroid rather than edges");

		boolean showEventNumberFromImageFileName = fpref.getChildBool("CellViewLens",
				"showEventNumberFromImageFileName");
		// Label and tooltip come from ImageBrowserActionName so this box reads the same as the
		// browser's menu item for that action.
		FJCheckBox showEventNumberFromImageFileNameMenuItem = new FJCheckBox(
				ImageBrowserActionName.ShowEventNumberFromImageFileName.getMenuName());
		showEventNumberFromImageFileNameMenuItem.setSelected(showEventNumberFromImageFileName);
		showEventNumberFromImageFileNameMenuItem
				.setToolTipText(ImageBrowserActionName.ShowEventNumberFromImageFileName.getTooltip());

		boolean showEventNumberOutline = fpref.getChildBool("CellViewLens", "showEventNumberOutline");
		FJCheckBox showEventNumberOutlineMenuItem = new FJCheckBox(
				ImageBrowserActionName.ShowEventNumberOutline.getMenuName());
		showEventNumberOutlineMenuItem.setSelected(showEventNumberOutline);
		showEventNumberOutlineMenuItem.setToolTipText(ImageBrowserActionName.ShowEventNumberOutline.getTooltip());

		boolean useIterativeSmoothing = fpref.getChildBool("CellViewLens", "useIterativeSmoothing");
		FJCheckBox fcUseIterativeSmoothing = new FJCheckBox("Use Iterative Smoothing");
		fcUseIterativeSmoothing.setSelected(useIterativeSmoothing);
		fcUseIterativeSmoothing.setToolTipText("A more aggressive smoothing by calling the function repeatedly");
		
		boolean normalizeOverlayChannelsIndividually = fpref.getChildBool("CellViewLens", "normalizeOverlayChannelsIndividually");
		FJCheckBox fcNormalizeOverlayChannelsIndividually = new FJCheckBox("Normalize Overlay Channels Individually");
		fcNormalizeOverlayChannelsIndividually.setSelected(normalizeOverlayChannelsIndividually);
		fcNormalizeOverlayChannelsIndividually.setToolTipText("When creating the overlay image, do not normalize across all channels");
		
		JLabel labFeatures = new JLabel("Features");
		labFeatures.setFont(ML_GUI_Mgr.textFont);
		
		JLabel labDiagnostics = new JLabel("Diagnostics");
		labDiagnostics.setFont(ML_GUI_Mgr.textFont);
		
		// JOptionPane stacks array elements vertically, so this order is the on-screen order and
		// each label acts as a heading over the boxes after it.
		Object[] gui = { labFeatures, 
					fcNormalizeOverlayChannelsIndividually, fcUseCentroidsForConnections,
					showEventNumberFromImageFileNameMenuItem, showEventNumberOutlineMenuItem, 
					fcUseIterativeSmoothing, 
					exSet,
					labDiagnostics,
					fcDebug,
				};
		int response = JOptionPane.showConfirmDialog(browser2, gui, "Extra Preferences",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
		// Cancel, or closing the dialog, returns false and leaves both the static flags and the
		// stored prefs unchanged.
		boolean ok = response == JOptionPane.OK_OPTION;
		if (ok) {
			// The element may not exist on first use; creating and attaching it gives the setBool
			// calls below somewhere to write.
			SElement elem = fpref.getChild("CellViewLens");
			if (elem == null) {
				elem = new SElement("CellViewLens");
				fpref.addContent(elem);
			}
			// Each pair sets the live static flag first, so running code sees the change at once,
			// then stores it under a key that must match the getChildBool key above or the setting
			// will not come back on the next dialog.
			ML_GUI_Mgr.showExtraSettings = exSet.isSelected();
			elem.setBool("showExtraSettings", ML_GUI_Mgr.showExtraSettings);
			BD_CellView_Lens.debug = fcDebug.isSelected();
			elem.setBool("debug", BD_CellView_Lens.debug);
			ML_GUI_Mgr.singleThreadImages = fcSingleThreadImages.isSelected();
			elem.setBool("singleThreadImages", ML_GUI_Mgr.singleThreadImages);
			// The stored key is useCentroidsForConnections even though the field name differs; the
			// key is what the read above depends on.
			ML_GUI_Mgr.useCentroidsForRegionConnections = fcUseCentroidsForConnections.isSelected();
			elem.setBool("useCentroidsForConnections", ML_GUI_Mgr.useCentroidsForRegionConnections);
			ML_GUI_Mgr.showEventNumberFromImageFileName = showEventNumberFromImageFileNameMenuItem.isSelected();
			elem.setBool("showEventNumberFromImageFileName", ML_GUI_Mgr.showEventNumberFromImageFileName);
			ML_GUI_Mgr.showEventNumberOutline = showEventNumberOutlineMenuItem.isSelected();
			elem.setBool("showEventNumberOutline", ML_GUI_Mgr.showEventNumberOutline);
			
			ML_GUI_Mgr.useIterativeSmoothing = fcUseIterativeSmoothing.isSelected();
			elem.setBool("useIterativeSmoothing", ML_GUI_Mgr.useIterativeSmoothing);
			
			FileWithEvent.normalizeOverlayChannelsIndividually = fcNormalizeOverlayChannelsIndividually.isSelected();
			elem.setBool("normalizeOverlayChannelsIndividually", FileWithEvent.normalizeOverlayChannelsIndividually);
			
			// One save after all flags are set, so the stored preferences hold the whole dialog's
			// choices together.
			fpref.savePrefs();
		}
		return ok;
	}

	// Change a single value in prefs
	public static void updatePref(String s, boolean b) {
		// No static flag is changed here, so a caller that needs the running value to match sets
		// it separately.
		FJPrefs fpref = FJPrefs.getPrefs();
		SElement elem = fpref.getChild("CellViewLens");
		if (elem == null) {
			elem = new SElement("CellViewLens");
			fpref.addContent(elem);
		}
		// Key s is used as given and only takes effect where the same name is read back, such as
		// the keys in setPrivatePrefs.
		elem.setBool(s, b);
		fpref.savePrefs();
	}
}
