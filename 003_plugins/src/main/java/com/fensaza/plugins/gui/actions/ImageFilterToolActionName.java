package com.fensaza.plugins.gui.actions;

/**
 * This enum holds the name of the actions in the Image Filter tool (menu items
 * and buttons).
 */
public enum ImageFilterToolActionName {

	/**
	 * Declaration order sets ordinal values and the values() order; keep that in mind before
	 * reordering.
	 */
	IncreaseImageSize, // view menu item - larger image size
	DecreaseImageSize, // view menu item - smaller image size

	SaveFiltersToFile, // operation menu item
	LoadFiltersFromFile, // operation menu item
	SetMouseOverScale, // view menu item
	/**
	 * Has no comment marking a menu; ImageFilterToolActionMgr builds an action for it but places
	 * it in no menu.
	 */
	SaveFilter,
	ResetFilters,
	RenameFilter, // operation menu item
	NewFilter, // operation menu item
	DuplicateFilter, // operation menu item
	/**
	 * The constant name mentions white only; the manager shows it as a checkbox item, so the
	 * action presumably toggles the color.
	 */
	SetTextColorWhite, // operation menu item
	CreateAutoColorImageFilters,
	HideDisabledChannels, // view menu item
	ApplyFilters, // apply filters to nodes menu item
	Undo, // edit menu item
	Redo; // edit menu item

	/**
	 * Return the menu item string associated with this enum.
	 */
	public String getMenuName() {
		// Starts from the constant name so a constant added without a case still gets a label, for
		// example "SaveFilter".
		String result = toString();
		switch (this) {
		case IncreaseImageSize:
			result = "Increase Image Size";
			break;
		case DecreaseImageSize:
			result = "Decrease Image Size";
			break;
		case SaveFiltersToFile:
			result = "Save Filters To File";
			break;
		case LoadFiltersFromFile:
			result = "Load Filters From File";
			break;
		case SetMouseOverScale:
			result = "Set Mouseover Scale";
			break;
		// The label says "Filters" in the plural even though the constant name is singular.
		case SaveFilter:
			result = "Save Filters with Name";
			break;
		case ResetFilters:
			result = "Reset Filters to Default";
			break;
		case SetTextColorWhite:
			result = "Set Text Color White";
			break;
		case CreateAutoColorImageFilters:
			result = "Create Auto Color Image Filters";
			break;
		case HideDisabledChannels:
			result = "Hide Disabled Channels";
			break;
		case ApplyFilters:
			result = "Apply Filters";
			break;
		case Undo:
			result = "Undo";
			break;
		case Redo:
			result = "Redo";
			break;
		// Rename, New and Duplicate are labelled with "Image Filters" in the plural.
		case RenameFilter:
			result = "Rename Image Filters";
			break;
		case NewFilter:
			result = "New Image Filters";
			break;
		case DuplicateFilter:
			result = "Duplicate Image Filters";
			break;
		}
		return result;
	}

	/**
	 * Return the tooltip string associated with this enum.
	 */
	public String getTooltip() {
		// Falls back to the constant name in the same way, so a missing case shows the raw
		// identifier as its tooltip.
		String result = toString();
		switch (this) {
		case IncreaseImageSize:
			result = "Increase the size of the images";
			break;
		case DecreaseImageSize:
			result = "Decrease the size of the images";
			break;
		case SaveFiltersToFile:
			result = "Save the current Filters Set to a file";
			break;
		case LoadFiltersFromFile:
			result = "Load a Filters Set from a file";
			break;
		case SetMouseOverScale:
			result = "Use the current zoom scaling for the mouse over image";
			break;
		case SaveFilter:
			result = "Save the current set of filters by name";
			break;
		case ResetFilters:
			result = "Remove all filters and colors for each channel";
			break;
		case SetTextColorWhite:
			result = "Set the event number text color to white";
			break;
		case CreateAutoColorImageFilters:
			result = "Automatically create an image filter that has color and is smoothed";
			break;
		case HideDisabledChannels:
			result = "If a channel is disabled, do not show its image in the Image Filters Tool";
			break;
		case ApplyFilters:
			result = "Apply image filters to all plugin nodes in the workspace";
			break;
		case Undo:
			result = "Undo the modification to the image filters";
			break;
		case Redo:
			result = "Reapply the modification to the image filters";
			break;
		case RenameFilter:
			result = "Rename the current Image Filters";
			break;
		case NewFilter:
			result = "Create new Image Filters";
			break;
		case DuplicateFilter:
			result = "Create a copy of the Image Filters";
			break;
		}
		return result;
	}
}
