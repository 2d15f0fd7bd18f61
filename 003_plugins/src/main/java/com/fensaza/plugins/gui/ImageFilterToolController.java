/*
 * Holds the editing state for an image filters tool. That state is a working copy of the current
 * ImageFilters, the selected and displayed channel, the unfiltered pixels of each channel of the
 * current image, and an undo/redo list of snapshots. Most editing methods change the working copy,
 * record a snapshot through addUndoState, and announce the change through firePropertyChange. That
 * method notifies this object's listeners and forwards some operations to ML_GUI_Mgr. Stored
 * filter sets change through mlMgr in the save, apply, import, new, rename, duplicate and delete
 * paths. updateFileWithEvent must run before per-channel pixel edits, because it saves the pixels
 * that updateImageProcessorForSelectedChannel restores before filtering again.
 */
package com.fensaza.plugins.gui;

import com.bric.swing.QDialog;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.actions.ImageFilterToolActionMgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageFiltersMapping;
import com.fensaza.plugins.model.ImageOverlayType;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.util.ImageFilterToolOperation;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.fensaza.plugins.util.PluginPrefs;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.SamplePixelStats;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

public class ImageFilterToolController
{
    /**
     * mlMgr is used to save/update image channels
     */
    public ML_Mgr mlMgr;

    /**
     * Image Filters being edited
     */
    public ImageFilters imageFilters;

    /**
     * Current image displayed, which is linked to an .fcs file and an event
     * number, as edits to it will be rendered in the image
     */
    public FileWithEvent fileWithEvent;

    /**
     * cellViewPlugin - need to track this for eventToFileMapping
     */
    public BD_CellView_Lens cellViewPlugin;

    /**
     * Saved pixel data for each image channel
     */
    protected List<Object> origPixels = new ArrayList<Object>();

    /**
     * Pixel stats for the sample, computed in updatePixelStats()
     */
    public SamplePixelStats samplePixelStats;

    /**
     * used in the dialog
     */
    public int selectedChannel = 0;

    /**
     * used in image browser display
     */
    public int displayChannel = 0;

    /**
     * Created at the end of the constructor, after makeBasicFilters and resetImageFilters have
     * run; this works because neither of them fires an event, and firePropertyChange needs this
     * object. Property names are the ImageFilterToolOperation toString values.
     */
    public PropertyChangeSupport propertyChange;

    public ImageFilterToolActionMgr actionMgr;

    /**
     * A list of Undo/Redo states for storage in this editing session only
     */
    public List<Pair<String, SElement>> undoRedoState = new ArrayList<Pair<String, SElement>>();
    /**
     * Index into undoRedoState of the state now shown. Entries above it can be redone and entries
     * from 1 up to it can be undone. addUndoState sets it to the index of the entry it appends.
     */
    public int currentUndoRedoIndex = 0;

    /**
     * When true, updateFileWithEvent refreshes samplePixelStats each time a new image is set.
     */
    public boolean showPixelStats = false;
    public boolean editingRegionMask = false;

    /**
     * Folder of the last exported file, used to open the next export dialog; while null, the
     * dialog starts in the folder of the workspace document.
     */
    private File previousExportDir = null;
    /**
     * Folder of the last chosen import file. It is set as soon as a file is picked, even if the
     * import is then rejected.
     */
    private File previousImportDir = null;

    public ImageFilterToolController(ML_Mgr mlMgr, BD_CellView_Lens plugin)
    {
        this.mlMgr = mlMgr;
        cellViewPlugin = plugin;
        // Create the default filters set if it does not exist yet
        ImageFilters ic = mlMgr.findImageFilters("Auto-Colors Smoothed", plugin);
        // The default set is created only when no set with this name can be found for the plugin.
        if (ic == null)
        {
            makeBasicFilters();
        }
        // fileWithEvent is still null at this point, so resetImageFilters only copies the current
        // set and adds no empty channel entries.
        resetImageFilters();

        propertyChange = new PropertyChangeSupport(this);
    }

    public Workspace getWorkspace()
    {
        return mlMgr.workspace;
    }

    /**
     * Replaces imageFilters with a copy of the plugin's current image filters.
     */
    public void resetImageFilters()
    {
        // If mlMgr has no current set, imageFilters keeps its earlier value, which is null when
        // this is called from the constructor.
        ImageFilters iChans = mlMgr.getCurrentImageFilters(cellViewPlugin);
        if (iChans == null)
            return;

        // Edits go to this copy, so the stored set changes only when a copy is pushed back, as in
        // saveImageFilters or applyAllFilters.
        imageFilters = iChans.makeCopy();

        // No filters yet: create one empty ChannelFilters per image channel
        if (imageFilters.isEmpty() && fileWithEvent != null)
        {
        	int numFilters = fileWithEvent.getNumChannels();
            for (int ch = 0; ch < numFilters; ch++)
                this.imageFilters.add(new ChannelFilters(ch));
        }
    }

