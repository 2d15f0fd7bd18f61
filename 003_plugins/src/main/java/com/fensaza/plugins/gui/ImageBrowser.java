package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.panels.ImageBrowserOperationsPanel;
import com.fensaza.plugins.gui.panels.ImageSetPanel;
import com.fensaza.plugins.gui.panels.ImagesPanel;
import com.fensaza.plugins.model.IndexSortInfo;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.ImageFilterToolOperation;
import com.fensaza.plugins.util.PluginGUIState;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.gui.HBox;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.Box;
import javax.swing.JFrame;

/**
 * The viewer for images.
 */
@SuppressWarnings({"unused", "use_of_package", "UseOfPropertiesAsHashtable", "NonPrivateFieldAccessedInSynchronizedContext"})
public class ImageBrowser extends JFrame {
    /**
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * /
     * <p>
     * Attributes
     * <p>
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = */
    public ImageBrowserController controller;   // owner

    public ImageBrowserOperationsPanel operationsPanel;
    public ImagesPanel imagesPanel;        // holds images
    public ImageSetPanel imageSetPanel;   // for adding remove images

    /**
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = /
     * <p>
     * Constructors
     * <p>
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = */

    /**
     * Bare constructor.
     *
     */

    public ImageBrowser() {
        super("Images");  // title
    }

    /**
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = /
     * <p>
     * Accessors
     * <p>
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = */

    /**
     * Save the GUI state (location, size) for the FensaZa workspace trainer. The
     * FensaZa workspace trainer has to be updated since the state has changed.
     * Finally, dispose of this component and its panels.
     * <ol>
     * <li>get the plugin's GUI state</li>
     * <li>the GUI state holds 'x', 'y', 'width', 'height'</li>
     * <li>if these fields have changed then update them and update the trainer
     * <pre>
     * 'controller.updateTrainer()'
     * </pre></li>
     * <li>remove this from the GUI manager's set of image viewers
     * <pre>
     * 'ML_GUI_Mgr.getInstance(...).removeImageViewer(this)'
     * </pre></li>
     * <li>dispose of this viewer.</li>
     * </ol>
     */

    public void saveGUIStateAndClose(boolean removeFromMgr) {
        // Notify FensaZaPlugin to update its trainer state
        PluginGUIState guiState = getGUIState();

        // If any of the geometry has changed then get the size and position
        // and update the trainer
        if (guiState.x != getX() || guiState.y != getY() || guiState.width != getWidth() || guiState.height != getHeight()) {
            // Copy the current geometry back into the shared GUI state so the trainer saves where
            // the window was left; the trainer is only updated when at least one of the four
            // values differs.
            guiState.x = getX();
            guiState.y = getY();
            guiState.width = getWidth();
            guiState.height = getHeight();
            controller.updateTrainer();
        }

        // Remove this from the manager. This doesn't close the component.
        if (removeFromMgr) {
            // Removal is optional so a manager that is already walking its own set of viewers can
            // close them without changing that set while it iterates.
            ML_GUI_Mgr.getInstance(getWorkspace()).removeImageViewer(this);
        }

        // Close the component.
        dispose();
        setVisible(false);
    }

