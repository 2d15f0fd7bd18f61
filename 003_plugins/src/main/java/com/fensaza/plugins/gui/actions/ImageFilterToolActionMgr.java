/*
 * Creates one ImageFilterToolAction per command, each bound to the same ImageFilterTool, and
 * places them in an Edit, View and Operations menu bar. Calls must run in order: construct, then
 * createMenuBar, then setMenuItemsEnabled, because the last updates the undo and redo items that
 * only createMenuBar assigns. setMenuItemsEnabled reads the controller's undo and redo state to
 * enable those actions and to relabel their items.
 */
package com.fensaza.plugins.gui.actions;

import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ImageFilterToolController;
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
 * This class manages all the actions in the Image Filter Tool (menu items and
 * buttons).
 */
public class ImageFilterToolActionMgr {

	/**
	 * Each action is built once in the constructor; a menu item made from an action follows that
	 * action's enabled state and name.
	 */
	public ImageFilterToolAction increaseImageSizeAction;
	public ImageFilterToolAction decreaseImageSizeAction;
	public ImageFilterToolAction saveFiltersToFileAction;
	public ImageFilterToolAction loadFiltersFromFileAction;

	public ImageFilterToolAction setMouseOverScaleAction;
	public ImageFilterToolAction saveFilterAction;
	public ImageFilterToolAction resetFiltersAction;
	public ImageFilterToolAction setTextColorAction;
	public ImageFilterToolAction createAutoColorImageFiltersAction;
	public ImageFilterToolAction hideDisabledChannelsAction;
	public ImageFilterToolAction applyFiltersAction;
	public ImageFilterToolAction renameFiltersAction;
	public ImageFilterToolAction newFiltersAction;
	public ImageFilterToolAction duplicateFiltersAction;
	public ImageFilterToolAction undoAction;
	public ImageFilterToolAction redoAction;

	/**
	 * Held so setMenuItemsEnabled can relabel them; null until createMenuBar runs.
	 */
	private JMenuItem undoMenuItem;
	private JMenuItem redoMenuItem;

	/**
	 * The platform's menu shortcut modifier (Ctrl on most systems, Command on macOS), read once
	 * when the class loads.
	 */
	private static int shortcutKeyMask = Toolkit.getDefaultToolkit()
			.getMenuShortcutKeyMask();

	/**
	 * Shortcut modifier plus Shift, so redo is the undo key combination with Shift added.
	 */
	private static int shiftShortcutKeyMask = Toolkit.getDefaultToolkit()
			.getMenuShortcutKeyMask()
			| InputEvent.SHIFT_DOWN_MASK;

	public ImageFilterToolActionMgr(ImageFilterTool tool) {
		increaseImageSizeAction = new ImageFilterToolAction(
				ImageFilterToolActionName.IncreaseImageSize, tool);
		decreaseImageSizeAction = new ImageFilterToolAction(
				ImageFilterToolActionName.DecreaseImageSize, tool);
		saveFiltersToFileAction = new ImageFilterToolAction(
				ImageFilterToolActionName.SaveFiltersToFile, tool);
		loadFiltersFromFileAction = new ImageFilterToolAction(
				ImageFilterToolActionName.LoadFiltersFromFile, tool);
		setMouseOverScaleAction = new ImageFilterToolAction(
				ImageFilterToolActionName.SetMouseOverScale, tool);
		saveFilterAction = new ImageFilterToolAction(
				ImageFilterToolActionName.SaveFilter, tool);
		resetFiltersAction = new ImageFilterToolAction(
				ImageFilterToolActionName.ResetFilters, tool);
		// The field name drops "White", but the action it holds is SetTextColorWhite.
		setTextColorAction =
				new ImageFilterToolAction(
						ImageFilterToolActionName.SetTextColorWhite, tool);
		createAutoColorImageFiltersAction =
				new ImageFilterToolAction(
						ImageFilterToolActionName.CreateAutoColorImageFilters,
						tool);
		hideDisabledChannelsAction = new ImageFilterToolAction(
				ImageFilterToolActionName.HideDisabledChannels, tool);
		applyFiltersAction = new ImageFilterToolAction(
				ImageFilterToolActionName.ApplyFilters, tool);
		renameFiltersAction = new ImageFilterToolAction(
				ImageFilterToolActionName.RenameFilter, tool);
		newFiltersAction = new ImageFilterToolAction(
				ImageFilterToolActionName.NewFilter, tool);
		duplicateFiltersAction = new ImageFilterToolAction(
				ImageFilterToolActionName.DuplicateFilter, tool);
		undoAction = new ImageFilterToolAction(ImageFilterToolActionName.Undo,
				tool);
		redoAction = new ImageFilterToolAction(ImageFilterToolActionName.Redo,
				tool);
	}