    public boolean hasBasicImageFilters()
    {
        return imageFilters.hasBasicImageFilters();
    }

    /**
     * Builds the "Auto-Colors Smoothed" set from the current set's channel names and key, with the
     * default colors, and stores it through mlMgr. Nothing is built when there is no current set
     * or the plugin reports no channels.
     */
    private void makeBasicFilters()
    {
        ImageFilters first = mlMgr.getCurrentImageFilters(cellViewPlugin);
        if (first == null || !cellViewPlugin.hasChannels())
            return;

        ImageFilters iChans = ImageFiltersMapping.createBasicFilters(first.getChannelNames(), "Auto-Colors Smoothed",
                first.key, ML_GUI_Mgr.getDefaultColors(), true);
        mlMgr.addOrUpdateImageFilters(iChans, cellViewPlugin.eventToFileMapping);
    }

    public boolean increaseImageSize()
    {
        // The scale is stored on mlMgr and grows in steps of 0.25 while below 3. From 2.75 it goes
        // to 3.0, and the next call returns false and fires no event.
        if (mlMgr.filterToolScale < 3)
        {
            double old = mlMgr.filterToolScale;
            mlMgr.filterToolScale += .25;
            firePropertyChange(ImageFilterToolOperation.IncreaseImageSize, old, mlMgr.filterToolScale);
            return true;
        }
        return false;
    }

    public boolean decreaseImageSize()
    {
        // Shrinks in steps of 0.25 while above 0.5. From 0.75 it goes to 0.5, after which the call
        // returns false.
        if (mlMgr.filterToolScale > .5)
        {
            double old = mlMgr.filterToolScale;
            mlMgr.filterToolScale -= .25;
            firePropertyChange(ImageFilterToolOperation.DecreaseImageSize, old, mlMgr.filterToolScale);
            return true;
        }
        return false;
    }

    protected boolean isOpacitySliderEnabled()
    {
        // Additive blending has no opacity control for any channel.
        if (imageFilters.overlayType == ImageOverlayType.AdditiveBlending)
            return false;
        ChannelFilters imageChannel = imageFilters.getChannelFilters(selectedChannel);
        // The last entry is the overlay entry, so selecting it disables the slider.
        boolean overlayChannelNotSelected = selectedChannel < imageFilters.size() - 1;
        ChannelFilters filters = imageFilters.getFirstEnabledChannelFiltersInOverlayOrder();
        // When no channel is enabled, channel 0 counts as the first channel.
        int index = filters == null ? 0 : filters.channel;
        boolean isFirstChannelForSolidOverlays = (imageFilters.overlayType == ImageOverlayType.Solid) && (selectedChannel == index);
        // Example: four entries (three channels plus the overlay), Solid overlay, and channel 1
        // first enabled in overlay order. Selecting an enabled channel 0 or 2 gives true;
        // selecting 1 or 3 gives false.
        if (imageFilters.size() > 1 && overlayChannelNotSelected && ! isFirstChannelForSolidOverlays && imageChannel.enabled )
            return true;
        return false;
    }

    public boolean isOverlaySelected()
    {
        // A set with a single entry never has an overlay selected.
        if (imageFilters.size() > 1 && selectedChannel == imageFilters.size() - 1)
            return true;
        return false;
    }

    /**
     * Update the specified channel enable.
     */
    public void setChannelEnable(int index, boolean isEnabled)
    {
        // index is a position in overlay order, not a channel number. toggleChannelImageEnable, by
        // contrast, indexes imageFilters directly.
        ChannelFilters filters = imageFilters.getChannelFiltersInOverlayOrder().get(index);

        filters.enabled = isEnabled;
        addUndoState((isEnabled ? "Enable " : "Disable ") + filters.channelName);
        // The old value sent is the negation of isEnabled, not the value read before the change.
        firePropertyChange(ImageFilterToolOperation.SetChannelEnable, ! isEnabled, isEnabled);
    }

    public void toggleRegionMaskChannelEnable(int index)
    {
        ChannelFilters filters = imageFilters.get(index);
        filters.isRegionMaskChannel = !filters.isRegionMaskChannel;
        addUndoState((filters.isRegionMaskChannel ? "RegionMaskChannel Enable " : "RegionMaskChannel Disable ") + filters.channelName);
        // Listeners get -1 and the entry index rather than the old and new flag values.
        firePropertyChange(ImageFilterToolOperation.ToggleSetRegionMaskChannel, -1, index);
    }