    public void updateTitle() {
        // The title reads "BD CellView Lens (v<version>) :  <sample> : <short path> : (<events>)".
        String title = "BD CellView Lens" + " (v" + controller.cellViewPlugin.getVersion() + ") :  ";

        String sampleName = getPopNode().getSample().getName();
        // A sample named "A01.fcs" shows as "A01"; any other extension is left in place.
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
        }
        String analysisPath = getPopNode().getAnalysisPathString();
        // An empty analysis path, taken here to be the sample itself, adds nothing, so the title
        // has no dangling " : ".
        if (!analysisPath.isEmpty()) {
            analysisPath = " : " + PluginUtility.getShortPathString(analysisPath);
        }
        String eventsStr = controller.getEventCount() + " events";
        // In well mode the plain event count is replaced by the index sort title text, or by an
        // empty string when no index sort info is loaded, which gives "()".
        if (controller.useWellEvents()) {
            IndexSortInfo indexSortInfo = controller.cellViewPlugin.getIndexSortInfo();
            eventsStr = indexSortInfo == null ? "" : indexSortInfo.getTitleString(controller.cellViewPlugin);
        }
        title += sampleName + analysisPath + " : (" + eventsStr + ")";
        if (ML_GUI_Mgr.singleThreadImages) {
            title += " - single threaded";
        }
        setTitle(title);
    }

    /**
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = /
     * <p>
     * Operations
     * <p>
     * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = * = */

    /**
     * Take a snapshot of the current images.
     *
     */

    public void takeSnapshot(boolean prompt) {
        // The prompt flag is ignored; the images panel always does the saving.
        imagesPanel.saveImages();
    }

    public void sortByParameter(String pName) {
        // The parameter is stored in the GUI state only when the controller accepts the sort, so a
        // rejected name is never persisted.
        if (controller.sortByParameter(pName)) {
            controller.cellViewPlugin.guiState.sortParameter = pName;
        }
    }

    public void adjust() {
        operationsPanel.adjust();
    }

    public ML_Mgr getMLMgr() {
        return controller.getMLMgr();
    }

    public Workspace getWorkspace() {
        return controller.getWorkspace();
    }

    public static HBox createHBox(Component... components) {
        // A 20 pixel strut always comes first, so every row built here starts indented by the same
        // amount.
        int margin = 20;
        HBox hbox = new HBox(Box.createHorizontalStrut(margin));
        for (Component c : components) {
            // Null components are skipped, so callers can pass optional widgets without checking
            // them.
            if (c != null) {
                hbox.add(c);
            }
        }
        hbox.setAlignmentX(LEFT_ALIGNMENT);
        return hbox;
    }

    public BD_CellView_Lens getPlugin() {
        return controller.cellViewPlugin;
    }

    public PopNode getPopNode() {
        return controller.popNode;
    }

    public PluginGUIState getGUIState() {
        return controller.cellViewPlugin.guiState;
    }

    public int numImageColumns() {
        return getGUIState().numImageColumns;
    }

    public int numImageRows() {
        return getGUIState().numImageRows;
    }

    public double getImageScale() {
        return getGUIState().scale;
    }

    /**
     * Returns whether or not the event should result in the sizes of the images
     * changing
     *
     * @param evt
     */
    protected boolean changeImageSize(PropertyChangeEvent evt) {
        if (ImageBrowserOperation.IncreaseImageSize.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.DecreaseImageSize.matches(evt)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether or not the event should result in the number of images across or
     * down changing
     *
     * @param evt
     */
    protected boolean changeNumColumnsRows(PropertyChangeEvent evt) {
        if (ImageBrowserOperation.IncrementNumColumns.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.DecrementNumColumns.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.IncrementNumRows.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.DecrementNumRows.matches(evt)) {
            return true;
        }
        return false;
    }

    // True for any event that changes which images are shown: paging, grid shape, ordering,
    // channels, filters, a change to this population, or a sample transformation.
    protected boolean shouldUpdateImagesPanel(PropertyChangeEvent evt) {
        if (ImageBrowserOperation.PrevImages.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.NextImages.matches(evt)) {
            return true;
        } else if (changeNumColumnsRows(evt)) {
            return true;
        } else if (ImageBrowserOperation.ToggleRandomImages.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.ToggleSortAscending.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.SetShowChannels.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.SortByParameter.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.ApplyFilters.matches(evt)) {
            return true;
        } else if (ImageFilterToolOperation.DeleteImageFilters.matches(evt)) {
            return true;
        } else if (handleAppNodeUpdated(evt)) {
            return true;
        } else if (WSPropertyChange.SAMPLE_TRANSFORMATION_CHANGED.match(evt.getPropertyName())) {
            return true;
        }
        return false;
    }

    // A narrower set than shouldUpdateImagesPanel: paging, grid shape and sorting are left out,
    // and only events that can change the selected images are kept.
    protected boolean shouldUpdateSelectionsImagesPanel(PropertyChangeEvent evt) {
        if (ImageBrowserOperation.SetShowChannels.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.ApplyFilters.matches(evt)) {
            return true;
        } else if (ImageFilterToolOperation.DeleteImageFilters.matches(evt)) {
            return true;
        } else if (handleAppNodeUpdated(evt)) {
            return true;
        } else if (WSPropertyChange.SAMPLE_TRANSFORMATION_CHANGED.match(evt.getPropertyName())) {
            return true;
        }
        return false;
    }

    // True for events that only need the existing images laid out or drawn again, without a new
    // selection.
    protected boolean shouldRepaintImagesPanel(PropertyChangeEvent evt) {
        if (changeImageSize(evt)) {
            return true;
        } else if (changeNumColumnsRows(evt)) {
            return true;
        } else if (ImageBrowserOperation.SimilarImages.matches(evt)) {
            return true;
        } else if (ImageBrowserOperation.ToggleImageDisplaySettings.matches(evt)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether an updated node is this browser's population or one of its descendants,
     * or whether the event count no longer matches the plugin's count.
     */
    protected boolean handleAppNodeUpdated(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();

        boolean update = false;
        // Only APPNODE_UPDATED events are considered; every other property gives false.
        if (WSPropertyChange.APPNODE_UPDATED.match(propertyName)) {
            // Make sure there's a node change
            if (evt.getSource() == null) {
                return update;
            }
            if (!(evt.getSource() instanceof AppNode)) {
                return update;
            }
            // If the controller's event count differs from the plugin's count
            //  then an update is needed.
            if (controller.getEventCount() != controller.cellViewPlugin.count) {
                if (BD_CellView_Lens.debug) {
                    System.out.println("ImageBrowser.handleAppNodeUpdated node.count=" + controller.getEventCount() +
                        " != plugin.count=" + controller.cellViewPlugin.count);
                }
                return true;
            }
            // Test whether or not this node has been updated
            AppNode node = (AppNode) evt.getSource();
            boolean found = false;
            // Walk up from the changed node through its parent populations; a match means the
            // change is in this browser's population or in one of its descendants, and the walk
            // stops at the root, where the parent is null.
            while (!found && node != null) {
                found |= (node == controller.popNode);
                node = node.getParentPop();
            }
            if (BD_CellView_Lens.debug && !found) {
                System.out.println("ImageBrowser.handleAppNodeUpdated not found: " + ((AppNode) evt.getSource()).getAnalysisPathString());

            }
            update = found;
        }
        return update;
    }
}