	/**
	 * Each call builds new items and reassigns undoMenuItem and redoMenuItem, so
	 * setMenuItemsEnabled updates only the items from the latest call.
	 */
	public JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu("Edit");
		menuBar.add(menu);

		// Add the undo and redo menu items.
		undoMenuItem = new JMenuItem(undoAction);
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				shortcutKeyMask));
		menu.add(undoMenuItem);
		redoMenuItem = new JMenuItem(redoAction);
		redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				shiftShortcutKeyMask));
		menu.add(redoMenuItem);

		menu = new JMenu("View");
		menuBar.add(menu);

		JMenuItem mi;
		mi = new JMenuItem(increaseImageSizeAction);
		// Keystrokes built from a typed character carry no modifier, so a plain '+' or '-' key
		// triggers these items.
		mi.setAccelerator(KeyStroke.getKeyStroke('+'));
		menu.add(mi);
		mi = new JMenuItem(decreaseImageSizeAction);
		mi.setAccelerator(KeyStroke.getKeyStroke('-'));
		menu.add(mi);
		// Check box items get no accelerator; their checked state comes from the action through
		// makeCheckBoxMenuItem.
		mi = makeCheckBoxMenuItem(hideDisabledChannelsAction);
		menu.add(mi);
		menu.addSeparator();
		menu.add(makeCheckBoxMenuItem(setMouseOverScaleAction));
		menu = new FJMenu("Operations");
		menuBar.add(menu);

		mi = new JMenuItem(newFiltersAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
		menu.add(mi);
		mi = new JMenuItem(renameFiltersAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, shortcutKeyMask));
		menu.add(mi);
		mi = new JMenuItem(duplicateFiltersAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask));
		menu.add(mi);
		menu.addSeparator();

		mi = new JMenuItem(loadFiltersFromFileAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, shortcutKeyMask));
		menu.add(mi);
		mi = new JMenuItem(saveFiltersToFileAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
		menu.add(mi);
		menu.addSeparator();
		// Apply Filters follows this check box with no separator between them.
		mi = makeCheckBoxMenuItem(setTextColorAction);
		menu.add(mi);

		mi = new JMenuItem(applyFiltersAction);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask));
		menu.add(mi);

		return menuBar;
	}

	/**
	 * Must run after createMenuBar. The controller's undo and redo names must not be null, since
	 * isEmpty is called on them. For example, an undo name of "Gain" gives the label "Undo
	 * (Gain)", and an empty name gives "Undo".
	 */
	public void setMenuItemsEnabled(ImageFilterToolController ctlr) {
		undoAction.setEnabled(ctlr.canUndo());
		redoAction.setEnabled(ctlr.canRedo());

		// The menu items are also enabled explicitly, not only through their actions.
		undoMenuItem.setEnabled(undoAction.isEnabled());
		redoMenuItem.setEnabled(redoAction.isEnabled());

		String descr = ctlr.getUndoName();
		if (!descr.isEmpty()) {
			undoMenuItem.setText("Undo" + " (" + descr + ")");
		} else {
			undoMenuItem.setText("Undo");
		}

		descr = ctlr.getRedoName();
		if (!descr.isEmpty()) {
			redoMenuItem.setText("Redo" + " (" + descr + ")");
		} else {
			redoMenuItem.setText("Redo");
		}
	}

	/**
	 * isSelected is overridden to read the action's boolean state on every query, so the check
	 * mark follows that state even when it changes outside this menu item.
	 */
	private JCheckBoxMenuItem makeCheckBoxMenuItem(
			final ImageFilterToolAction action) {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem(action) {
			@Override
			public boolean isSelected() {
				return (action.getBooleanState());
			}
		};
		// Also sets the button model's stored selection to the current state, because code that
		// reads the model directly does not go through the overridden isSelected.
		result.setSelected(action.getBooleanState());

		return result;
	}

}