    public void setOverlayType(ImageOverlayType oType)
    {
        ImageOverlayType old = imageFilters.overlayType;
        // Picking the current type adds no undo entry and fires no event.
        if (oType == old)
            return;
        imageFilters.overlayType = oType;
        addUndoState("Set overlay type to " + oType);
        firePropertyChange(ImageFilterToolOperation.SetOverlayType, old, oType);
    }

    public void setChannelColor(int index, Color color)
    {
        // Without an image there is nothing to render, so the color is not changed either.
        if (fileWithEvent == null)
            return;
        ChannelFilters filters = imageFilters.getChannelFiltersInOverlayOrder().get(index);

        Color old = filters.channelColor;
        filters.channelColor = color;
        // colorModel is reset together with the color, so no model from the old color stays on the
        // entry before applyImageFilters renders the channel.
        filters.colorModel = null;
        fileWithEvent.applyImageFilters(filters);

        addUndoState("Set color for " + filters.channelName);
        firePropertyChange(ImageFilterToolOperation.SetChannelColor, old, color);
    }

    public void moveChannel(int index, boolean up)
    {
        // Swaps the neighbouring entries' overlay order, opacity and threshold, so opacity and
        // threshold stay with the position, not the channel. Example: index 2 up gives swapIndex
        // 1. The entry at position 2 gets overlayOrder 1 and position 1's opacity and threshold,
        // and the reverse. Callers must keep swapIndex in range: moving position 0 up or the last
        // position down asks for an index outside the list.
        ImageFilters iChannels = imageFilters.getChannelFiltersInOverlayOrder();
        ChannelFilters thisOne = iChannels.get(index);
        int swapIndex = (up ? index - 1 : index + 1);
        ChannelFilters swapOne = iChannels.get(swapIndex);
        float thisThreshold = thisOne.overlayThreshold;
        float swapThreshold = swapOne.overlayThreshold;
        float thisOpacity = thisOne.overlayOpacity;
        float swapOpacity = swapOne.overlayOpacity;

        thisOne.overlayOrder = swapIndex;
        swapOne.overlayOrder = index;
        thisOne.overlayOpacity = swapOpacity;
        swapOne.overlayOpacity = thisOpacity;
        thisOne.overlayThreshold = swapThreshold;
        swapOne.overlayThreshold = thisThreshold;

        // Only the last entry in overlay order is rendered again here.
        ChannelFilters overlayChannel = iChannels.get(iChannels.size() - 1);
        if (fileWithEvent != null)
            fileWithEvent.applyImageFilters(overlayChannel);

        // The selection follows the moved entry by its channel number.
        channelSelected(thisOne.channel);
        addUndoState("Move " + thisOne.channelName + (up ? " up" : " down"));
        firePropertyChange(ImageFilterToolOperation.MoveChannel, swapIndex, index);
    }

    public ChannelFilters getSelectedImageChannel()
    {
        // Clamps selectedChannel into range and stores the result. With four entries, 7 becomes 3.
        // The set must have at least one entry, since an empty set clamps to 0 and get(0) finds
        // nothing.
        if (selectedChannel > imageFilters.size() - 1)
            selectedChannel = imageFilters.size() - 1;
        if (selectedChannel < 0)
            selectedChannel = 0;
        return imageFilters.get(selectedChannel);
    }

    public void channelSelected(int channel)
    {
        selectedChannel = channel;
    }

    public ChannelFilters getImageChannelInOverlayOrder(int index)
    {
        // Linear search for the entry whose overlayOrder equals index. If none matches, it falls
        // back to the entry at that position in imageFilters.
        for (ChannelFilters imageChannel : imageFilters)
        {
            if (imageChannel.overlayOrder == index)
            {
                return imageChannel;
            }
        }
        return imageFilters.get(index);
    }

    public void toggleChannelImageEnable(int index)
    {
        // index is a position in imageFilters, not in overlay order. The event carries -1 and that
        // index.
        ChannelFilters filters = imageFilters.get(index);
        filters.enabled = !filters.enabled;
        addUndoState((filters.enabled ? "Enable " : "Disable ") + filters.channelName);
        firePropertyChange(ImageFilterToolOperation.ToggleChannelImageEnable, -1, index);
    }

    private Object copyOrigPixels(ImageProcessor ip)
    {
        // Returns a clone so the saved buffer stays unfiltered and can be restored again on the
        // next call. Processors of other types get null.
        if (ip instanceof FloatProcessor)
        {
            float[] pixels = (float[]) origPixels.get(selectedChannel);
            return pixels.clone();
        }
        else if (ip instanceof ByteProcessor)
        {
            byte[] pixels = (byte[]) origPixels.get(selectedChannel);
            return pixels.clone();
        }
        return null;
    }

