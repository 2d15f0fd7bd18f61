package com.fensaza.plugins.util;

import java.io.File;

/**
 * Called once for each file visited.
 */
public interface ImageFileProcessor {
	/**
	 * callback for each file
	 * @param f The file
	 */
	public void processFile(File f);
}
