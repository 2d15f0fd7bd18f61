/*
 * Scans the plugin's event rows from a start index, forward or backward, and looks up an image
 * file for each row until one is found or the step budget is spent. Rows whose first-column value
 * was already handed out are skipped. Each looked-up row is reported to a FileIteratorListener,
 * when one is set, as iterated or missing. Every step that yields no file adds to
 * numMissingImages.
 */
package com.fensaza.plugins;

import com.fensaza.plugins.bdrc.BDRC_ImageHandler;
import com.fensaza.plugins.model.ImageFileFetchResult;
import com.treestar.fensaza.application.workspace.Workspace;

import java.io.File;

public class ImageFileIterator extends FileWithEventIterator {

	public interface FileIteratorListener extends FileWithEventIteratorListener {
		void fileIterated(File file, int evnum, boolean forward);
		
		void fileMissing(int evnum);
	}
	
	public ImageFileIterator(int start, BD_CellView_Lens plugin, Workspace workspace, boolean forward) {
		super(start, plugin, workspace, forward);
	}
	
	public File nextFile() {
		if (this.events == null || this.events.length == 0)
			return null;

		// Step budget: the loop runs while max >= 0, so at most count + 1 rows are tried per call.
		int max = this.plugin.count;

		keepIndexBounds();

		if (this.events[this.index] == null)
			return null;

		File file = null;

		FileIteratorListener iterListener = null;
		if (this.listener != null && this.listener instanceof FileIteratorListener) {
			iterListener = (FileIteratorListener) this.listener;
		}

		while (file == null && max >= 0 && this.events[this.index] != null) {
			// ev is the last column minus one and is the number passed to the listener; orig, from
			// column 0, is the value used for duplicate checks.
			int ev = (int) this.events[this.index][this.lastIndex] - 1;
			int orig = (int) this.events[this.index][0];
			
			// A repeated orig leaves file null, so the row is skipped, no listener call is made
			// and the row still counts as missing below.
			if (this.eventNums.contains(orig)) {
				file = null;
			} else {
				this.eventNums.add(orig);
				int[] evtNums = new int[] { orig, ev };
				ImageFileFetchResult fetchResult = this.plugin.eventToFileMapping.getImageFile(evtNums,
						this.plugin);
				file = fetchResult == null ? null : fetchResult.file;
	
				// Any non-null file ends the loop and is returned even if it is absent on disk; a
				// marker file next to it makes it count as iterated rather than missing.
				if (file != null) {
	
					if (file.exists()) {
						if (iterListener != null) {
							iterListener.fileIterated(file, ev, this.forward);
						}
					} else {
						File failedMarkerFile = BDRC_ImageHandler.getMarkerFile(file.getParentFile(), file.getName());
						if (failedMarkerFile.exists()) {
							if (iterListener != null) {
								iterListener.fileIterated(file, ev, this.forward);
							}
						} else if (iterListener != null) {
							iterListener.fileMissing(ev);
						}
					}
				}
				// The lookup gave no result or no file, so the listener hears about a missing
				// event.
				if (file == null && iterListener != null)
					iterListener.fileMissing(ev);
			}
				

			if (forward)
				this.index++;
			else
				this.index--;

			keepIndexBounds();
			max--;

			// Duplicates and failed lookups both count here.
			if (file == null)
				this.numMissingImages++;
		}

		return file;
	}
}