    /**
     * Mutates the ImageProcessor object for selectedChannel with an ImageFilters
     */
    public void updateImageProcessorForSelectedChannel()
    {
        // Restoring before filtering keeps filters from stacking: without it, each call would
        // filter pixels that were already filtered. For processor types without a saved copy, the
        // filters apply to the current pixels.
        if (fileWithEvent == null)
            return;
        ImageProcessor ip = fileWithEvent.getProcessor(selectedChannel);

        // Restore the original pixels before applying filters
        Object saved = copyOrigPixels(ip);
        if (saved != null)
        {
            ip.setPixels(saved);
        }

        // Applies imageFilters to updated original pixels from saved buffer above
        ChannelFilters imageChannel = getSelectedImageChannel();
        fileWithEvent.applyImageFilters(imageChannel);
    }

    public void updateFileWithEvent(FileWithEvent fwe, BD_CellView_Lens bd)
    {
        // fileWithEvent is set first so that resetImageFilters below can size empty sets from the
        // new image's channel count.
        fileWithEvent = fwe.makeCopy();

        // This must compare against the old plugin, before the assignment below replaces it.
        if (!bd.popId.equals(cellViewPlugin.popId))
        {
            resetImageFilters(); // selected population changed
        }
        cellViewPlugin = bd;

        int n = fileWithEvent.getNumChannels();
        // The saved pixels are rebuilt for every channel of the new image. copyOrigPixels casts
        // them back by the processor's type.
        origPixels.clear();
        for (int ch = 0; ch < n; ch++)
        {
            ImageProcessor ip = fileWithEvent.getProcessor(ch);
            float[] saved = (float[]) PluginUtility.copyPixels(ip);
            // save for ch pixels for restoration
            origPixels.add(saved);
        }

        if (showPixelStats)
            updatePixelStats();
    }

    public void updatePixelStats()
    {
        // Nothing is computed when there is no working set or auto-rescaling for overlays is off.
        if (imageFilters == null || !FileWithEvent.autoRescalePixelsForOverlay)
            return;
        // Stats already computed for this filters set
        if (samplePixelStats != null && imageFilters.name.equals(samplePixelStats.name))
            return;
        // Finds the population by the plugin's path, searching down from the sample's root node.
        // Stats are kept only when that node is a population.
        AppNode appNode = cellViewPlugin.getSample(mlMgr.workspace).getSampleNode()
                .findAnalysisNodeDeep(cellViewPlugin.popPath);
        if (appNode == null || !appNode.isPopNode())
            return;
        // This is reached when no stats exist yet or they belong to another set name, so they are
        // recalculated here.
        samplePixelStats = cellViewPlugin.calculateSamplePixelStats(imageFilters, (PopNode) appNode);
    }

    public PixelsFilter addFilter(ImagePixelsOperation op, boolean extra)
    {
        if (fileWithEvent == null)
            return null;
        ChannelFilters filters = imageFilters.getChannelFilters(selectedChannel);
        PixelsFilter oneMore = null;
        // Keep the invert filter last
        PixelsFilter invert = filters.findPixelsFilter(ImagePixelsOperation.Invert, false);
        if (invert != null) filters.remove(invert);

        // Operations that take a value start with the op's default for the given extra flag.
        // Example: with filters [Smooth, Invert], adding X gives [Smooth, X, Invert].
        if (op.needsValue())
            oneMore = new PixelsFilter(op, op.getDefaultValue(extra));
        else
            oneMore = new PixelsFilter(op);
        oneMore.extra = extra;

        filters.add(oneMore);

        if (invert != null)
            filters.add(invert);

        // Passes the current image with the same plugin, so the filters are not reset. It rebuilds
        // the image copy and the saved pixel buffers.
        updateFileWithEvent(fileWithEvent, cellViewPlugin);

        addUndoState("Add " + op + " to " + filters.channelName);
        firePropertyChange(ImageFilterToolOperation.AddFilter, op, oneMore);
        return oneMore;
    }

    public void removeFilters(int[] selected)
    {
        ChannelFilters filters = getSelectedImageChannel();
        // Removes from the end of selected toward its start, so that earlier removals do not shift
        // later positions. selected must be ascending with no repeats. For [1, 3], position 3 goes
        // first, then position 1.
        for (int ct = 0; ct < selected.length; ct++)
        {
            int index = selected[selected.length - 1 - ct];
            filters.remove(index);
        }
        addUndoState("Remove filters (" + selected.length + ") from " + filters.channelName);
        firePropertyChange(ImageFilterToolOperation.DeleteFilter, null, selected.length);
    }

    public void removeFilter(ImagePixelsOperation op, boolean extra)
    {
        ChannelFilters filters = getSelectedImageChannel();
        PixelsFilter remove = filters.findPixelsFilter(op, extra);
        // When no such filter exists, no undo entry is added and no event fires.
        if (remove != null)
        {
            filters.remove(remove);
            addUndoState("Remove filter (" + remove.getGUI_Name() + ") from " + filters.channelName);
            firePropertyChange(ImageFilterToolOperation.DeleteFilter, null, 1);
        }
    }

