package com.fensaza.plugins.util;

import com.fensaza.plugins.model.FileWithEvent;

/**
 * Notified when an image's FileWithEvent is replaced at a given index.
 */
public interface ImageFileUpdateListener {
	/**
	 * @param newFwe Updated FileWithEvent
	 * @param imageIndex Index of the updated image
	 * @return an ImageFileUpdateListener
	 */
	public ImageFileUpdateListener fileWithEventUpdated(FileWithEvent newFwe, int imageIndex);
}
