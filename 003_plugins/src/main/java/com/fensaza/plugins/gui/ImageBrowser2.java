/*
 * An image-browser window for one population node. It lays out a scrolling wall of event images,
 * an image-set panel, and a right-hand column holding a single-image view and a channels view, all
 * above an operations panel. Operations fired through the controller's property-change support
 * arrive in propertyChange, which routes each one to reloads, resizes, repaints and menu updates.
 * The selected event image (fileWithEvent, with imageIndex and selectedChannel) and the cached
 * imageFilters are shared by the click handler, keyboard navigation and the filter handlers. The
 * controller and its action manager must exist before initComponents runs, because that method
 * stores the image-set controller on it.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.actions.ImageBrowserActionMgr;
import com.fensaza.plugins.gui.dialogs.DoEventToFileMappingDialog;
import com.fensaza.plugins.gui.panels.ImageBrowserOperationsPanel;
import com.fensaza.plugins.gui.panels.ImageChannelsViewPanel;
import com.fensaza.plugins.gui.panels.ImageSetPanel;
import com.fensaza.plugins.gui.panels.ImagesPanel;
import com.fensaza.plugins.gui.panels.SingleImageViewPanel;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.IndexSortInfo;
import com.fensaza.plugins.model.SampleImageSets;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.ImageFilterToolOperation;
import com.fensaza.plugins.util.PluginGUIState;
import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.util.Pair;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ImageBrowser2 extends ImageBrowser implements PropertyChangeListener {

    /**
     * Hex colour string that ColorUtil.colorFromString turns into the background of the content
     * pane and the root panel.
     */
    public static String bgColor = "d6d4ce";

    public SingleImageViewPanel singleImageViewPanel;

    public ImageChannelsViewPanel imageChannelsViewPanel;

    /**
     * Current selection, after makeCopy and applyImageFilters on most paths; lazily filled by
     * getFileWithEvent when null.
     */
    private FileWithEvent fileWithEvent;

    public JPanel topPanel;

    public JPanel rightPanel;

    // Index of the image selected in the images panel; reset to zero when the first image is picked.
    protected int imageIndex = 0;

    /**
     * Mirrors imageFilters.selectedChannel whenever the filters are (re)read; zero when no filters
     * are available.
     */
    public int selectedChannel = 0;

    /**
     * Fixed operations-panel height; initComponents subtracts it from the 400 px layout height,
     * leaving 300 px for the top row.
     */
    private static int operationsPanelHeight = 100;

    public JScrollPane imagesPanelScrollPane;

    /**
     * Cached filters; null means getImageFilters reloads them from the manager on the next call,
     * which is how ApplyFilters and DeleteImageFilters force a refresh.
     */
    public ImageFilters imageFilters = null;

    /**
     * Created at most once by openIndexSortBrowser and disposed when the window state is saved and
     * closed.
     */
    public IndexSortBrowser indexSortBrowser;

    /**
     * Chooses between the right-hand view column and the image-set panel
     * (setImagePanelsVisibility) and makes clicks add or remove events from the current image set
     * instead of only selecting them.
     */
    public boolean isMultiSelectionMode = false;

    /**
     * The constructor fixes image paths and syncs parameter data, then builds the panels, menu bar
     * and first image load, and finally places the window from saved GUI state.
     */
    public ImageBrowser2(BD_CellView_Lens plugin, PopNode node) {
        controller = new ImageBrowserController(plugin, node);
        controller.actionMgr = new ImageBrowserActionMgr(this);

        // ensure the event to image file mapping paths are correct
        plugin.checkFileAndFolderPaths(node, plugin.eventToFileMapping);

        controller.syncParameterData("Event #");

        setBackground(Color.white);
        updateTitle();

        setIconImage(ML_GUI_Mgr.getIconImage("ImageBrowser"));

        initComponents();

        // Runs after initComponents, since the channels panel only exists from that point.
        imageChannelsViewPanel.updateScale();

        controller.propertyChange.addPropertyChangeListener(this);

        ImageFilters filters = this.getImageFilters();
        // Calling getImageFilters may load the filters and determine channel names; a null result
        // leaves channel zero selected.
        selectedChannel = filters == null ? 0 : this.getImageFilters().selectedChannel;

        setJMenuBar(controller.actionMgr.createMenuBar(this));
        this.setImagePanelsVisibility();
        // First load of the wall (and of the image-set panel when visible): run in a thread,
        // clearing old files, paging forward.
        this.updateImageFiles(true, true, true);

        JFrame frame = node.getWorkspace().getFrame();
        PluginGUIState guiState = getGUIState();
        // A saved position of (0, 0) is taken as never saved, so the window is centred on the
        // workspace frame instead.
        if (guiState.x == 0 && guiState.y == 0)
            setLocationRelativeTo(frame);
        else
            setLocation(guiState.x, guiState.y);
        setSize(new Dimension(guiState.width, guiState.height));
        // pack recomputes the window size from preferred sizes, which for the root panel are the
        // saved width and height set in initComponents.
        pack();
        setVisible(true);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                // Each resize recomputes the widths of the scroll pane, image-set panel and
                // channels view.
                changeSize();
            }
        });
    }

    /**
     * Returns the selection, filling it on first use with a filtered copy of the wall's first
     * image and resetting imageIndex to zero. Returns null when the wall is empty; for a sample
     * node whose plugin is not using isBDRCImages it also asks the controller to reset and update
     * before returning.
     */
    public FileWithEvent getFileWithEvent() {
        if (fileWithEvent == null) {
            FileWithEvent fwe = imagesPanel.getFirstFileWithEvent();
            if (fwe == null) {
                if (controller.popNode.isSampleNode() && !controller.cellViewPlugin.isBDRCImages) {
                    controller.forceResetAndUpdate();
                }
                return null;
            }
            imageIndex = 0;
            fileWithEvent = fwe.makeCopy();
            fileWithEvent.applyImageFilters(getImageFilters());
        }
        return fileWithEvent;
    }

    /**
     * Unlike getFileWithEvent, never fills the selection, so it can return null.
     */
    public FileWithEvent getCurrentFileWithEvent() {
        return fileWithEvent;
    }

    /**
     * Returns cached filters or loads the current ones from the manager. When a mapping exists but
     * has no channel names, they are determined first so the loaded filters can refer to them. A
     * null result is not cached, so the next call tries again.
     */
    public ImageFilters getImageFilters() {
        if (imageFilters == null) {
            if (controller.cellViewPlugin.eventToFileMapping != null && controller.cellViewPlugin.eventToFileMapping.channelNames.isEmpty())
                controller.cellViewPlugin.eventToFileMapping.determineChannelNames(controller.cellViewPlugin, getWorkspace());
            imageFilters = getMLMgr().getCurrentImageFilters(controller.cellViewPlugin);
            selectedChannel = imageFilters == null ? 0 : imageFilters.selectedChannel;
        }
        return imageFilters;
    }

    /**
     * Builds a vertical root panel: a horizontal top row (scrolled image wall, image-set panel,
     * and a right column with the single-image view over the channels view), then the operations
     * panel. With the constants below the wall and image-set panel get 800x300, the right column
     * 1000x300, split into a 120 px single view and a 180 px channels view.
     */
    protected void initComponents() {
        Dimension dim = null;
        Container contentPane = this.getContentPane();
        contentPane.setBackground(ColorUtil.colorFromString(bgColor));
        JPanel rootPanel = new JPanel();
        rootPanel.setBackground(ColorUtil.colorFromString(bgColor));
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        imagesPanel = new ImagesPanel(this);
        imagesPanelScrollPane = new JScrollPane(imagesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        imagesPanelScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        ML_GUI_Mgr.setAlignments(imagesPanelScrollPane);
        imageSetPanel = new ImageSetPanel(this);
        controller.imageSetController = imageSetPanel.controller;
        ML_GUI_Mgr.setAlignments(imageSetPanel);
        singleImageViewPanel = new SingleImageViewPanel(this);
        imageChannelsViewPanel = new ImageChannelsViewPanel(this);
        operationsPanel = new ImageBrowserOperationsPanel(this);

        PluginGUIState guiState = getGUIState();
        // Channels-view visibility follows a static manager flag rather than per-window state.
        imageChannelsViewPanel.setVisible(ML_GUI_Mgr.showMainChannelsView);

        topPanel = new JPanel();
        topPanel.setBackground(Color.black);
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        rightPanel = new JPanel();
        rightPanel.setBackground(Color.black);
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));

        rootPanel.add(topPanel);
        rootPanel.add(operationsPanel);
        topPanel.add(imagesPanelScrollPane);
        topPanel.add(imageSetPanel);
        topPanel.add(rightPanel);
        rightPanel.add(singleImageViewPanel);
        rightPanel.add(imageChannelsViewPanel);
        ML_GUI_Mgr.setAlignments(imagesPanel, singleImageViewPanel, imageChannelsViewPanel, operationsPanel, topPanel, rightPanel);

        int maxWidth = 1800;
        int maxHeight = 400;
        int maxLeftWidth = 800;
        int maxRightWidth = maxWidth - maxLeftWidth;
        int maxTopHeight = maxHeight - operationsPanelHeight;

        int imageChannelsViewPanelHeight = 180;

        dim = new Dimension(maxWidth, operationsPanelHeight);
        setSizes(dim, operationsPanel);

        dim = new Dimension(Integer.MAX_VALUE, operationsPanelHeight);
        // Unbounded maximum width lets BoxLayout stretch the operations panel across any window
        // width while its height stays at 100.
        operationsPanel.setMaximumSize(dim);

        dim = new Dimension(maxLeftWidth, maxTopHeight);
        setSizes(dim, imagesPanel);
        setSizes(dim, imageSetPanel);

        dim = new Dimension(maxRightWidth, imageChannelsViewPanelHeight);
        setSizes(dim, imageChannelsViewPanel);

        dim = new Dimension(maxRightWidth, maxTopHeight - imageChannelsViewPanelHeight);
        setSizes(dim, singleImageViewPanel);

        dim = new Dimension(maxWidth, maxTopHeight);
        setSizes(dim, topPanel);

        dim = new Dimension(maxRightWidth, maxTopHeight);
        setSizes(dim, rightPanel);

        dim = new Dimension(guiState.width, guiState.height);
        // The root panel's preferred size is the saved window size, which the constructor's pack
        // then honours.
        setSizes(dim, rootPanel);

        setSize(guiState.width, guiState.height);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window saves GUI state and removes it from its manager.
                saveGUIStateAndClose(true);
            }
        });
        contentPane.add(rootPanel);
    }

    /**
     * Sets size and preferred size together; BoxLayout lays out from preferred and maximum sizes,
     * so setting only setSize would not stick.
     */
    private void setSizes(Dimension dim, JComponent comp) {
        comp.setSize(dim);
        comp.setPreferredSize(dim);
    }

    /**
     * Handles a click on a wall image; a null file is ignored. In multi-selection mode with an
     * unlocked set the click toggles membership: a selected event is removed only when
     * removeIfSelected is set, and the selection then moves to the event the controller returns
     * (when it is zero or more and on the wall). An unselected event is added and selected as is,
     * and a selected event with removeIfSelected false changes nothing. Otherwise a different
     * image becomes a filtered copy and imageIndex takes its wall position. Every non-null click
     * ends with changeSize.
     */
    public void mouseClickedInImagesPanel(FileWithEvent fwe, int index, boolean removeIfSelected) {
        if (fwe != null) {
            if (isMultiSelectionMode && !controller.imageSetLocked) {
                boolean isSelected = controller.isEventSelectedInImageSet(fwe.event);
                if (isSelected && removeIfSelected) {
                    int[] evts = new int[]{fwe.event};
                    int nextEvt = controller.removeEventsFromImageSet(evts);
                    if (nextEvt >= 0) {
                        FileWithEvent fwe2 = imagesPanel.findFileWithEvent(nextEvt);
                        if (fwe2 != null)
                            fileWithEvent = fwe2;
                    }
                }
                else if (!isSelected){
                    controller.addEventToImageSet(fwe.event);
                    fileWithEvent = fwe;
                }
            }
            else if (!fwe.isSame(fileWithEvent)) {
                if (isMultiSelectionMode && !controller.imageSetLocked && controller.isEventSelectedInImageSet(fwe.event)) {
                    int[] evts = new int[]{fwe.event};
                    int nextEvt = controller.removeEventsFromImageSet(evts);
                    imageSetPanel.updateImageFiles(true, true, true);
                    if (nextEvt >= 0) {
                        FileWithEvent fwe2 = imagesPanel.findFileWithEvent(nextEvt);
                        if (fwe2 != null)
                            fwe = fwe2;
                    }
                }
                fileWithEvent = fwe.makeCopy();
                fileWithEvent.applyImageFilters(this.getImageFilters());
                selectedChannel = this.getImageFilters().selectedChannel;
                imageIndex = index;
                // The single view is switched back to the interpolated image whenever a new event
                // is selected.
                singleImageViewPanel.useInterpolatedImage = true;
                singleImageViewPanel.repaint();
                imageChannelsViewPanel.repaint();
            }
            changeSize();
        }
    }

    public boolean isSelected(FileWithEvent fwe) {
        return controller.isEventSelectedInImageSet(fwe.event);
    }

    /**
     * Pins minimum, preferred and maximum size to the calculated size so BoxLayout can neither
     * stretch nor shrink the channels view.
     */
    private Dimension updateImageChannelsViewPanelSize() {
        Dimension dim = imageChannelsViewPanel.calculateSize();
        imageChannelsViewPanel.setSize(dim);
        imageChannelsViewPanel.setPreferredSize(dim);
        imageChannelsViewPanel.setMinimumSize(dim);
        imageChannelsViewPanel.setMaximumSize(dim);
        return dim;
    }

    /**
     * Resizes the wall's scroll pane, the image-set panel and the channels view, then revalidates
     * so the layout uses the new sizes.
     */
    public void changeSize() {
        changeImagesPanelSize(imagesPanel, imagesPanelScrollPane);
        imageSetPanel.changeImagesPanelSize();
        updateImageChannelsViewPanelSize();
        revalidate();
        repaint();
    }

    /**
     * Makes the scroll pane as wide as the image grid, plus the vertical scrollbar's width when
     * the grid is taller than the top row. Example: a 600x900 grid in a 300 px top row with a 15
     * px scrollbar gives 615 px. The height is unbounded so the pane fills the row.
     */
    private void changeImagesPanelSize(ImagesPanel iPanel, JScrollPane iScroll) {
        if (iPanel == null)
            return;
        Dimension imagesPanelSize = iPanel.updateImagesPanelSize();
        int extra = imagesPanelSize.height > topPanel.getHeight() ? iScroll.getVerticalScrollBar().getWidth() : 0;
        Dimension scrollPaneSize = new Dimension(imagesPanelSize.width + extra, Integer.MAX_VALUE);
        iScroll.setSize(scrollPaneSize);
        iScroll.setPreferredSize(scrollPaneSize);
        iScroll.setMinimumSize(scrollPaneSize);
        iScroll.setMaximumSize(scrollPaneSize);
    }

    /**
     * True only for paging, random-order and sort changes, and for app-node or
     * sample-transformation updates; these change which files the wall holds, so the selection
     * must be looked up again.
     */
    protected boolean shouldUpdateFileWithEvent(PropertyChangeEvent evt) {
        if (!ImageBrowserOperation.PrevImages.matches(evt)
                && !ImageBrowserOperation.NextImages.matches(evt)
                && !ImageBrowserOperation.ToggleRandomImages.matches(evt)
                && !ImageBrowserOperation.ToggleSortAscending.matches(evt)
                && !ImageBrowserOperation.SortByParameter.matches(evt)
                && !WSPropertyChange.APPNODE_UPDATED.match(evt.getPropertyName())
                && !WSPropertyChange.SAMPLE_TRANSFORMATION_CHANGED.match(evt.getPropertyName()))
            return false;

        return true;
    }

    /**
     * Re-resolves the selection against the wall's current files; if it is no longer there, the
     * lazy getFileWithEvent falls back to the first image.
     */
    public void resetFileWithEvent() {
        if (fileWithEvent != null)
            fileWithEvent = imagesPanel.findFileWithEvent(fileWithEvent);
        ImageFilters channels = this.getImageFilters();
        getFileWithEvent();
        selectedChannel = channels.selectedChannel;
    }

    /**
     * Counts visible images for the row/column labels: one event per row in channels view,
     * otherwise rows times columns, capped at the number of files. Example: 4 rows, 5 columns and
     * 12 files give 12.
     */
    public void updateOperationsImagesPanels() {
        int num = controller.cellViewPlugin.guiState.showChannelsView ? controller.cellViewPlugin.guiState.numImageRows : controller.cellViewPlugin.guiState.numImageRows * controller.cellViewPlugin.guiState.numImageColumns;
        num = Math.min(num, imagesPanel.getNumImageFiles());
        operationsPanel.updateRowColumnLabels(num);

        this.repaintImagePanels();

        imageChannelsViewPanel.repaint();
        singleImageViewPanel.repaint();
    }

    /**
     * Maps arrow keys to moves. In channels view each row holds one event, so up and down step the
     * index by one and left and right are ignored. In the grid, up and down move a whole row and
     * left and right move one image.
     */
    public void updateAdjacentFileWithEvent(String keyCmd) {
        if ("up".equals(keyCmd)) {
            if (imagesPanel.showChannels)
                updateAdjacentFileWithEvent(-1, 0);
            else
                updateAdjacentFileWithEvent(0, -1);
        } else if ("down".equals(keyCmd)) {
            if (imagesPanel.showChannels)
                updateAdjacentFileWithEvent(1, 0);
            else
                updateAdjacentFileWithEvent(0, 1);
        } else if ("left".equals(keyCmd)) {
            if (!imagesPanel.showChannels)
                updateAdjacentFileWithEvent(-1, 0);
        } else if ("right".equals(keyCmd)) {
            if (!imagesPanel.showChannels)
                updateAdjacentFileWithEvent(1, 0);
        }
    }

    /**
     * Moves the selection one image forward without raising the window.
     */
    public void updateToNextFileWithEvent() {
        updateAdjacentFileWithEvent(1, 0, false);
    }

    /**
     * Central dispatcher for controller operations. Several independent checks can act on one
     * event, so their order matters: filters are invalidated before panels reload, selection and
     * sizes are updated next, and repaint and label updates come last.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ImageBrowserOperation.ApplyFilters.matches(evt)) {
            String key = (String)evt.getNewValue();
            // Check if the image mapping key is different. If so, we don't need to do anything.
            if (!this.getPlugin().eventToFileMapping.getImageChannelsKey().equals(key))
                return;
            // Clearing the cache makes the later filter re-application in this method load the new
            // filters.
            this.imageFilters = null;
            getPlugin().refreshSamplePixelStats(getWorkspace());
            operationsPanel.updateChooseImageChannelsComboBox(false);
        }

        if (handleAppNodeUpdated(evt)) {
            updateTitle();
            getPlugin().resetEvents();
            controller.syncParameterData(controller.cellViewPlugin.guiState.sortParameter);
        }

        boolean isDecrement = ImageBrowserOperation.DecrementNumColumns.matches(evt) || ImageBrowserOperation.DecrementNumRows.matches(evt);
        boolean isIncrement = ImageBrowserOperation.IncrementNumColumns.matches(evt) || ImageBrowserOperation.IncrementNumRows.matches(evt);

        // Column or row decrements need no reload. Increments reload without clearing the current
        // files, and PrevImages loads backward. Other operations that only shift the selection go
        // through resetFileWithEvent.
        if (shouldUpdateImagesPanel(evt) && !isDecrement) {
            imagesPanel.updateImageFiles(true, !isIncrement, !ImageBrowserOperation.PrevImages.matches(evt));
        }
        else if (shouldUpdateFileWithEvent(evt))
            resetFileWithEvent();

        if (imageSetPanel.isVisible() && shouldUpdateSelectionsImagesPanel(evt))
            imageSetPanel.updateImageFiles(true, true, true);

        if (ImageBrowserOperation.SetShowChannels.matches(evt)) {
            operationsPanel.columnsPanel.setVisible(!controller.cellViewPlugin.guiState.showChannelsView);
            operationsPanel.adjust();
            controller.actionMgr.setMenuItemsEnabled(this);
        }

        if (ImageBrowserOperation.SortByParameter.matches(evt)) {
            operationsPanel.sortByParameter((String)evt.getNewValue(), true);
            controller.actionMgr.setMenuItemsEnabled(this);
        }

        if (ImageBrowserOperation.ToggleImageSetLock.matches(evt)) {
            imageSetPanel.toggleImageSetLock();
            controller.actionMgr.setMenuItemsEnabled(this);
        }

        boolean changeSize = shouldUpdateImagesPanel(evt);
        changeSize |= changeImageSize(evt);

        changeSize |= ImageBrowserOperation.ApplyFilters.matches(evt) || ImageBrowserOperation.SetShowChannels.matches(evt);
        // In channels view the layout is recomputed for every operation.
        changeSize |= controller.cellViewPlugin.guiState.showChannelsView;
        if (changeSize)
            changeSize();

        if (ImageBrowserOperation.ApplyFilters.matches(evt) && fileWithEvent != null) {
            // Re-applies the reloaded filters to a fresh copy of the selection so the views show
            // the new channel settings.
            fileWithEvent = fileWithEvent.makeCopy();
            ImageFilters channels = this.getImageFilters();
            fileWithEvent.applyImageFilters(channels);
            selectedChannel = channels.selectedChannel;
            operationsPanel.adjustImageDisplaySettings();
        }

        if (ImageFilterToolOperation.SaveImageFilters.matches(evt) ||
            ImageFilterToolOperation.ImportImageChannels.matches(evt) ||
            ImageFilterToolOperation.NewFilter.matches(evt) ||
            ImageFilterToolOperation.DuplicateFilter.matches(evt)) {
            operationsPanel.updateChooseImageChannelsComboBox(true);
        } else if (ImageFilterToolOperation.RenameFilter.matches(evt)) {
            operationsPanel.updateChooseImageChannelsComboBox(false);
        } else if (ImageFilterToolOperation.DeleteImageFilters.matches(evt)) {
            // If the current filters were deleted, fall back to the default filters and select them,
            // otherwise just refresh the filters combo-box.
            String deleted = (String) evt.getOldValue();
            // If the deleted filters were the current ones, the cache is cleared and whatever
            // filters the manager now reports are loaded and applied to the selection and both
            // image panels.
            if (this.getImageFilters().name.equals(deleted)) {
                imageFilters = null;
                getImageFilters();

                if (fileWithEvent != null) {
                    fileWithEvent = fileWithEvent.makeCopy();
                    fileWithEvent.applyImageFilters(imageFilters);
                }
                imagesPanel.updateImageFiles(true, true, true);
                imageSetPanel.updateImageFiles(true, true, true);
                operationsPanel.updateChooseImageChannelsComboBox(false);
            }
            else {
                operationsPanel.updateChooseImageChannelsComboBox(true);
            }
        }

        if (ImageBrowserOperation.ImageSetAddEvent.matches(evt) || ImageBrowserOperation.ImageSetRemoveEvent.matches(evt)) {
            // The old value carries the modified set's name and the new value an
            // ImageSetOperation; when eventIndices is null, each event is passed with index -1.
            String modifiedImageSet = (String)evt.getOldValue();
            if (modifiedImageSet.equals(controller.cellViewPlugin.guiState.currentImageSet)) {
                ImageSetOperation iSetOp = (ImageSetOperation) evt.getNewValue();
                boolean isAdd = ImageBrowserOperation.ImageSetAddEvent.matches(evt);
                for (int i = 0; i < iSetOp.events.length; i++) {
                    int eventId = iSetOp.events[i];
                    int idx = iSetOp.eventIndices == null ? -1 : iSetOp.eventIndices[i];
                    imageSetPanel.selectionImagesPanel.imageAddedOrRemoved(isAdd, modifiedImageSet, eventId, idx);
                }
                imagesPanel.repaint();
            }
            // The tooltip is refreshed even when a different set was modified.
            imageSetPanel.updateImageSetComboBoxTooltip(getCurrentImageSet());
        }

        else if (ImageBrowserOperation.ImageSetRename.matches(evt)) {
            String oldName = (String)evt.getOldValue();
            String newName = (String)evt.getNewValue();
            // Follows a rename of the current set so guiState keeps naming an existing set.
            if (oldName.equals(controller.cellViewPlugin.guiState.currentImageSet))
                controller.cellViewPlugin.guiState.currentImageSet = newName;
            imageSetPanel.updateChooseImageSetComboBox("");
        }

        else if (ImageBrowserOperation.ImageSetCreateNew.matches(evt)) {
            String newName = (String)evt.getNewValue();
            if (newName.equals(controller.cellViewPlugin.guiState.currentImageSet))
                imageSetPanel.updateImageFiles(true, true, true);
            imageSetPanel.updateChooseImageSetComboBox("");
            imageSetPanel.resetUndoRedoState();
            repaint();
        }

        else if (ImageBrowserOperation.ImageSetDelete.matches(evt)) {
            imageSetDeleted((String)evt.getNewValue());
            imageSetPanel.resetUndoRedoState();
        }

        else if (ImageBrowserOperation.ImageSetSelect.matches(evt)) {
            imageSetPanel.updateChooseImageSetComboBox("");
            imageSetPanel.updateImageFiles(true, true, true);
            imageSetPanel.clearSelections();
            repaint();
        }

        else if (ImageBrowserOperation.ToggleImageDisplaySettings.matches(evt)) {
            singleImageViewPanel.clear();
            singleImageViewPanel.repaint();
        }


        if (shouldRepaintImagesPanel(evt))
            repaintImagePanels();
        if (shouldUpdateImagesPanel(evt))
            updateOperationsImagesPanels();
    }

    /**
     * When the current set is deleted, the first remaining key in the set map becomes current and
     * its images are loaded; this needs at least one remaining set, since next() on an empty
     * iterator throws NoSuchElementException. Otherwise the combo box is refreshed with an empty
     * selection.
     */
    private void imageSetDeleted(String deleted) {
        String selection = "";
        if (controller.cellViewPlugin.guiState.currentImageSet.equals(deleted)) {
            selection = getSampleImageSets().imageSets.keySet().iterator().next();
            controller.cellViewPlugin.guiState.currentImageSet = selection;
            imageSetPanel.updateImageFiles(true, true, true);
        }
        imageSetPanel.updateChooseImageSetComboBox(selection);
    }

    /**
     * With Shift or Ctrl in multi-selection mode, mouse-over images go to a layout instead of a
     * snapshot. Otherwise the wall of whichever panel is showing is saved; Shift in single mode
     * also saves the single and channels views. Layout name is the current set in multi-selection
     * mode and null otherwise.
     */
    public void takeSnapshot(boolean isShift, boolean isCntl) {
        if (isMultiSelectionMode && (isShift || isCntl)) {
            controller.addMouseOversToLayout(controller.cellViewPlugin.guiState.currentImageSet, isShift, isCntl);
            return;
        }
        List<Pair<File, Dimension>> files = new ArrayList<Pair<File, Dimension>>();
        ImagesPanel iPanel = isMultiSelectionMode ? imageSetPanel.selectionImagesPanel : imagesPanel;
        Pair<File, Dimension> snapshotWallFileInfo = iPanel.saveImages();
        files.add(snapshotWallFileInfo);
        if (isShift && !isMultiSelectionMode) {
            Pair<File, Dimension> singleImageFileInfo = singleImageViewPanel.saveImages();
            files.add(singleImageFileInfo);
            Pair<File, Dimension> channelsImageFileInfo = imageChannelsViewPanel.saveImages();
            files.add(channelsImageFileInfo);
        }
        String layoutName = isMultiSelectionMode ? controller.cellViewPlugin.guiState.currentImageSet : null;
        controller.addSnapShotFilesToLayout(files, layoutName);
    }

    public void updateAdjacentFileWithEvent(int xDir, int yDir) {
        updateAdjacentFileWithEvent(xDir, yDir, true);
    }

    /**
     * Moves the selection by xDir images and yDir rows, scrolling the wall one row (addRow) when
     * the move leaves the visible grid. Example with 5 columns and 10 visible images: from index
     * 9, xDir 1 gives 10, past the end, so the wall advances and the index becomes 9-5+1=5, the
     * start of the last row. From 0, xDir -1 wraps to 4, or to 0 in channels view. An index still
     * outside 0..sz-1 leaves everything unchanged.
     */
    public void updateAdjacentFileWithEvent(int xDir, int yDir, boolean bringToFront) {
        int columns = getGUIState().numImageColumns;
        int sz = Math.min(imagesPanel.getNumImageFiles(), columns * getGUIState().numImageRows);

        int index = imageIndex + xDir;
        if (index < 0) {
            imagesPanel.addRow(false);
            index = imagesPanel.showChannels ? 0 : imageIndex + columns - 1;
        }

        // Applied after the horizontal wrap, so a diagonal move uses the wrapped column.
        index = index + yDir * columns; // move up or down one row

        if (index < 0) {
            imagesPanel.addRow(false);
            index = imageIndex;
        } else if (index > sz - 1) {
            imagesPanel.addRow(true);
            if (xDir != 0 && !imagesPanel.showChannels)
                index = imageIndex - columns + 1;
            else
                index = imageIndex;
        }

        if (index < 0 || index >= sz)
            return;

        // The key is the row's y position and the value its height; the viewport is moved by one
        // row height (plus 20 px in channels view) when the row lies above or below the visible
        // rectangle.
        Pair<Integer, Integer> pair = imagesPanel.getYPositionAndRowHeightOfIndex(index);
        JViewport viewport = imagesPanelScrollPane.getViewport();
        Rectangle view = viewport.getViewRect();

        int offset = pair.getValue() + (imagesPanel.showChannels ? 20 : 0);

        if (pair.getKey() < view.y) {
            view.translate(0, -offset);
            imagesPanel.scrollRectToVisible(view);
        } else if (pair.getKey() + pair.getValue() > view.height + view.y) {
            view.translate(0, offset);
            imagesPanel.scrollRectToVisible(view);
        }

        if (index < imagesPanel.getNumImageFiles() && !isMultiSelectionMode) // selects the new file with an event
            mouseClickedInImagesPanel(imagesPanel.getFileAtIndex(index), index, false);
        // The graph window is updated even in multi-selection mode, where the selection itself
        // does not move.
        ML_GUI_Mgr.getInstance(getWorkspace()).showEventImageInGraphWindow(fileWithEvent, getPopNode());
        if (bringToFront)
            toFront();
    }

    /**
     * Selects the wall's first image (only in single mode), shows it in the graph window and
     * refreshes the row/column labels with the same count rule as updateOperationsImagesPanels. An
     * empty wall does nothing.
     */
    public void setHomeIndex() {
        if (imagesPanel.getNumImageFiles() == 0)
            return;

        if (!isMultiSelectionMode)
            mouseClickedInImagesPanel(imagesPanel.getFirstFileWithEvent(), 0, false);
        ML_GUI_Mgr.getInstance(getWorkspace()).showEventImageInGraphWindow(fileWithEvent, getPopNode());
        toFront();

        int num = getGUIState().showChannelsView ? getGUIState().numImageRows : getGUIState().numImageRows * getGUIState().numImageColumns;
        num = Math.min(num, imagesPanel.getNumImageFiles());
        operationsPanel.updateRowColumnLabels(num);
    }

    /**
     * Attaches a mouse-over imager to every open 2D graph window with a gate panel for this node,
     * keeping the last one. If none exists, the node's graph is opened; a 1D graph is first turned
     * into a dot plot whose Y axis is the last Y axis used, or the sample's first parameter when
     * that name is empty.
     */
    public void attachToGraphWindow() {
        MouseImager mouser = null;
        boolean foundCtlr = false;
        List<AbstractGraphWinController> ctlrs = getWorkspace().getWinListMgr().findGraphWinControllers(getPopNode());
        double scale = ML_GUI_Mgr.useCustomMouseOverScale ? getMLMgr().filterToolScale : ML_GUI_Mgr.defaultMouseOverScale;
        for (AbstractGraphWinController ctlr : ctlrs) {
            GraphSpec gSpec = ctlr.getGraphSpec();
            if (gSpec.is2D() && ctlr.getGatePanel() != null) {
                foundCtlr = true;
                mouser = MouseImager.attachToGraphWindow(ctlr, this, getImageFilters(), scale);
                ctlr.getFrame().toFront();
            }
        }
        if (!foundCtlr) {
            PopNode node = getPopNode();
            if (node.getGraphSpec().is1D()) {
                String lastY = node.getGraphSpec().getEnvironment().getLastYAxisName();
                if (lastY.isEmpty())
                    lastY = node.getSample().getParameter(0).getName();
                node.getGraphSpec().setYAxisName(lastY);
                node.getGraphSpec().setType(DisplayType.DotPlot);
            }
            AbstractGraphWinController ctlr = (AbstractGraphWinController)getPopNode().open(getWorkspace());
            mouser = MouseImager.attachToGraphWindow(ctlr, this, getImageFilters(), scale);
        }
        if (mouser == null) {
            SDialogs.notify("Did not find a 2D graph window \nfor the parent population");
        }
    }

    public void showEventToFileMappingDialog() {
        DoEventToFileMappingDialog dialog = DoEventToFileMappingDialog.open(controller.popNode, controller.cellViewPlugin.eventToFileMapping, this, controller.cellViewPlugin, false);
        // A cancelled dialog changes nothing; a new mapping is applied only when an example image
        // file is found under its root folder.
        if (!dialog.ok)
            return;
        EventToFileMapping eventToFileMapping = dialog.evtToFile;
        File example = eventToFileMapping.findExampleImageFile(controller.cellViewPlugin, getWorkspace());
        if (example == null)
            SDialogs.notify("Did not find image files in\n" + eventToFileMapping.getRootImagesFolderPath() + "\nMake sure your images folder is correct.");
        else {
            controller.cellViewPlugin.setEventToFileMapping(eventToFileMapping, getWorkspace());
            // Reloads on the calling thread, clearing old files.
            this.updateImageFiles(false, true, true);
        }
    }

    /**
     * Opens the index-sort browser, creating it once. Without valid sort info the user picks a CSV
     * file, starting in the sample file's folder; its path is stored on the mapping and re-read,
     * and an invalid or missing file returns without creating the browser. The browser then
     * selects the saved plate population, or else the saved well or the first well with events.
     */
    public void openIndexSortBrowser() {
        if (indexSortBrowser == null) { // only open once
            IndexSortInfo sortInfo = controller.cellViewPlugin.getIndexSortInfo();
            if (sortInfo == null || !sortInfo.isValid()) {
                File dir = controller.cellViewPlugin.getSample(getWorkspace()).getLocalFileRef().getParentFile();
                File file = SDialogs.askUserOpenFile(this, new DictKey("Import Index Sort Experiment File"), dir, new DictKey("Choose index sort experiment file"), new String[]{"csv"});
                if (file == null || !file.exists())
                    return;
                controller.cellViewPlugin.eventToFileMapping.indexSortInfoFilePath = file.getAbsolutePath();
                sortInfo = controller.cellViewPlugin.getIndexSortInfo();
                if (sortInfo == null || !sortInfo.isValid())
                    return;
            }
            indexSortBrowser = new IndexSortBrowser(this);
            indexSortBrowser.setLocationRelativeTo(this);
            if (!controller.cellViewPlugin.selectedIndexSortPlatePopulation.isEmpty())
                indexSortBrowser.selectPlatePopulation(controller.cellViewPlugin.selectedIndexSortPlatePopulation);
            else {
                String wellId = controller.cellViewPlugin.selectedWellId;
                if (wellId.isEmpty())
                    wellId = sortInfo.getFirstWellIdWithEvents();
                indexSortBrowser.selectWell(wellId);
            }
            // The event's new value is the plugin's stored well id, not the well id chosen above.
            controller.firePropertyChange(ImageBrowserOperation.NextImages, "", controller.cellViewPlugin.selectedWellId);
        }
        if (indexSortBrowser != null)
            indexSortBrowser.setVisible(true);
    }

    /**
     * Saves state through the base class first, then disposes the index-sort browser. Writes the
     * manager file only when the window is being removed and image sets exist.
     */
    @Override
    public void saveGUIStateAndClose(boolean removeFromMgr) {
        super.saveGUIStateAndClose(removeFromMgr);
        if (indexSortBrowser != null) {
            indexSortBrowser.setVisible(false);
            indexSortBrowser.dispose();
        }
        if (removeFromMgr && getMLMgr().hasImageSets())
            getMLMgr().writeMgrFile();
    }

    public void updateImagesPanelSize() {
        imagesPanel.updateImagesPanelSize();
        imageSetPanel.updateImagesPanelSize();
    }

    /**
     * The image-set panel is reloaded only while visible, which setImagePanelsVisibility ties to
     * multi-selection mode.
     */
    public void updateImageFiles(boolean inThread, boolean clearFiles, boolean forward) {
        imagesPanel.updateImageFiles(inThread, clearFiles, forward);
        if (imageSetPanel.isVisible())
            imageSetPanel.updateImageFiles(inThread, clearFiles, forward);
    }

    public void repaintImagePanels() {
        imagesPanel.repaint();
        imageSetPanel.repaint();
    }

    /**
     * The right view column and the image-set panel are never shown together; menu items are
     * re-enabled to match the mode.
     */
    public void setImagePanelsVisibility() {
        rightPanel.setVisible(!isMultiSelectionMode);
        imageSetPanel.setVisible(isMultiSelectionMode);
        controller.actionMgr.setMenuItemsEnabled(this);
    }

    public SampleImageSets getSampleImageSets() {
        return getMLMgr().getSampleImageSets(controller.cellViewPlugin.sampleID);
    }

    /**
     * An empty current name defaults to "Images". A name missing from the map falls back to the
     * map's first set and is stored in guiState. Returns null only when the sample has no sets.
     */
    public ImageSet getCurrentImageSet() {
        if (controller.cellViewPlugin.guiState.currentImageSet.isEmpty())
            controller.cellViewPlugin.guiState.currentImageSet = "Images";
        SampleImageSets set = getSampleImageSets();
        ImageSet iSet = set.getImageSet(controller.cellViewPlugin.guiState.currentImageSet);
        if (iSet == null && !set.imageSets.isEmpty()) {
            iSet = set.imageSets.values().iterator().next();
            controller.cellViewPlugin.guiState.currentImageSet = iSet.name;
        }
        return iSet;
    }

    /**
     * Resets the wall's start index to zero, reloads the files from the plugin with the current
     * filters and selects the first image.
     */
    public void setImageWallToHome() {
        controller.cellViewPlugin.guiState.startIndex = 0;
        imagesPanel.getImageFilesFromPlugin(this.getImageFilters(), true, true);
        setHomeIndex();
    }

}