    public void applyAllFilters()
    {
        ChannelFilters imageChannel;
        int channel = displayChannel;
        imageChannel = imageFilters.getChannelFilters(channel);
        // If the displayed channel is disabled, the first enabled channel in overlay order is used
        // instead. If none are enabled, the displayed channel is kept. displayChannel itself is
        // not changed.
        if (!imageChannel.enabled)
        {
            // check enables in overlay order
            ImageFilters iChannels = imageFilters.getChannelFiltersInOverlayOrder();
            for (int ct = 0; ct < iChannels.size(); ct++)
            {
                if (iChannels.get(ct).enabled)
                {
                    channel = iChannels.get(ct).channel;
                    imageChannel = iChannels.getChannelFilters(channel);
                    break;
                }
            }
        }
        imageFilters.selectedChannel = channel;

        // A copy is stored, so later edits to the working set do not reach mlMgr until the next
        // apply or save. The filters are then applied for the mapping's key.
        mlMgr.updateImageFilters(imageFilters.makeCopy(), cellViewPlugin.eventToFileMapping);
        mlMgr.applyFilters(cellViewPlugin.eventToFileMapping.getImageChannelsKey());

        // updates/repaints GUI
        firePropertyChange(ImageFilterToolOperation.ApplyAllFilters, null, imageChannel);
    }

    public void saveImageFilters()
    {
        // Saves a copy of imageFilters to mlMgr
        mlMgr.addOrUpdateImageFilters(imageFilters.makeCopy(), cellViewPlugin.eventToFileMapping);

        firePropertyChange(ImageFilterToolOperation.SaveImageFilters, null, imageFilters);
    }

    public void resetFilters()
    {
        // For sets whose name has this prefix, channel settings are read again from the sample
        // keyword. The working set is left as it is, with no undo entry and no event.
        if (imageFilters.name.startsWith("BD FACSChorus"))
        {
            PluginUtility.extractChannelSettingsFromKeyword(cellViewPlugin.getSample(getWorkspace()), cellViewPlugin.eventToFileMapping);
            return;
        }

        List<String> stains = cellViewPlugin.eventToFileMapping.channelNames;

        // Each entry takes the mapping's channel name at the same position. Entries beyond the
        // mapping's names keep their names. All entries lose their filters and color and get
        // overlayOrder equal to their position.
        for (int ct = 0; ct < imageFilters.size(); ct++)
        {
            ChannelFilters filters = imageFilters.get(ct);
            if (ct < stains.size())
                filters.channelName = stains.get(ct);
            filters.clear();
            filters.updateToBasicImageFilters();
            filters.channelColor = ColorUtil.kColorOfNoFill;
            filters.colorModel = null;
            filters.overlayOrder = ct;
        }

        addUndoState("Set no filters or colors");
        firePropertyChange(ImageFilterToolOperation.ResetImageFilters, null, imageFilters);
    }

    public boolean updateCurrentImageFilters(String key)
    {
        // Returns true without reloading when the working set already has this name. It returns
        // false, changing nothing, when no stored set has it.
        if (imageFilters != null && imageFilters.name.equals(key))
            return true;
        ImageFilters iChans = mlMgr.findImageFilters(key, cellViewPlugin);
        if (iChans == null)
            return false;

        imageFilters = iChans.makeCopy();
        selectedChannel = imageFilters.selectedChannel;
        displayChannel = imageFilters.selectedChannel;

        firePropertyChange(ImageFilterToolOperation.UpdateCurrentImageChannels, null, key);
        // History is cleared after the event, so its first entry is the set just loaded.
        resetUndoState();
        return true;
    }

    public void setTextColor(Color color)
    {
        Iterator<ChannelFilters> it = imageFilters.iterator();
        while (it.hasNext())
        {
            ChannelFilters filters = it.next();
            filters.channelTextColor = color;
        }
        // The undo label says "white" only for Color.white and "black" for any other color.
        addUndoState("Set text color " + (color.equals(Color.white) ? "white" : "black"));

        // updates/repaints GUI
        firePropertyChange(ImageFilterToolOperation.SetTextColor, null, color);
    }

    /**
     * Export current ImageFilters to an .xml file
     *
     * @return true if successful
     */
    public boolean exportImageFilters(JFrame dialog)
    {
        File previousDir = previousExportDir == null ? getWorkspace().getDoc().getLocalFileRef().getParentFile() : previousExportDir;

        String s = imageFilters.name + ".Filters.xml";
        File chosen = SDialogs.askUserSaveFile(previousDir, new DictKey(s), "xml", new DictKey(
                "Export Filters Set to File"), dialog);

        if (chosen == null)
            return false;

        // The working set is saved as it is, not a copy of it.
        ImageFilters copy = imageFilters;
        copy.saveToFile(chosen);

        previousExportDir = chosen.getParentFile();

        firePropertyChange(ImageFilterToolOperation.ExportImageChannels, null, chosen);

        // Success is judged only by whether the chosen file exists after saving.
        return chosen.exists();
    }

