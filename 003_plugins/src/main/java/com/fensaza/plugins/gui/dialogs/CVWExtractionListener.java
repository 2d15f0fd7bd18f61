/*
 * Callback that hands the ExtractionConfig of a finished extraction back to its listener.
 */
package com.fensaza.plugins.gui.dialogs;

import com.fensaza.plugins.util.ml.ExtractionConfig;

public interface CVWExtractionListener
{
	void extractionComplete(ExtractionConfig extractionConfig);
}
