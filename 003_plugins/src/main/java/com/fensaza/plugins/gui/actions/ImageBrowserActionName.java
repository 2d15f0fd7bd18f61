/*
 * Gives each image-browser command a fixed identity plus the user-facing text for it: getMenuName
 * supplies the label shown on menus and buttons, and getTooltip supplies the longer hover
 * description. Both methods map the constant through an exhaustive switch, so the two lookups are
 * independent and share no state. Callers can use a constant both as a command key and as the
 * source of its display text.
 */
package com.fensaza.plugins.gui.actions;

public enum ImageBrowserActionName
{
	/**
	 * Every constant needs a matching case in both switches below. If one is missing, its menu
	 * label falls back to "Unknown" and its tooltip falls back to the bare constant name, with no
	 * compile error.
	 */
	PrevPage,
	NextPage,
	AddRow,
	RemoveRow,
	AddColumn,
	RemoveColumn,
	ShowImageWallChannels,
	ShowRandomImages,
	FindSimilarImages,
	MakeImageSetsGate,
	SortAscending,
	ShowEventNumbers,
	ShowWellIDs,
	CrossHairForMouseOver,
	ShowEventNumberFromImageFileName,
	ShowEventNumberOutline,
	CenterImagesInWall,
	AutoFitHighResImage,
	ShowHighResChannels,
	OpenImageFilterTool,
	OpenEventToFileMapper,
	OpenIndexSortBrowser,
	OpenPlotWithMouseOver,
	SnapshotForLayoutEditor,
	MakeImageFilesGate,
	ShowMissingImageFilesWarning,
	ShowPlaceholderForMissingImageFiles,
	OpenMLTool,
	ConcatenateImageSamples,
	StartStopSlideshow,
	CreateImagesBisectorGate,
	DownloadImages,
	GenerateImageFilesReport,
	SaveBrowserPrefs,
	ClearImageSetSelections,
	CreateNewImageSet,
	DeleteCurrentImageSet,
	RenameImageSet,
	DuplicateImageSet,
	AutoAcceptFileMapping,
	ToggleImageSetLock,
	Undo,
	Redo,
	ExportPNGs,
	MakeImageParameters,
	ShowSubRegions,
	ShowRegionEdges,
	ShowRegionConnections,
	ShowRegionCentroids;