    /**
     * Import ImageFilters
     *
     * @return true if successful
     */
    public boolean importImageFilters(JFrame dialog)
    {
        File previousDir = previousImportDir == null ? getWorkspace().getDoc().getLocalFileRef().getParentFile() : previousImportDir;

        File chosen = SDialogs.askUserOpenFile(dialog, new DictKey("Import Filters Set from File"), previousDir,
                new DictKey("Choose filters to import"), new String[]
                {
                    "xml"
                });

        if (chosen == null)
            return false;

        previousImportDir = chosen.getParentFile();

        ImageFilters loaded = ImageFilters.loadFromFile(chosen);

        // Sets are matched only by entry count. A mismatch leaves the working set and the stored
        // sets unchanged.
        if (loaded.size() != imageFilters.size())
        {
            SDialogs.notify("Could not import image filters.\nImported filters does not have the same number of channels.",
                    QDialog.WARNING_MESSAGE, dialog);
            return false;
        }

        // mlMgr gets the loaded set, and editing continues on a copy of it. Undo history is kept.
        mlMgr.updateImageFilters(loaded, cellViewPlugin.eventToFileMapping);
        imageFilters = loaded.makeCopy();

        firePropertyChange(ImageFilterToolOperation.ImportImageChannels, null, chosen);

        return true;
    }

    public void addImageWallFiltersFromKeyword()
    {
        PluginUtility.addImageWallFiltersFromKeyword(cellViewPlugin, cellViewPlugin.getSample(getWorkspace()));
        // The event carries the sample and is forwarded to ML_GUI_Mgr, like a file import.
        firePropertyChange(ImageFilterToolOperation.ImportImageChannels, null, cellViewPlugin.getSample(getWorkspace()));
    }

    public void setMouseOverScale(boolean flag)
    {
        // The flag is static on ML_GUI_Mgr and is written to the manager file before listeners
        // hear of it.
        ML_GUI_Mgr.useCustomMouseOverScale = flag;
        mlMgr.writeMgrFile(); // store this preference
        firePropertyChange(ImageFilterToolOperation.SetMouseOverScale, !ML_GUI_Mgr.useCustomMouseOverScale,
                ML_GUI_Mgr.useCustomMouseOverScale); // updates the gui
    }

    public void saveFilter(JFrame dialog)
    {
        String name = imageFilters.name;
        name = SDialogs.ask("Enter the name of your new Filters Set\n(or overwrite existing)",
                name, dialog);
        // Cancelling or entering an empty name leaves the set unchanged. An existing name is
        // overwritten by the save.
        if (name == null || name.isEmpty())
            return;
        imageFilters.name = name;

        saveImageFilters();
    }

    public void newFilter(JFrame dialog)
    {
        String name = imageFilters.name;
        name = SDialogs.ask("Enter the name of your new Image Filters", name, dialog);
        if (name == null || name.isEmpty())
            return;

        // prevent name conflicts
        ImageFilters test = mlMgr.findImageFilters(name, cellViewPlugin);
        // Unlike saveFilter, an existing name is refused here.
        if (test != null)
        {
            SDialogs.notify("There is already Image Filters with the name " + name);
            return;
        }

        // clone and clear color
        SElement elem = imageFilters.getElement();
        ImageFilters newFilter = new ImageFilters(elem);
        Iterator<ChannelFilters> it = newFilter.iterator();
        while (it.hasNext()) {
            ChannelFilters filters = it.next();
            filters.channelColor = null;
            filters.enabled = true;
        }

        newFilter.name = name;

        mlMgr.updateImageFilters(newFilter, cellViewPlugin.eventToFileMapping);
        // The object passed to mlMgr is also used as the working set, with no further copy. Undo
        // history is kept.
        imageFilters = newFilter;

        firePropertyChange(ImageFilterToolOperation.NewFilter, null, name);
    }

    public void renameFilter(JFrame dialog)
    {
        String name = imageFilters.name;
        name = SDialogs.ask("Enter the new name of your Filters Set", name, dialog);
        if (name == null || name.isEmpty())
            return;

        // Renaming to the same name does nothing.
        if (name.equals(imageFilters.name))
            return;

        // The stored set is looked up under the old name before either name changes. Both sets
        // then get the new name so that they still match.
        ImageFilters old = mlMgr.findImageFilters(imageFilters.name, cellViewPlugin);
        // set the new name for updateImageFilters()
        old.name = name;
        imageFilters.name = name;
        mlMgr.updateImageFilters(old, cellViewPlugin.eventToFileMapping);

        firePropertyChange(ImageFilterToolOperation.RenameFilter, null, old);
    }

