/*
 * Names the image browser's operations; each constant answers a PropertyChangeEvent whose property
 * name equals the constant's name.
 */
package com.fensaza.plugins.util;

import java.beans.PropertyChangeEvent;

public enum ImageBrowserOperation {

	IncreaseImageSize,
	DecreaseImageSize,

	NextImages,
	PrevImages,
	IncrementNumColumns,
	DecrementNumColumns,
	IncrementNumRows,
	DecrementNumRows,
	ToggleRandomImages,
	ToggleSortAscending,

	SimilarImages,
	SetShowChannels,
	SortByParameter,
	ApplyFilters,

	ImageSetCreateNew,
	ImageSetAddEvent,
	ImageSetRemoveEvent,
	ImageSetRename,
	ImageSetDelete,
	ImageSetSelect,
	ToggleImageSetLock,
	ToggleImageDisplaySettings,
	;

	/**
	 * The comparison is exact and case-sensitive against the enum name, and a null property name
	 * gives false.
	 */
	public boolean matches(PropertyChangeEvent evt) {
		return toString().equals(evt.getPropertyName());
	}
}
