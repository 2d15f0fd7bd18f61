/*
 * Creates every action the image browser offers, builds its View, Tools and Prefs menu bar from
 * those same action objects, and enables or disables them to match the browser's mode. The
 * constructor creates all actions up front, each bound to the browser it is given. createMenuBar
 * then wraps them in menu items, so a change to an action's enabled state shows on every item
 * built from it. setMenuItemsEnabled is the one place that applies mode rules, and it must not run
 * before createMenuBar, because it writes to the column menu items that createMenuBar assigns.
 */
package com.fensaza.plugins.gui.actions;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.lib.gui.panels.FJMenu;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Action Manager and Menu Manager for the Image Browser
 *
 */
public class ImageBrowserActionMgr {
    /**
     * One public action per browser command, so other classes can reach them directly; each is
     * created once in the constructor and shared by every menu item made from it.
     */
    public ImageBrowserAction showImageWallChannelsAction;
    public ImageBrowserAction showRandomImagesAction;
    public ImageBrowserAction findSimilarImagesAction;
    public ImageBrowserAction makeSimilarImagesGateAction;
    public ImageBrowserAction sortAscendingAction;
    public ImageBrowserAction showEventNumbersAction;
    public ImageBrowserAction showWellIDsAction;
    public ImageBrowserAction crossHairForMouseOverAction;
    public ImageBrowserAction showEventNumberFromImageFileNameAction;
    public ImageBrowserAction centerImagesInWallAction;
    public ImageBrowserAction autoFitHighResImageAction;
    public ImageBrowserAction showHighResChannelsAction;

    public ImageBrowserAction openImageFilterToolAction;
    public ImageBrowserAction openIndexSortBrowserAction;
    public ImageBrowserAction openEventToFileMapperAction;
    public ImageBrowserAction openPlotWithMouseOverAction;
    public ImageBrowserAction snapshotForLayoutEditorAction;
    public ImageBrowserAction makeImageFilesGateAction;
    public ImageBrowserAction concatenateImageSamplesAction;
    public ImageBrowserAction openMLToolAction;
    public ImageBrowserAction startStopSlideshowAction;
    public ImageBrowserAction showMissingImageFilesWarningAction;
    public ImageBrowserAction showPlaceholderForMissingImageFilesAction;
    public ImageBrowserAction autoAcceptFileMappingsAction;

    public ImageBrowserAction prevPageAction;
    public ImageBrowserAction nextPageAction;
    public ImageBrowserAction addRowAction;
    public ImageBrowserAction removeRowAction;
    public ImageBrowserAction addColumnAction;
    public ImageBrowserAction removeColumnAction;

    public ImageBrowserAction createImagesBisectorGateAction;
    public ImageBrowserAction downloadImageFilesAction;

    public ImageBrowserAction generateImageFilesReportAction;
    public ImageBrowserAction saveToPrefsAction;
    public ImageBrowserAction clearImageSetSelectionsAction;

    public ImageBrowserAction createNewImageSetAction;
    public ImageBrowserAction deleteCurrentImageSetAction;
    public ImageBrowserAction renameCurrentImageSetAction;
    public ImageBrowserAction duplicateCurrentImageSetAction;
    public ImageBrowserAction toggleImageSetLockAction;
    public ImageBrowserAction exportPNGsAction;
    public ImageBrowserAction makeImageParametersAction;

    public ImageBrowserAction showSubRegionsAction;
    public ImageBrowserAction showRegionEdgesAction;
    public ImageBrowserAction showRegionConnectionsAction;
    public ImageBrowserAction showRegionCentroidsAction;

    /**
     * Menu items kept as fields because createMenuBar creates them and later calls may need them;
     * setMenuItemsEnabled reads the two column items, which stay null until createMenuBar has run.
     */
    private JMenuItem addColumnMenuItem;
    private JMenuItem removeColumnMenuItem;
    private JMenuItem clearImageSetSelectionsMenuItem;
    private JMenuItem createNewImageSetMenuItem;
    private JMenuItem deleteCurrentImageSetMenuItem;
    private JMenuItem renameCurrentImageSetMenuItem;
    private JMenuItem findSimilarImagesMenuItem;
    private JMenuItem makeSimilarImagesGateMenuItem;
    private JMenuItem duplicateCurrentImageSetMenuItem;