    public void duplicateFilter(JFrame dialog)
    {
        // clone and rename
        SElement elem = imageFilters.getElement();
        ImageFilters newFilter = new ImageFilters(elem);

        // Appends the first free number. If "Set 1" is taken but "Set 2" is not, the copy is named
        // "Set 2".
        int ct = 1;
        String uNm = newFilter.name + " " + ct;
        ImageFilters test = mlMgr.findImageFilters(uNm, cellViewPlugin);
        while (test != null)
        {
            ct++;
            uNm = newFilter.name + " " + ct;
            test = mlMgr.findImageFilters(uNm, cellViewPlugin);
        }
        newFilter.name = uNm;

        mlMgr.addOrUpdateImageFilters(newFilter, cellViewPlugin.eventToFileMapping);

        imageFilters = newFilter.makeCopy();

        firePropertyChange(ImageFilterToolOperation.DuplicateFilter, null, uNm);
    }

    public void deleteFiltersSet(JFrame dialog)
    {
        List<String> keys = mlMgr.getSavedImageFiltersNames(cellViewPlugin);
        // With one saved set or none, nothing is deleted.
        if (keys.size() <= 1)
            return; // keep at least one filters set

        if (!SDialogs.confirm(new DictKey("Are you sure you want to delete\n" + imageFilters.name
                + "?\n(cannot be undone)"), dialog))
            return;

        String last = imageFilters.name;
        mlMgr.removeImageFilters(last, cellViewPlugin.eventToFileMapping);
        // The history is reset while imageFilters is still the deleted set, so its first entry
        // holds that set's state.
        resetUndoState();

        // switch to the first remaining filters set
        keys = mlMgr.getSavedImageFiltersNames(cellViewPlugin);

        // The first remaining name becomes the working set, and both channel indexes follow its
        // stored selection.
        ImageFilters filters = mlMgr.findImageFilters(keys.get(0), cellViewPlugin);
        if (filters == null)
            return;
        imageFilters = filters.makeCopy();
        selectedChannel = imageFilters.selectedChannel;
        displayChannel = imageFilters.selectedChannel;
        firePropertyChange(ImageFilterToolOperation.DeleteImageFilters, last, imageFilters.name);
    }

    public void hideDisabledChannels()
    {
        // Toggles a static flag on ML_GUI_Mgr and stores it as a preference. The old value sent is
        // the negation of the new one.
        ML_GUI_Mgr.hideDisabledImageChannels = !ML_GUI_Mgr.hideDisabledImageChannels;
        PluginPrefs.updatePref("hideDisabledImageChannels", ML_GUI_Mgr.hideDisabledImageChannels);
        firePropertyChange(ImageFilterToolOperation.HideDisabledChannels, !ML_GUI_Mgr.hideDisabledImageChannels,
                ML_GUI_Mgr.hideDisabledImageChannels);
    }

    private static boolean debug = false;

    public void addUndoState(String name)
    {
        if (imageFilters == null)
            return;

        if (debug)
            System.out.println("Add undo for: " + name);

        // Each entry is a snapshot of the whole set taken after the named change, so undo steps
        // back to the entry below.
        SElement elem = imageFilters.getElement();
        Pair<String, SElement> pair = new Pair<String, SElement>(name, elem);
        // Adding after an undo drops the redo tail. With [A, B, C, D] at index 1, C and D are
        // removed, E is appended, and the index becomes 2.
        if (currentUndoRedoIndex < undoRedoState.size() - 1)
        {
            // remove anything after the current state
            for (int ct = undoRedoState.size() - 1; ct > currentUndoRedoIndex; ct--)
                undoRedoState.remove(ct);
        }
        
        // now that we have removed the redos, set the index to the end of the list
        currentUndoRedoIndex = undoRedoState.size();
        undoRedoState.add(pair);

        firePropertyChange(ImageFilterToolOperation.AddUndoState, null, (Object) name);
    }

    public void resetUndoState()
    {
        // Leaves a single entry at index 0, so canUndo is false until the next edit.
        undoRedoState.clear();
        addUndoState("Reset to original filters");
    }

