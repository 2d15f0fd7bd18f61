/*
 * Names the image filter tool's operations, each paired with a PropertyChangeEvent through its
 * constant name.
 */
package com.fensaza.plugins.util;

import java.beans.PropertyChangeEvent;

public enum ImageFilterToolOperation {
	IncreaseImageSize,
	DecreaseImageSize,
	ResetImageFilters,
	SetChannelEnable,
	ToggleSetRegionMaskChannel,
	ToggleChannelImageEnable,
	SetOverlayType,
	MoveChannel,
	SetChannelColor,
	UpdateCurrentImageChannels,
	AddFilter,
	DeleteFilter,
	ApplyAllFilters,
	RenameFilter,
	NewFilter,
	DuplicateFilter,
	SaveImageFilters,
	SetTextColor,
	ExportImageChannels,
	ImportImageChannels,
	DeleteImageFilters,
	HideDisabledChannels,
	SetMouseOverScale,
	AddUndoState,
	RemoveBackground,
	FindBestMaskThreshold,
	;

	/**
	 * The match compares the constant's name, so renaming a constant changes which property name
	 * it answers to.
	 */
	public boolean matches(PropertyChangeEvent evt) {
		return toString().equals(evt.getPropertyName());
	}
}
