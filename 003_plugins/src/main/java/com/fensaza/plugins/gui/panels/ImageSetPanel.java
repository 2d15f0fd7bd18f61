/*
 * Builds the image-set side panel of an image browser: a fixed-height toolbar row above a
 * vertically scrolling panel of selected images, plus an undo/redo history for adding and removing
 * events in the current image set. Most toolbar buttons pass clicks to actions held by the browser
 * controller's action manager. The set chooser and lock button call the browser controller
 * directly and then wipe the local undo history. The inner controller records each add or remove
 * as one operation, replays it forwards or backwards on the current image set, and fires one
 * property change per event so listeners can follow. Sizing methods derive the images panel width
 * from the browser and image wall widths, and the scroll pane height from the browser's top panel.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageSetOperation;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.actions.ImageBrowserAction;
import com.fensaza.plugins.gui.actions.ImageBrowserActionName;
import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.SampleImageSets;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.swing.FJComboBox;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

public class ImageSetPanel extends JPanel {
    protected ImageBrowser2 browser;
    /**
     * Created when the panel is constructed; it reads the browser field only when its methods run,
     * so it can exist before the constructor assigns browser.
     */
    public ImageSetController controller = new ImageSetController();
    public JPanel operationsPanel;
    public SelectionsImagesPanel selectionImagesPanel;
    public JScrollPane imagesPanelScrollPane;
    public JButton  lockImageSetButton;
    public JButton newButton;
    public JButton clearButton;
    public JButton deleteButton;
    public JButton knnButton;
    public JButton gateButton;
    public JButton duplicateButton;
    public JButton renameButton;
    public FJComboBox chooseImageSetComboBox;
    protected JButton undoButton;
    protected JButton redoButton;

    /**
     * Height of the vertical strut above the toolbar; changeImagesPanelSize subtracts the same
     * amount, so the two must stay equal.
     */
    private static final int toolbarSpacer = 5;
    /**
     * Toolbar row height, shared by the toolbar panel, the set chooser and the scroll pane height
     * calculation.
     */
    private static final int operationsPanelHeight = 30;

    public ImageSetPanel(ImageBrowser2 imageBrowser) {
        this.browser = imageBrowser;
        // Components must exist before the next two calls, which fill the chooser and set the
        // state of the undo and redo buttons.
        initComponents();
        // An empty string makes the chooser fall back to the set named in the plugin's GUI state.
        updateChooseImageSetComboBox("");
        adjustUndoRedo();
    }

    private void initComponents() {
        this.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        selectionImagesPanel = new SelectionsImagesPanel(browser);
        // Horizontal scrolling is turned off, so the images panel must be sized to the available
        // width by updateImagesPanelSize.
        imagesPanelScrollPane = new JScrollPane(selectionImagesPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        imagesPanelScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        ML_GUI_Mgr.setAlignments(selectionImagesPanel, imagesPanelScrollPane);

        operationsPanel = makeOpsPanel();
        ML_GUI_Mgr.setAlignments(operationsPanel);

        add(Box.createVerticalStrut(toolbarSpacer));
        add(operationsPanel);
        add(imagesPanelScrollPane);
    }

    private JPanel makeOpsPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        chooseImageSetComboBox = makeChooseImageSetsComboBox();
        lockImageSetButton = makeLockUnlockButton();
        undoButton = makeUndoButton();
        redoButton = makeRedoButton();
        ML_GUI_Mgr.setAlignments(chooseImageSetComboBox, lockImageSetButton, undoButton, redoButton);
        // Builds the seven action buttons into fields, which the add calls below need, so this
        // must run before them.
        makeToolbarButtons();

        panel.add(Box.createHorizontalStrut(10));
        panel.add(chooseImageSetComboBox);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(lockImageSetButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(clearButton);
        // The two glue boxes split spare width evenly, keeping the clear, set-management and
        // similarity groups apart.
        panel.add(Box.createHorizontalGlue());
        panel.add(newButton);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(renameButton);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(duplicateButton);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(deleteButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(knnButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(gateButton);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(undoButton);
        panel.add(redoButton);
        panel.add(Box.createHorizontalStrut(20));

        // set sizes
        int maxWidth = 1800;
        // Preferred width 1800 at a fixed height; the maximum width set below is unbounded, so the
        // vertical BoxLayout may stretch the row sideways but never make it taller than
        // operationsPanelHeight.
        Dimension dim = new Dimension(maxWidth, operationsPanelHeight);
        panel.setSize(dim);
        panel.setPreferredSize(dim);
        dim = new Dimension(Integer.MAX_VALUE, operationsPanelHeight);
        panel.setMaximumSize(dim);
        return panel;
    }

    private void makeToolbarButtons() {
        ImageBrowserAction action;
        String tip;

        // Each tooltip comes from the action's operation. The local action variable is reassigned,
        // so the listeners cannot capture it and read the action field again on each click.
        action = browser.controller.actionMgr.createNewImageSetAction;
        tip = action.operation.getTooltip();
        newButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getNewIcon(), tip);
        newButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.createNewImageSetAction.doAction(e);
            }
        });
        action = browser.controller.actionMgr.duplicateCurrentImageSetAction;
        tip = action.operation.getTooltip();
        duplicateButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getDuplicateIcon(), tip);
        duplicateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.duplicateCurrentImageSetAction.doAction(e);
            }
        });
        action = browser.controller.actionMgr.deleteCurrentImageSetAction;
        tip = action.operation.getTooltip();
        deleteButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getDeleteFiltersSetIcon(), tip);
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.deleteCurrentImageSetAction.doAction(e);
            }
        });
        // Delete, clear and rename start disabled; toggleImageSetLock enables them only while the
        // current set is unlocked.
        deleteButton.setEnabled(false);
        action = browser.controller.actionMgr.clearImageSetSelectionsAction;
        tip = action.operation.getTooltip();
        clearButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getClearIcon(), tip);
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.clearImageSetSelectionsAction.doAction(e);
            }
        });
        clearButton.setEnabled(false);
        action = browser.controller.actionMgr.findSimilarImagesAction;
        tip = action.operation.getTooltip();
        knnButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getKNNIcon(), tip);
        knnButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.findSimilarImagesAction.doAction(e);
            }
        });
        action = browser.controller.actionMgr.makeSimilarImagesGateAction;
        tip = action.operation.getTooltip();
        gateButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getGateIcon(), tip);
        gateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.makeSimilarImagesGateAction.doAction(e);
            }
        });
        action = browser.controller.actionMgr.renameCurrentImageSetAction;
        tip = action.operation.getTooltip();
        renameButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getRenameIcon(), tip);
        renameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browser.controller.actionMgr.renameCurrentImageSetAction.doAction(e);
            }
        });
        renameButton.setEnabled(false);
    }

    private FJComboBox makeChooseImageSetsComboBox() {
        Dimension dim = new Dimension(200, operationsPanelHeight);
        String[] names = new String[0];
        FJComboBox comboBox = new FJComboBox(names, dim);
        comboBox.setFont(ML_GUI_Mgr.textFont);
        comboBox.setOpaque(false);
        comboBox.setToolTipText("Choose one of the named Image Sets");
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hands the chosen name to the browser controller. The undo history is then
                // cleared because its entries refer to the previously current set.
                Object cmdObj = chooseImageSetComboBox.getSelectedItem();
                browser.controller.doImageSelectionOperation(cmdObj, browser);
                resetUndoRedoState();
            }
        });
        comboBox.setFocusable(false);
        return comboBox;
    }

    private JButton makeLockUnlockButton() {
        JButton button = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getLockedIcon(), "Prevent updates to the current Image Set");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // After the browser controller toggles the lock, the history is cleared, so
                // nothing recorded before the change can be replayed.
                browser.controller.toggleImageSetLock();
                resetUndoRedoState();
            }
        });
        button.setBorderPainted(false);
        button.setFocusable(false);
        return button;
    }

    /**
     * Refreshes the undo and redo buttons from the history. Tooltips name the pending operation,
     * such as Undo (Add image 5); when the name is empty the default action tooltip is used.
     */
    public void adjustUndoRedo() {
        boolean canUndo = controller.canUndo();
        undoButton.setEnabled(canUndo);
        String descr = controller.getUndoName();
        if (!descr.isEmpty())
            undoButton.setToolTipText("Undo (" + descr + ")");
        else
            undoButton.setToolTipText(ImageBrowserActionName.Undo.getTooltip());
        boolean canRedo = controller.canRedo();
        redoButton.setEnabled(canRedo);
        descr = controller.getRedoName();
        if (!descr.isEmpty())
            redoButton.setToolTipText("Redo (" + descr + ")");
        else
            redoButton.setToolTipText(ImageBrowserActionName.Redo.getTooltip());
        repaint();
    }

    public void resetUndoRedoState() {
        controller.resetUndoState();
        adjustUndoRedo();
    }

    private JButton makeUndoButton() {
        JButton undoButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getUndoIcon(), ImageBrowserActionName.Undo.getTooltip());
        undoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // undo and redo update the buttons themselves, so the listeners need no refresh
                // call.
                controller.undo();
            }
        });
        return undoButton;
    }

    private JButton makeRedoButton() {
        JButton redoButton = ML_GUI_Mgr.makeButton(IconMgr.iconMgr.getRedoIcon(), ImageBrowserActionName.Redo.getTooltip());
        redoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.redo();
            }
        });
        return redoButton;
    }

    // undo/redo history for additions to and removals from the current image set
    public class ImageSetController {
        /**
         * One entry per recorded add or remove. Entries at or below currentUndoRedoIndex have been
         * applied; entries above it can be redone.
         */
        public List<ImageSetOperation> undoRedoState = new ArrayList<>();
        /**
         * Index of the last applied entry, kept between -1 (nothing to undo) and size - 1 (nothing
         * to redo).
         */
        public int currentUndoRedoIndex = -1;

        public ImageSet getImageSet() {
            return browser.controller.getCurrentImageSet();
        }

        /**
         * Records an add or remove and drops any redo entries. For evts {4} and an add, the name
         * is Add image 5; for evts {4, 9, 12}, it is Add 3 images.
         */
        public void addUndoState(boolean isAdd, int[] evts, int[] indices) {
            // An empty array leaves evt at -1, so the name then shows -1.
            int evt = (evts.length == 0) ? -1 : evts[0];
            if (evt >= 0)
                evt++;  // event numbers shown to the user start at one
            String name = (isAdd) ? "Add image " + evt : "Remove image " + evt;
            if (evts.length > 1)
                name = (isAdd) ? "Add " + evts.length + " images": "Remove " + evts.length + " images";
            if (debug)
                System.out.println("Add undo for: " + name);

            // Discards entries above the current index, removing from the end so no entry shifts.
            // With size 5 and index 2, entries 4 and 3 go and three remain.
            if (currentUndoRedoIndex < undoRedoState.size()) {
                for (int i = undoRedoState.size() - 1; i > currentUndoRedoIndex; i--)
                    undoRedoState.remove(i);
            }
            ImageSet iSet = getImageSet();
            // For adds, positions are looked up in the current image set when recording; for
            // removes, the caller's indices are kept.
            int[] evtIndices = (isAdd) ?  iSet.getIndices(evts) : indices;
            ImageSetOperation isOp = new ImageSetOperation(name, isAdd, evts, evtIndices);
            undoRedoState.add(isOp);
            // The new entry becomes the last applied one, so redo is now unavailable.
            currentUndoRedoIndex = undoRedoState.size() - 1;

            adjustUndoRedo();
        }

        public void resetUndoState() {
            undoRedoState.clear();
            currentUndoRedoIndex = -1;
        }

        /**
         * Applies the entry at currentUndoRedoIndex: backwards when undo is true, forwards
         * otherwise. Callers move the index themselves, after an undo and before a redo.
         */
        private void doUndoRedo(boolean undo) {
            // Out-of-range indices, including -1 for an empty history, do nothing.
            if (currentUndoRedoIndex < 0 || currentUndoRedoIndex > undoRedoState.size() - 1) {
                if (debug)
                    System.out.println("Could not undo/redo: currentUndoRedoIndex=" + currentUndoRedoIndex + " undoRedoState.size="+ undoRedoState.size());
                return;
            }
            ImageSetOperation operation = undoRedoState.get(currentUndoRedoIndex);
            if (debug)
                System.out.println("Undo/redo set state to: " + operation.operationName);

            ImageSet iSet = getImageSet();
            // Undoing a remove or redoing an add puts events back; undoing an add or redoing a
            // remove takes them out.
            boolean doAdd = (undo && !operation.isAdd) || (!undo && operation.isAdd);
            if (doAdd) {
                for (int i = 0; i < operation.events.length; i++) {
                    // execute the operation
                    int evt = operation.events[i];
                    // Each event is re-inserted at its recorded position, or with -1 when no
                    // positions were recorded.
                    int index = (operation.eventIndices == null) ? -1 : operation.eventIndices[i];
                    iSet.addEvent(evt, index);
                    int[] evts = {evt};
                    int[] indices = {index};
                    // Each event gets its own single-event operation and its own add notification.
                    ImageSetOperation isOp = new ImageSetOperation(operation.operationName, doAdd, evts, indices);
                    // tell the world
                    browser.controller.firePropertyChange(ImageBrowserOperation.ImageSetAddEvent,
                            browser.controller.cellViewPlugin.guiState.currentImageSet,
                            isOp, true);
                }
            } else {
                // All events are removed in one call, and then one remove notification is fired
                // per event.
                iSet.removeEvents(operation.events);
                for (int i = 0; i < operation.events.length; i++) {
                    int evt = operation.events[i];
                    int index = (operation.eventIndices == null) ? -1 : operation.eventIndices[i];
                    int[] evts = {evt};
                    int[] indices = {index};
                    ImageSetOperation isOp = new ImageSetOperation(operation.operationName, doAdd, evts, indices);
                    // tell the world
                    browser.controller.firePropertyChange(ImageBrowserOperation.ImageSetRemoveEvent,
                            browser.controller.cellViewPlugin.guiState.currentImageSet,
                            isOp, true);
                }
            }
        }

        /**
         * Reverses the current entry, then steps back one. With size 3 and index 2, entry 2 is
         * reversed and the index becomes 1.
         */
        public void undo() {
            doUndoRedo(true);
            if (currentUndoRedoIndex >= 0) {
                currentUndoRedoIndex--;
                adjustUndoRedo();
            }
        }

        /**
         * Steps forward first, then re-applies that entry; from index 1 with size 3, entry 2 is
         * redone and the index becomes 2.
         */
        public void redo() {
            if (currentUndoRedoIndex < undoRedoState.size() - 1) {
                currentUndoRedoIndex++;
                doUndoRedo(false);
                adjustUndoRedo();
            }
        }

        /**
         * Names the entry undo would reverse, or returns an empty string when there is none.
         */
        public String getUndoName() {
            if (currentUndoRedoIndex >= 0 && currentUndoRedoIndex < undoRedoState.size())
                return undoRedoState.get(currentUndoRedoIndex).operationName;
            return "";
        }

        /**
         * Names the entry just above the current index, which redo would apply; an empty string
         * means none.
         */
        public String getRedoName() {
            if (currentUndoRedoIndex < undoRedoState.size() - 1)
                return undoRedoState.get(currentUndoRedoIndex + 1).operationName;
            return "";
        }

        /**
         * Prints the index and every entry name to standard output.
         */
        public void showUndoRedoState() {
            System.out.println("****** currentUndoRedoIndex=" + currentUndoRedoIndex);
            for (ImageSetOperation op : undoRedoState)
                System.out.println(op.operationName);
            System.out.println("************");
        }

        public boolean canUndo() {
            if (currentUndoRedoIndex >= 0)
                return true;
            return false;
        }
        public boolean canRedo() {
            if (currentUndoRedoIndex < undoRedoState.size()-1)
                 return true;
            return false;
        }
    }
    /**
     * Passes straight through to the selected-images panel.
     */
    public void updateImageFiles(boolean inThread, boolean clearFiles, boolean forward) {
        selectionImagesPanel.updateImageFiles(inThread, clearFiles, forward);
    }

    /**
     * Recomputes the image dimensions first so totalImagesHeight is current. Width is browser
     * width minus image wall width minus a visible scroll bar: 1400 - 1000 - 15 gives 385.
     */
    public Dimension updateImagesPanelSize() {
        selectionImagesPanel.determineImagesDimensions();
        Dimension browserSize = browser.getSize();
        Dimension wallSize = browser.imagesPanel.getSize();
        boolean vis = imagesPanelScrollPane.getVerticalScrollBar().isVisible();
        int scrollWidth = (vis) ? imagesPanelScrollPane.getVerticalScrollBar().getWidth() : 0;

        int w = browserSize.width - wallSize.width - scrollWidth;
        int h = selectionImagesPanel.totalImagesHeight;
        // save room for channels, if present
        if (selectionImagesPanel.showChannels)
            h += 20;
        Dimension dim = new Dimension(w, h);
        GuiFactory.setSizes(selectionImagesPanel, dim);
        return dim;
    }

    public void changeImagesPanelSize() {
        Dimension imagesPanelSize = updateImagesPanelSize();
        // Space left for the scroll pane under the toolbar and strut: a 600-pixel top panel with a
        // 30-pixel toolbar leaves 600 - 30 - 5 = 565.
        int topHeight = browser.topPanel.getHeight() - operationsPanel.getHeight() - toolbarSpacer;
        // make scroll pane aware of vertical scroll bar width
        int extra = (imagesPanelSize.height > topHeight) ? imagesPanelScrollPane.getVerticalScrollBar().getWidth() : 0;
        int w = imagesPanelSize.width + extra;
        Dimension scrollSize = new Dimension(w, topHeight);
        GuiFactory.setSizes(imagesPanelScrollPane, scrollSize);
        // provision for images panel scroll bar
        Dimension myDim = new Dimension(w, Integer.MAX_VALUE);
        // The whole panel gets the same width, with an unbounded height.
        GuiFactory.setSizes(ImageSetPanel.this, myDim);
    }

    public void clearSelections() {
        selectionImagesPanel.clearSelections();
    }

    public void updateLockButton() {
        lockImageSetButton.setIcon(browser.controller.imageSetLocked ? IconMgr.iconMgr.getLockedIcon() : IconMgr.iconMgr.getUnlockedIcon());
    }

    /**
     * Repopulates the chooser from the image sets of the plugin's current sample. A non-empty
     * argument is selected; otherwise the set named in the GUI state is selected.
     */
    public void updateChooseImageSetComboBox(String newSelection) {
        String selectedName = (newSelection != null && !newSelection.isEmpty()) ? newSelection : browser.controller.cellViewPlugin.guiState.currentImageSet;
        chooseImageSetComboBox.removeAllItemsQuietly();
        SampleImageSets sets = browser.getMLMgr().getSampleImageSets(browser.controller.cellViewPlugin.sampleID);
        Set<String> names = sets.imageSets.keySet();
        // add the set names to the combo box
        for (String name : names)
            chooseImageSetComboBox.addItemQuietly(name);
        // set to a selection
        if (!names.contains(selectedName))
            selectedName = names.iterator().next();
        chooseImageSetComboBox.setSelectedItemQuietly(selectedName, false);
        ImageSet imageSet = sets.getImageSet(selectedName);
        updateImageSetComboBoxTooltip(imageSet);
    }

    /**
     * A null set clears the tooltip. A set with a non-empty model shows its description; otherwise
     * the tooltip gives its name and event count.
     */
    public void updateImageSetComboBoxTooltip(ImageSet imageSet) {
        if (imageSet != null) {
            if (!imageSet.model.isEmpty())
                chooseImageSetComboBox.setToolTipText(imageSet.getDescription());
            else
                chooseImageSetComboBox.setToolTipText(imageSet.name + " contains " + imageSet.eventIds.size() + " events");
        } else
            chooseImageSetComboBox.setToolTipText(null);
    }

	/**
	 * Does not change the lock itself; it reads the controller's imageSetLocked flag and updates
	 * the icon and the three set-editing buttons to match.
	 */
	public void toggleImageSetLock() {
		updateLockButton();

        clearButton.setEnabled(!browser.controller.imageSetLocked);
        deleteButton.setEnabled(!browser.controller.imageSetLocked);
        renameButton.setEnabled(!browser.controller.imageSetLocked);
        // Locking also clears the current selections and repaints the panel.
        if (browser.controller.imageSetLocked) {
            clearSelections();
            repaint();
        }
    }

    /**
     * Turns on the standard-output tracing in the undo controller.
     */
    private static boolean debug = false;
}