    /**
     * Platform menu-shortcut modifier, computed once when the class loads (Ctrl on Windows and
     * Linux, Command on macOS); the Toolkit call throws HeadlessException in a headless
     * environment, so loading this class needs a display.
     */
    private static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    /**
     * The same modifier plus Shift, so the "remove" variant of a command shares a key with its
     * "add" variant, e.g. shortcut+R adds a row and shortcut+Shift+R removes one.
     */
    private static int shiftShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK;

    /**
     * Every action field is assigned here, so createMenuBar and setMenuItemsEnabled can use any of
     * them without null checks; each action gets the browser so its handler can act on that
     * browser.
     */
    public ImageBrowserActionMgr(final ImageBrowser2 browser) {
        showImageWallChannelsAction = new ImageBrowserAction(ImageBrowserActionName.ShowImageWallChannels, browser);
        showRandomImagesAction = new ImageBrowserAction(ImageBrowserActionName.ShowRandomImages, browser);
        findSimilarImagesAction = new ImageBrowserAction(ImageBrowserActionName.FindSimilarImages, browser);
        makeSimilarImagesGateAction = new ImageBrowserAction(ImageBrowserActionName.MakeImageSetsGate, browser);
        sortAscendingAction = new ImageBrowserAction(ImageBrowserActionName.SortAscending, browser);
        showEventNumbersAction = new ImageBrowserAction(ImageBrowserActionName.ShowEventNumbers, browser);
        showWellIDsAction = new ImageBrowserAction(ImageBrowserActionName.ShowWellIDs, browser);
        crossHairForMouseOverAction = new ImageBrowserAction(ImageBrowserActionName.CrossHairForMouseOver, browser);
        showEventNumberFromImageFileNameAction = new ImageBrowserAction(ImageBrowserActionName.ShowEventNumberFromImageFileName, browser);
        centerImagesInWallAction = new ImageBrowserAction(ImageBrowserActionName.CenterImagesInWall, browser);
        autoFitHighResImageAction = new ImageBrowserAction(ImageBrowserActionName.AutoFitHighResImage, browser);
        showHighResChannelsAction = new ImageBrowserAction(ImageBrowserActionName.ShowHighResChannels, browser);

        openImageFilterToolAction = new ImageBrowserAction(ImageBrowserActionName.OpenImageFilterTool, browser);
        openIndexSortBrowserAction = new ImageBrowserAction(ImageBrowserActionName.OpenIndexSortBrowser, browser);
        openEventToFileMapperAction = new ImageBrowserAction(ImageBrowserActionName.OpenEventToFileMapper, browser);
        openPlotWithMouseOverAction = new ImageBrowserAction(ImageBrowserActionName.OpenPlotWithMouseOver, browser);
        snapshotForLayoutEditorAction = new ImageBrowserAction(ImageBrowserActionName.SnapshotForLayoutEditor, browser);
        makeImageFilesGateAction = new ImageBrowserAction(ImageBrowserActionName.MakeImageFilesGate, browser);
        concatenateImageSamplesAction = new ImageBrowserAction(ImageBrowserActionName.ConcatenateImageSamples, browser);
        openMLToolAction = new ImageBrowserAction(ImageBrowserActionName.OpenMLTool, browser);
        startStopSlideshowAction = new ImageBrowserAction(ImageBrowserActionName.StartStopSlideshow, browser);
        createImagesBisectorGateAction = new ImageBrowserAction(ImageBrowserActionName.CreateImagesBisectorGate, browser);
        downloadImageFilesAction = new ImageBrowserAction(ImageBrowserActionName.DownloadImages, browser);

        generateImageFilesReportAction = new ImageBrowserAction(ImageBrowserActionName.GenerateImageFilesReport, browser);
        saveToPrefsAction = new ImageBrowserAction(ImageBrowserActionName.SaveBrowserPrefs, browser);
        clearImageSetSelectionsAction = new ImageBrowserAction(ImageBrowserActionName.ClearImageSetSelections, browser);
        createNewImageSetAction = new ImageBrowserAction(ImageBrowserActionName.CreateNewImageSet, browser);
        deleteCurrentImageSetAction = new ImageBrowserAction(ImageBrowserActionName.DeleteCurrentImageSet, browser);
        renameCurrentImageSetAction = new ImageBrowserAction(ImageBrowserActionName.RenameImageSet, browser);
        duplicateCurrentImageSetAction = new ImageBrowserAction(ImageBrowserActionName.DuplicateImageSet, browser);
        toggleImageSetLockAction = new ImageBrowserAction(ImageBrowserActionName.ToggleImageSetLock, browser);
        exportPNGsAction = new ImageBrowserAction(ImageBrowserActionName.ExportPNGs, browser);
        makeImageParametersAction = new ImageBrowserAction(ImageBrowserActionName.MakeImageParameters, browser);

        showMissingImageFilesWarningAction = new ImageBrowserAction(ImageBrowserActionName.ShowMissingImageFilesWarning, browser);
        showPlaceholderForMissingImageFilesAction = new ImageBrowserAction(ImageBrowserActionName.ShowPlaceholderForMissingImageFiles, browser);
        autoAcceptFileMappingsAction = new ImageBrowserAction(ImageBrowserActionName.AutoAcceptFileMapping, browser);

        prevPageAction = new ImageBrowserAction(ImageBrowserActionName.PrevPage, browser);
        nextPageAction = new ImageBrowserAction(ImageBrowserActionName.NextPage, browser);
        addRowAction = new ImageBrowserAction(ImageBrowserActionName.AddRow, browser);
        removeRowAction = new ImageBrowserAction(ImageBrowserActionName.RemoveRow, browser);
        addColumnAction = new ImageBrowserAction(ImageBrowserActionName.AddColumn, browser);
        removeColumnAction = new ImageBrowserAction(ImageBrowserActionName.RemoveColumn, browser);

        showSubRegionsAction = new ImageBrowserAction(ImageBrowserActionName.ShowSubRegions, browser);
        showRegionEdgesAction = new ImageBrowserAction(ImageBrowserActionName.ShowRegionEdges, browser);
        showRegionConnectionsAction = new ImageBrowserAction(ImageBrowserActionName.ShowRegionConnections, browser);
        showRegionCentroidsAction = new ImageBrowserAction(ImageBrowserActionName.ShowRegionCentroids, browser);
    }

