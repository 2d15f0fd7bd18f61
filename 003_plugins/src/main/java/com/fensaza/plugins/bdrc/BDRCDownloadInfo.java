package com.fensaza.plugins.bdrc;

import com.fensaza.plugins.gui.ML_GUI_Mgr;

/**
 * Counts of a download of all image files of a population into the cache folder, and its start and
 * end times.
 */
public class BDRCDownloadInfo {
	public int numFilesDownloaded = 0;
	public int numFilesAlreadyCached = 0;
	/**
	 * Milliseconds from System.currentTimeMillis; 0 until set.
	 */
	public long beginTimestamp = 0;
	public long endTimestamp = 0;

	/**
	 * The duration of the download, e.g. "1 mins, 5 secs".
	 */
	public String getDurationString() {
		return ML_GUI_Mgr.getDurationString(beginTimestamp, endTimestamp);
	}
}
