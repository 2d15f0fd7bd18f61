/*
 * Runs one similar-image search for the browser's current image set, using the parameter names and
 * k held by the SimilarImages model. The search is delegated to an ImageSetProcessor kept in a
 * field, and callers read the result through getOutputImageSet once run has finished.
 */
package com.fensaza.plugins.model.similar;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowserController;
import com.fensaza.plugins.model.ImageSet;

import java.util.List;

public class FindSimilarRunner implements Runnable {
	private SimilarImages similarImages;
	private ImageBrowserController browser;
	private ImageSetProcessor imageSetProcessor;

	public FindSimilarRunner(SimilarImages model, ImageBrowserController browser) {
		this.similarImages = model;
		this.browser = browser;
	}

	/**
	 * Null before run has built a processor, and also when that processor produced no output set.
	 */
	public ImageSet getOutputImageSet() {
		return imageSetProcessor == null ? null : imageSetProcessor.outputImageSet;
	}

	@Override
	public void run() {
		BD_CellView_Lens plugin = browser.getPlugin();

		List<String> parameters = similarImages.getParameterNames();

		ImageSet is = browser.getCurrentImageSet();
		// An empty image set or no selected parameters ends the run early, leaving any earlier
		// processor in place.
		if (is.eventIds.size() == 0 || parameters.isEmpty()) {
			return;
		}

		browser.fetchParameterValues(parameters);

		imageSetProcessor = new ImageSetProcessor(is, plugin, browser.getPopNode(), parameters);
		imageSetProcessor.doKNN(similarImages.getK());
	}

}