    /**
     * Builds three top-level menus in order: View, Tools, Prefs. Several items are added only if a
     * browser or plugin condition holds at the moment of this call; later changes to those
     * conditions do not add or remove items, so the menu bar has to be built again to reflect
     * them.
     */
    public JMenuBar createMenuBar(ImageBrowser2 browser) {

        JMenuBar menuBar = new JMenuBar();

        // FIRST MENU

        JMenu menu = new JMenu("View");
        menuBar.add(menu);

        // Row and column commands are paired on one key each: R for rows, C for columns, with
        // Shift for removal.
        JMenuItem item = new JMenuItem(addRowAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, shortcutKeyMask));
        menu.add(item);

        item = new JMenuItem(removeRowAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, shiftShortcutKeyMask));
        menu.add(item);

        // The column items are stored in fields, not the local variable, because
        // setMenuItemsEnabled toggles them when channels view is switched on or off.
        addColumnMenuItem = new JMenuItem(addColumnAction);
        addColumnMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));
        menu.add(addColumnMenuItem);

        removeColumnMenuItem = new JMenuItem(removeColumnAction);
        removeColumnMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shiftShortcutKeyMask));
        menu.add(removeColumnMenuItem);

        // Paging uses the arrow keys with the shortcut modifier: Up for the previous page, Down
        // for the next.
        item = new JMenuItem(prevPageAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutKeyMask));
        menu.add(item);

        item = new JMenuItem(nextPageAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutKeyMask));
        menu.add(item);

        menu.addSeparator();

        // Toggle options become check-box items whose check mark reads the action's boolean state
        // (see makeCheckBoxMenuItem).
        menu.add(makeCheckBoxMenuItem(showImageWallChannelsAction));
        menu.add(makeCheckBoxMenuItem(showRandomImagesAction));
        menu.add(makeCheckBoxMenuItem(sortAscendingAction));

        menu.addSeparator();

        menu.add(makeCheckBoxMenuItem(showEventNumbersAction));
        // Well IDs are offered only when the cell view plugin reports index-sort information.
        if (browser.controller.cellViewPlugin.hasIndexSortInfo()) {
            menu.add(makeCheckBoxMenuItem(showWellIDsAction));
        }
        menu.add(makeCheckBoxMenuItem(crossHairForMouseOverAction));

        menu.addSeparator();
        menu.add(makeCheckBoxMenuItem(centerImagesInWallAction));
        menu.add(makeCheckBoxMenuItem(autoFitHighResImageAction));
        menu.add(makeCheckBoxMenuItem(showHighResChannelsAction));


        // SECOND MENU

        menu = new FJMenu("Tools");
        menuBar.add(menu);

        // IMAGE SETS SUB-MENU

        JMenu menuImageSets = new JMenu("Image Sets");

        clearImageSetSelectionsMenuItem = new JMenuItem(clearImageSetSelectionsAction);
        menuImageSets.add(clearImageSetSelectionsMenuItem);

        menuImageSets.addSeparator();

        createNewImageSetMenuItem = new JMenuItem(createNewImageSetAction);
        menuImageSets.add(createNewImageSetMenuItem);

        renameCurrentImageSetMenuItem = new JMenuItem(renameCurrentImageSetAction);
        menuImageSets.add(renameCurrentImageSetMenuItem);

        duplicateCurrentImageSetMenuItem = new JMenuItem(duplicateCurrentImageSetAction);
        menuImageSets.add(duplicateCurrentImageSetMenuItem);

        deleteCurrentImageSetMenuItem = new JMenuItem(deleteCurrentImageSetAction);
        menuImageSets.add(deleteCurrentImageSetMenuItem);

        menuImageSets.addSeparator();

        findSimilarImagesMenuItem = new JMenuItem(findSimilarImagesAction);
        menuImageSets.add(findSimilarImagesMenuItem);

        makeSimilarImagesGateMenuItem = new JMenuItem(makeSimilarImagesGateAction);
        menuImageSets.add(makeSimilarImagesGateMenuItem);

        // The submenu is attached only after it is filled, so it is the first entry of the Tools
        // menu.
        menu.add(menuImageSets);


        item = new JMenuItem(snapshotForLayoutEditorAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, shortcutKeyMask));
        menu.add(item);

        // The slideshow toggle is a check-box item but is held in the JMenuItem variable, which
        // works because JCheckBoxMenuItem is a subclass; its accelerator is shortcut+S.
        item = makeCheckBoxMenuItem(startStopSlideshowAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
        menu.add(item);

        item = new JMenuItem(concatenateImageSamplesAction);
        menu.add(item);

        // The image-files gate and image-parameters commands are added only when the plugin's
        // popPath is empty.
        if (browser.controller.cellViewPlugin.popPath.isEmpty()) {
            item = new JMenuItem(makeImageFilesGateAction);
            menu.add(item);
            item = new JMenuItem(makeImageParametersAction);
            menu.add(item);
        }

        // The download command, with shortcut+D, appears only when the plugin's isBDRCImages flag
        // is set.
        if (browser.controller.cellViewPlugin.isBDRCImages) {
            item = new JMenuItem(downloadImageFilesAction);
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask));
            menu.add(item);
        }

        menu.addSeparator();

        item = new JMenuItem(exportPNGsAction);
        menu.add(item);

        item = new JMenuItem(generateImageFilesReportAction);
        menu.add(item);
            // The bisector-gate command is listed only when the static showExtraSettings flag is
            // on; setMenuItemsEnabled still sets the action's enabled state either way.
            if (ML_GUI_Mgr.showExtraSettings) {
                item = new JMenuItem(createImagesBisectorGateAction);
                menu.add(item);
            }

        menu.addSeparator();

        item = new JMenuItem(openImageFilterToolAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, shortcutKeyMask));
        menu.add(item);

        // The index-sort browser is offered only when the browser's population node is a sample
        // node.
        if (browser.controller.popNode.isSampleNode()) {
            item = new JMenuItem(openIndexSortBrowserAction);
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, shortcutKeyMask));
            menu.add(item);
        }

        item = new JMenuItem(openEventToFileMapperAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, shortcutKeyMask));
        menu.add(item);

        item = new JMenuItem(openPlotWithMouseOverAction);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, shortcutKeyMask));
        menu.add(item);

        // The ML tool entry depends on the static showMLTool flag read at build time.
        if (ML_GUI_Mgr.showMLTool) {
            item = new JMenuItem(openMLToolAction);
            menu.add(item);
        }

        // THIRD MENU

        menu = new FJMenu("Prefs");
        menuBar.add(menu);

        // Prefs holds three check-box toggles for missing-file and mapping behaviour, followed by
        // a plain command to save the browser preferences.
        menu.add(makeCheckBoxMenuItem(showMissingImageFilesWarningAction));
        menu.add(makeCheckBoxMenuItem(showPlaceholderForMissingImageFilesAction));
        menu.add(makeCheckBoxMenuItem(autoAcceptFileMappingsAction));

        item = new JMenuItem(saveToPrefsAction);
        menu.add(item);

        // Called last so the initial enabled states match the browser's current mode; by this
        // point the column menu item fields are assigned, which this call needs.
        setMenuItemsEnabled(browser);

        return menuBar;
    }

    /**
     * Applies the browser's mode rules. Column add and remove are disabled while channels view is
     * shown. Multi-selection mode turns image-set operations on and high-res options and the
     * bisector gate off. Clearing, renaming and deleting also need the current image set to be
     * unlocked, while creating and duplicating do not. Example: multi-selection on with the set
     * locked enables create, duplicate, find-similar and make-gate, and disables clear, rename and
     * delete. Throws NullPointerException if called before createMenuBar, because of the column
     * menu items.
     */
    public void setMenuItemsEnabled(ImageBrowser2 browser) {
        addColumnAction.setEnabled(! browser.controller.cellViewPlugin.guiState.showChannelsView);
        // Copies the action's enabled state onto the stored menu item as well, so the item matches
        // the action after each call.
        addColumnMenuItem.setEnabled(addColumnAction.isEnabled());
        removeColumnAction.setEnabled(! browser.controller.cellViewPlugin.guiState.showChannelsView);
        removeColumnMenuItem.setEnabled(removeColumnAction.isEnabled());

        // Multi-selection mode is the single switch for all image-set operations below; when it is
        // off, every one of them is disabled regardless of the lock.
        boolean showImageSetOps = browser.isMultiSelectionMode;
        autoFitHighResImageAction.setEnabled(! showImageSetOps);
        showHighResChannelsAction.setEnabled(! showImageSetOps);

        createImagesBisectorGateAction.setEnabled(! showImageSetOps);

        // Operations that change the current set's contents or identity also require the lock to
        // be off; create and duplicate produce a new set, so they ignore the lock.
        clearImageSetSelectionsAction.setEnabled(showImageSetOps && ! browser.controller.imageSetLocked);
        createNewImageSetAction.setEnabled(showImageSetOps);
        renameCurrentImageSetAction.setEnabled(showImageSetOps && ! browser.controller.imageSetLocked);
        duplicateCurrentImageSetAction.setEnabled(showImageSetOps);
        deleteCurrentImageSetAction.setEnabled(showImageSetOps && ! browser.controller.imageSetLocked);

        makeSimilarImagesGateAction.setEnabled(showImageSetOps);
        findSimilarImagesAction.setEnabled(showImageSetOps);
    }

    /**
     * Wraps a toggle action in a check-box item. The anonymous subclass overrides isSelected so
     * that any caller asking the item gets the action's current boolean state instead of a stored
     * flag; this keeps the item consistent when the state is changed somewhere other than this
     * menu.
     */
    private JCheckBoxMenuItem makeCheckBoxMenuItem(final ImageBrowserAction action) {
        JCheckBoxMenuItem result = new JCheckBoxMenuItem(action) {
            @Override
            public boolean isSelected() {
                return action.getBooleanState();
            }
        };
        // Also puts the action's current state into the button model when the item is created,
        // because the override only changes what isSelected returns on the component itself.
        result.setSelected(action.getBooleanState());
        return result;
    }
}
