/*
 * Advances every open image browser to its next event on a background thread, one step every
 * slideshowSleepSeconds, until stopped or until no browser is left. The running flag is shared
 * between that thread and callers of stopSlideshow, isRunning and toggleSlideshow; clearing it
 * ends the loop at its next check.
 */
package com.fensaza.plugins.util;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class SlideshowRunner {
	
	public ML_GUI_Mgr guiMgr;
	public boolean running = false;
	public int slideshowSleepSeconds = 2; // can be changed in plugin prefs
	
	public List<ImageBrowser2> browsers;
	
	public SlideshowRunner(ML_GUI_Mgr guiMgr) {
		this.guiMgr = guiMgr;
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		// A missing prefs element or key keeps the default of 2 seconds.
		slideshowSleepSeconds = elem == null ? slideshowSleepSeconds
				: elem.getInt("slideshowSleepSeconds", slideshowSleepSeconds);

		if (slideshowSleepSeconds < 1) // at least one second between slides
			slideshowSleepSeconds = 1;
	}
	
	public void startSlideshow() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				// Checked on the new thread, so a start while a slideshow is already running exits
				// here.
				if (running)
					return;
				// Works on a copy of allGUIs, so the removals below do not alter the manager's
				// list.
				browsers = new ArrayList<>(guiMgr.allGUIs);
				running = true;
				while (running) {
					List<ImageBrowser2> removals = new ArrayList<>();
					for (ImageBrowser2 browser : browsers) {
						if (!running)
							return;
						// A hidden browser or one in multi-selection mode is dropped and not
						// revisited this run, even if it later becomes eligible again.
						if (browser.isVisible() && !browser.isMultiSelectionMode) {
							browser.updateToNextFileWithEvent();
							browser.repaint();
						} else {
							removals.add(browser);
						}
					}
					// remove closed gui windows
					browsers.removeAll(removals);
					if (browsers.isEmpty()) {
						stopSlideshow();
						return;
					}
					try {
						// Seconds to milliseconds, e.g. 2 becomes 2000; an interrupt only cuts the
						// wait short and the loop carries on.
						Thread.sleep(slideshowSleepSeconds * 1000);
					} catch (InterruptedException e) {
						// keep running until stopped
					}
				}
			}
			
		};
		Thread thread = new Thread(run);
		thread.start();
	
	}
	
	public void stopSlideshow() {
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}

	public void toggleSlideshow() {
		if (running)
	 		stopSlideshow();
	 	else
	 		startSlideshow();
		
	}

}
