/*
 * Plain holder of a file list and a list of integer counts, begin and end timestamps, and an
 * invalid-image count, all starting empty or zero.
 */
package com.fensaza.plugins.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFileCopyInfo {
	public List<File> files = new ArrayList<File>();
	public List<Integer> fileCounts = new ArrayList<Integer>();
	public long beginTimestamp = 0;
	public long endTimestamp = 0;
	public int numInvalidImages = 0;
}