    private void doUndoRedo()
    {
        if (currentUndoRedoIndex >= 0 && currentUndoRedoIndex <= undoRedoState.size() - 1)
        {
            Pair<String, SElement> pair = undoRedoState.get(currentUndoRedoIndex);
            if (debug)
                System.out.println("Undo/redo set state to: " + pair.getKey());

            SElement elem = pair.getValue();
            // The snapshot is loaded into the existing working set rather than replacing it.
            // displayChannel follows the snapshot's selection, but selectedChannel is not changed.
            imageFilters.setElement(elem);
            displayChannel = imageFilters.selectedChannel;

            // refresh the GUI panels
            firePropertyChange(ImageFilterToolOperation.UpdateCurrentImageChannels, null, imageFilters.name);
        }
        else
        {
            if (debug)
                System.out.println("Could not undo/redo: currentUndoRedoIndex=" + currentUndoRedoIndex + " undoRedoState.size="
                        + undoRedoState.size());
        }
    }

    public void undo()
    {
        // Index 0 is the starting state, so it cannot be undone.
        if (currentUndoRedoIndex > 0)
        {
            currentUndoRedoIndex--;
            doUndoRedo();
        }
    }

    public void redo()
    {
        if (currentUndoRedoIndex < undoRedoState.size() - 1)
        {
            currentUndoRedoIndex++;
            doUndoRedo();
        }
    }

    public String getUndoName()
    {
        // The current entry names the change that undo would revert. With [Reset, Enable X] at
        // index 1, this returns "Enable X", and undo goes back to index 0.
        if (currentUndoRedoIndex > 0)
        {
            Pair<String, SElement> pair = undoRedoState.get(currentUndoRedoIndex);
            return pair.getKey();
        }
        return "";
    }

    public String getRedoName()
    {
        // The name of the next entry, which redo would restore. An empty string means there is
        // nothing to redo.
        if (currentUndoRedoIndex < undoRedoState.size() - 1)
        {
            Pair<String, SElement> pair = undoRedoState.get(currentUndoRedoIndex + 1);
            return pair.getKey();
        }
        return "";
    }

    public void showUndoRedoState()
    {
        // Debug dump to standard output of the index and every entry name, oldest first.
        System.out.println("****** currentUndoRedoIndex=" + currentUndoRedoIndex);
        Iterator<Pair<String, SElement>> it = undoRedoState.iterator();
        while (it.hasNext())
        {
            Pair<String, SElement> pair = it.next();
            System.out.println(pair.getKey());
        }
        System.out.println("************");
    }

    public boolean canUndo()
    {
        if (currentUndoRedoIndex > 0)
            return true;
        return false;
    }

    public boolean canRedo()
    {
        if (currentUndoRedoIndex < undoRedoState.size() - 1)
            return true;
        return false;
    }

    public void firePropertyChange(ImageFilterToolOperation op, Object previousValue, Object newValue)
    {
        if (ImageBrowserController.debug)
            System.out.println(op.toString() + " " + previousValue + " -> " + newValue);

        // PropertyChangeSupport sends nothing when the old and new values are equal and not null.
        propertyChange.firePropertyChange(op.toString(), previousValue, newValue);

        // Scale changes reach ML_GUI_Mgr only while the custom mouse-over scale is on.
        if (ML_GUI_Mgr.useCustomMouseOverScale && (ImageFilterToolOperation.IncreaseImageSize == op
                || ImageFilterToolOperation.DecreaseImageSize == op || ImageFilterToolOperation.SetMouseOverScale == op))
            ML_GUI_Mgr.getInstance(getWorkspace()).firePropertyChange(getWorkspace(), op, previousValue, newValue);

        // Filter-set lifecycle changes are forwarded as events named by op.name(), while listeners
        // here get op.toString().
        if (ImageFilterToolOperation.SaveImageFilters == op || ImageFilterToolOperation.ImportImageChannels == op
                || ImageFilterToolOperation.DeleteImageFilters == op || ImageFilterToolOperation.RenameFilter == op
                || ImageFilterToolOperation.NewFilter == op || ImageFilterToolOperation.DuplicateFilter == op)
        {
            PropertyChangeEvent prop = new PropertyChangeEvent(this, op.name(), previousValue, newValue);
            ML_GUI_Mgr.getInstance(getWorkspace()).forwardPropertyChange(prop);
        }
    }

    public void removeBackground(boolean b)
    {
        // Adds no undo entry.
        imageFilters.useRegionMask = b;
        firePropertyChange(ImageFilterToolOperation.RemoveBackground, ! b, b);
    }

    public void findBestMaskThreshold(boolean b)
    {
        imageFilters.findBestMaskThreshold = b;
        // Turning this off resets every channel's region mask threshold to the default. Turning it
        // on keeps the current thresholds. No undo entry is added.
        if (imageFilters.findBestMaskThreshold == false) {
        	for (ChannelFilters filters : imageFilters)
        		filters.regionMaskThreshold=ImageFilters.DefaultRegionMaskThreshold;
        }
        firePropertyChange(ImageFilterToolOperation.FindBestMaskThreshold, ! b, b);
    }
}
