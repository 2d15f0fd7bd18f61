package com.treestar.fensaza.core;

import java.io.File;
import java.io.IOException;

import com.treestar.fensaza.application.workspace.Workspace;

/**
 * Stand-in of the host's sample read from a CSV file (the kind of sample the stand-in loads).
 */
public class CSVSample extends Sample {

	/**
	 * Loads the sample from the CSV file into the workspace.
	 */
	public CSVSample(Workspace workspace, File csvFile) throws IOException {
		super(workspace, csvFile);
	}

	/**
	 * Merges a CSV file into the sample as new parameters (see
	 * {@link com.treestar.fensaza.main.PluginRunner#joinCSV}: rows join the events by the value of
	 * the first column when it names a parameter, else in event order). Returns false when the file
	 * can not be read.
	 */
	public synchronized boolean mergeDataFile(com.treestar.lib.file.FJFileRef fileRef, boolean unused1, boolean unused2) {
		try {
			com.treestar.fensaza.main.PluginRunner.joinCSV(fileRef.getLocalFile(), getSampleNode(), getWorkspace());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
