package com.fensaza.plugins;

import com.fensaza.plugins.model.FileWithEvent;
import com.treestar.fensaza.application.workspace.Workspace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the rows of an event table in a wrapping circle, forward or backward, returning each
 * unseen event once. Each row holds the original event number in column 0 and a 1-based event
 * number in its last column.
 */
public class FileWithEventIterator {

	public interface FileWithEventIteratorListener {
		
		void fileWithEventIterated(FileWithEvent fileWithEvent, int index, boolean forward);
	}

	protected BD_CellView_Lens plugin;
	protected double[][] events;
	protected int index = 0, lastIndex = 0;
	protected Workspace workspace;
	protected boolean forward = true;
	protected Set<Integer> eventNums;
	protected FileWithEventIteratorListener listener;
	
	public int numMissingImages = 0;
	public boolean maxReached = false;

	public FileWithEventIterator(int start, BD_CellView_Lens plugin, Workspace workspace, boolean forward) {
		this.plugin = plugin;
		this.workspace = workspace;
		this.index = start;
		this.forward = forward;
	}
	
	public void setListener(FileWithEventIteratorListener listener) {
		this.listener = listener;
	}

	public void setEvents(double[][] eventData, List<FileWithEvent> existing) {
		this.events = eventData;
		// Every row is taken to have the width of row 0; the last column is read as the event
		// number.
		this.lastIndex = events[0].length - 1;
		
		this.eventNums = new HashSet<Integer>();
		if (existing != null) {
			for (FileWithEvent fwe : existing) {
				eventNums.add(fwe.eventIndex);
			}
		}
	}

	public boolean canIterate() {
		keepIndexBounds();
		// Rows may be null; a null row at the current index ends iteration.
		return this.events[this.index] != null ? true : false;
	}

	public boolean isForward() {
		return this.forward;
	}

	protected void keepIndexBounds() {
		// Wraps past either end so that iteration runs in a circle.
		if (this.index >= this.events.length)
			this.index = 0;
		else if (this.index < 0)
			this.index = this.events.length - 1;
	}

	/**
	 * Returns the next row whose event has not been seen and for which the plugin supplies a
	 * FileWithEvent. It gives up after events.length + 1 tries, sets maxReached and returns null.
	 */
	public FileWithEvent nextFileWithEvent() {
		this.maxReached = false;
		if (this.events == null || this.events.length == 0)
			return null;

		keepIndexBounds();

		int max = this.events.length;

		if (this.events[this.index] == null)
			return null;

		FileWithEvent fwe = null;
		int saveIndex = this.index;
		int orig = -1;

		while (fwe == null && max >= 0 && this.events[this.index] != null) {
			// The last column is 1-based, so a stored 5.0 becomes event 4.
			int ev = (int) this.events[this.index][this.lastIndex] - 1;
			orig = (int) this.events[this.index][0];
			int[] evtNums = new int[] { orig, ev };
			saveIndex = this.index;

			// Seen events are skipped without a lookup and are not counted as missing.
			boolean seenEvent = this.eventNums.contains(orig);

			fwe = seenEvent ? null : this.plugin.getFileWithEvent(evtNums, this.workspace);

			if (this.forward)
				this.index++;
			else
				this.index--;

			keepIndexBounds();
			max--;

			if (fwe == null && !seenEvent)
				this.numMissingImages++;
		}
		
		maxReached = max < 0;

		if (fwe != null) {
			this.eventNums.add(orig);
			if (this.listener != null) {
				this.listener.fileWithEventIterated(fwe, saveIndex, this.forward);
			}
		}
		return fwe;
	}

	/**
	 * The count argument is ignored; the index always moves by one and is not wrapped until the
	 * next bounds check.
	 */
	public void advanceNext(int count) {
		if (this.forward) {
			this.index++;
		} else {
			this.index--;
		}
	}

	/**
	 * Returns the row whose 0-based last-column event equals evt, or -1.
	 */
	public int getIndexOfWellEvent(int evt) {
		if (this.events == null || this.events.length == 0)
			return -1;

		int lastIndex = this.events[0].length - 1;

		for (int i = 0; i < this.events.length; i++) {
			int ev = (int) this.events[i][lastIndex] - 1;
			if (evt == ev)
				return i;
		}

		return -1;
	}
}