	/**
	 * Returns the short label for menus and buttons. The arrow-form cases do not fall through, so
	 * exactly one assignment runs for the constant that has a case. For example, AddRow yields
	 * "Add Row".
	 */
	public String getMenuName()
	{
		// This fallback is reached only by a constant without a case below. All constants declared
		// above currently have one, so it is not returned today.
		String result = "Unknown";
		switch(this)
		{
			case PrevPage -> result = "Previous Page";
			case NextPage -> result = "Next Page";
			case AddRow -> result = "Add Row";
			case RemoveRow -> result = "Remove Row";
			case AddColumn -> result = "Add Column";
			case RemoveColumn -> result = "Remove Column";
			case ShowImageWallChannels -> result = "Show Image Wall Channels";
			case ShowRandomImages -> result = "Show Random Images in Wall";
			case FindSimilarImages -> result = "Find Similar Images";
			case MakeImageSetsGate -> result = "Make Image Set Gate";
			case SortAscending -> result = "Sort Ascending";
			case ShowEventNumbers -> result = "Show Event Numbers";
			case ShowWellIDs -> result = "Show Well IDs";
			case CrossHairForMouseOver -> result = "Show Crosshair for MouseOver";
			// The label is the text users see and may not match the wording of the constant name.
			// Code that looks this entry up by name must use the constant, not the label.
			case ShowEventNumberFromImageFileName -> result = "Event Numbers Start At Zero";
			case ShowEventNumberOutline -> result = "Display Outline of Event Numbers";
			case CenterImagesInWall -> result = "Center Images in Image Wall";
			case AutoFitHighResImage -> result = "AutoFit High Resolution Image in Panel";
			case ShowHighResChannels -> result = "Show Channels for Main Image";
			case OpenImageFilterTool -> result = "Open Image Filters Tool";
			case OpenEventToFileMapper -> result = "Open Event To Image File Mapping Dialog";
			case OpenIndexSortBrowser -> result = "Open Index Sort Plate Viewer";
			case OpenPlotWithMouseOver -> result = "Open 2D Plot with MouseOver";
			case SnapshotForLayoutEditor -> result = "Take Snapshot for Layout Editor";
			case MakeImageFilesGate -> result = "Make Image Files Gate";
			case ShowMissingImageFilesWarning -> result = "Show Missing Image Files Warning";
			case ShowPlaceholderForMissingImageFiles -> result = "Show Placeholders for Missing Image Files";
			case OpenMLTool -> result = "Open Machine Learning Tool";
			// The label and tooltip describe a population export rather than the constant name's
			// wording. Keep the two texts consistent with each other when editing either one.
			case ConcatenateImageSamples -> result = "Export Selected CellView Populations";
			case StartStopSlideshow -> result = "Run Slideshow";
			case CreateImagesBisectorGate -> result = "Create Bisector Gate";
			case DownloadImages -> result = "Download Image Files";
			case GenerateImageFilesReport -> result = "Generate Image Files Report";
			// The label says "Image Wall Prefs" while the tooltip below describes the same save,
			// including a shift variant. Only the text lives here, so the behaviour is not
			// affected by editing it.
			case SaveBrowserPrefs -> result = "Save Image Wall Prefs";
			case ClearImageSetSelections -> result = "Clear Images";
			case CreateNewImageSet -> result = "Create New Image Set";
			case DeleteCurrentImageSet -> result = "Delete Image Set";
			case RenameImageSet -> result = "Rename Image Set";
			case DuplicateImageSet -> result = "Duplicate Image Set";
			case AutoAcceptFileMapping -> result = "Auto Accept File Mappings";
			// A single label covers both directions of the toggle. The state itself is not tracked
			// here, so the text stays the same whether the set is locked or not.
			case ToggleImageSetLock -> result = "Unlock/Lock Image Set";
			case Undo -> result = "Undo";
			case Redo -> result = "Redo";
			case ExportPNGs -> result = "Create PNG Files";
			case MakeImageParameters -> result = "Make Image Parameters";
			case ShowSubRegions -> result = "Show SubRegions";
			case ShowRegionEdges -> result = "Show SubRegion Edges";
			case ShowRegionConnections -> result = "Show SubRegion Connections";
			case ShowRegionCentroids -> result = "Show SubRegion Centroids";
		}
		return result;
	}
	/**
	 * Returns the hover text for the command. It starts from toString(), which for an enum that
	 * does not override it is the constant's declared name, such as "PrevPage". That name is kept
	 * only when no case matches, so a tooltip never comes back null.
	 */
	public String getTooltip()
	{
		String result = this.toString();
		switch(this)
		{
			case PrevPage -> result = "Show the previous page of images in the image wall";
			case NextPage -> result = "Show the next page of images in the image wall";
			case AddRow -> result = "Increase the number of rows displayed";
			case RemoveRow -> result = "Decrease the number of rows displayed";
			case AddColumn -> result = "Increase the number of columns displayed";
			case RemoveColumn -> result = "Decrease the number of columns displayed";
			case ShowImageWallChannels -> result = "Show enabled channels for each event on the image wall";
			case ShowRandomImages -> result = "Show events in random order on the wall";
			case FindSimilarImages -> result = "Find similar images to the current Image Set using K Nearest Neighbors algorithm";
			case MakeImageSetsGate -> result = "Create a new population in the FensaZa workspace from the current Image Set";
			case SortAscending -> result = "Sort the events on the image wall in ascending order";
			case ShowEventNumbers -> result = "Show the event number for each image on the wall";
			case ShowWellIDs -> result = "Show the Well ID for each image on the wall if Index Sort";
			case CrossHairForMouseOver -> result = "Show the crosshairs in the plot when mouse over plots";
			case ShowEventNumberFromImageFileName -> result = "Display event numbers as embedded in the image file name";
			case ShowEventNumberOutline -> result = "Draw an outline around the event number in the image wall";
			case CenterImagesInWall -> result = "Center each images on the image wall, instead of aligning the top edges";
			case AutoFitHighResImage -> result = "Fit the size of the high resolution image to the window size";
			case ShowHighResChannels -> result = "Show each channel in the main image view";
			case OpenImageFilterTool -> result = "Open the Image Filter Tool to modify image filters";
			case OpenEventToFileMapper -> result = "Open the dialog to specify the event to image file name mapping";
			case OpenIndexSortBrowser -> result = "Open the index sort plate viewer to select wells and populations";
			case OpenPlotWithMouseOver -> result = "Show a 2D plot on the parent population with mouse-over to show images";
			// The shift-key behaviour mentioned in this text is not implemented by the enum. It
			// only supplies the wording, and the code that performs the action must check the
			// modifier itself.
			case SnapshotForLayoutEditor -> result = "Take a snapshot of the image wall and display in the layout editor (hold shift to include high-res image)";
			case MakeImageFilesGate -> result = "Create a gate for only events that have image files";
			case ShowMissingImageFilesWarning -> result = "If image files are missing, show an info message on the image wall and tooltip";
			case ShowPlaceholderForMissingImageFiles -> result = "If image file is missing, show a placeholder instead of skipping";
			case OpenMLTool -> result = "Open a tool to perform training and prediction of convolutional neural networks";
			// This tooltip and the ones for SnapshotForLayoutEditor and SaveBrowserPrefs describe
			// a shift-held variant. Each variant depends on the action handler reading the event
			// modifiers, as ImageFilterToolAction does for its own shift case.
			case ConcatenateImageSamples -> result = "Create a new FCS file using all selected populations with CellView Lens plugin nodes (hold shift to upload to BD Research Cloud)";
			case StartStopSlideshow -> result = "Run a slideshow for all open image browsers";
			case CreateImagesBisectorGate -> result = "Create a bisector gate centered at the selected image";
			case DownloadImages -> result = "Download all image files for this population from BD Research Cloud";
			case GenerateImageFilesReport -> result = "Create a file containing the path to all image files for this population";
			case SaveBrowserPrefs -> result = "Save the image wall attributes to your preferences (hold shift to clear)";
			case ClearImageSetSelections -> result = "Remove all images from the Image Set";
			case CreateNewImageSet -> result = "Create an new Image Set";
			// The warning about undo is text only. Nothing in this enum prevents or records the
			// deletion.
			case DeleteCurrentImageSet -> result = "Delete the current Image Set (cannot be undone)";
			case RenameImageSet -> result = "Enter a new name for the current Image Set";
			case DuplicateImageSet -> result = "Create a copy of the current Image Set with the same images";
			case AutoAcceptFileMapping -> result = "Automatically use event to file mappings without opening the Image Files Mapping dialog";
			case ToggleImageSetLock -> result = "Toggle whether the current Image Set is locked for modifications";
			// The Undo and Redo tooltips refer to Image Set modifications. The enum keeps no
			// history, so the wording must match whatever undo stack the handler uses.
			case Undo -> result = "Undo the modification to the Image Set";
			case Redo -> result = "Reapply the modification to the Image Set";
			case ExportPNGs -> result = "Create a folder of PNG files for each event in the population";
			case MakeImageParameters -> result = "Make new imaging derived parameters from the pixel region mask";
			// The condition stated here is displayed to the user, not enforced. Whether region
			// masks appear still depends on the code that draws them.
			case ShowSubRegions -> result = "Display the region masks if the image filter remove background is enabled";
			case ShowRegionEdges -> result = "Draw the outer edge pixels of each region";
			case ShowRegionConnections -> result = "Draw a line between each region";
			case ShowRegionCentroids -> result = "Show the center of each region";
		}
		return result;
	}
}
