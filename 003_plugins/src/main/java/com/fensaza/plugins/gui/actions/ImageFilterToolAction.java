/*
 * Adapts the image filter tool's commands to Swing's Action interface, so one class can back menu
 * items, buttons and toggles. Each instance is bound to one operation and one tool.
 * actionPerformed dispatches the operation to the tool's controller, getBooleanState reports the
 * checked state of the toggle-style operations, and getValue serves the name and tooltip from the
 * operation's own text methods. Property storage and change listeners are stubs.
 */
package com.fensaza.plugins.gui.actions;

import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.PluginUtility;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class ImageFilterToolAction implements Action
{
	/**
	 * Starts enabled. Because no listeners are kept, changing this value notifies nothing, and
	 * components already showing the action must be refreshed by other means.
	 */
	private boolean enabled = true;
	public ImageFilterToolActionName operation;
	public ImageFilterTool filterTool;

	public ImageFilterToolAction(ImageFilterToolActionName op, ImageFilterTool t)
	{
		this.operation = op;
		this.filterTool = t;
	}
	/**
	 * Runs the single controller call that matches the bound operation. The event is read only for
	 * its modifiers in the load case.
	 */
	public void actionPerformed(ActionEvent e)
	{
		switch(operation)
		{
			case IncreaseImageSize -> filterTool.controller.increaseImageSize();
			case DecreaseImageSize -> filterTool.controller.decreaseImageSize();
			case SaveFiltersToFile -> filterTool.controller.exportImageFilters(filterTool);
			case LoadFiltersFromFile ->
			{
				// With shift held and no image wall filters present, default filters are added
				// from the keyword. In every other case, including shift held when filters already
				// exist, the normal import dialog path runs.
				if( (e.getModifiers() & InputEvent.SHIFT_MASK) != 0 && !PluginUtility.hasImageWallFilters(filterTool.controller.cellViewPlugin, filterTool.getMLMgr()))	// defaults filters if Shift entered
					filterTool.controller.addImageWallFiltersFromKeyword();
				else
					filterTool.controller.importImageFilters(filterTool);
			}
			// Passes the opposite of the current static flag, so each invocation toggles it. For
			// example, false becomes a request for true.
			case SetMouseOverScale -> filterTool.controller.setMouseOverScale(!ML_GUI_Mgr.useCustomMouseOverScale);
			case SaveFilter -> filterTool.controller.saveFilter(filterTool);
			case ResetFilters -> filterTool.controller.resetFilters();
			case RenameFilter -> filterTool.controller.renameFilter(filterTool);
			case NewFilter -> filterTool.controller.newFilter(filterTool);
			case DuplicateFilter -> filterTool.controller.duplicateFilter(filterTool);
			case SetTextColorWhite ->
			{
				// Chooses the opposite color: black when text is currently white, white otherwise.
				Color color = filterTool.controller.imageFilters.isTextColorWhite() ? Color.black : Color.white; 
				filterTool.controller.setTextColor(color);
			}
			case HideDisabledChannels -> filterTool.controller.hideDisabledChannels();
			case ApplyFilters -> filterTool.controller.applyAllFilters();
			case Undo -> filterTool.controller.undo();
			case Redo -> filterTool.controller.redo();
		}

	}
	/**
	 * Only three operations are toggles, and each reads its live state. Every other operation
	 * reports false.
	 */
	public boolean getBooleanState()
	{
		switch(operation)
		{
			case SetMouseOverScale -> { return ML_GUI_Mgr.useCustomMouseOverScale; } 
			case SetTextColorWhite -> { return filterTool.controller.imageFilters.isTextColorWhite(); } 
			case HideDisabledChannels -> { return ML_GUI_Mgr.hideDisabledImageChannels; } 
		}
		return false;
	}
	public Object getValue(String key)
	{
		// Only the name and short description keys are answered. Any other key, including icons
		// and accelerators, yields null.
		if(Action.NAME.equals(key))
			return operation.getMenuName();
		else if(Action.SHORT_DESCRIPTION.equals(key))
			return operation.getTooltip();
		else
			return null;
	}
	/**
	 * Values are ignored, so Swing cannot override the name or tooltip through this call.
	 */
	public void putValue(String key, Object value){}
	public void setEnabled(boolean b){enabled=b;}
	public boolean isEnabled(){return enabled;}
	public void addPropertyChangeListener(PropertyChangeListener listener){}
	public void removePropertyChangeListener(PropertyChangeListener listener){}
	/**
	 * Uses the menu label so that lists and combo boxes show readable text.
	 */
	public String toString() { return operation.getMenuName(); }

}
