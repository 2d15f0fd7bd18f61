package com.treestar.fensaza.application.workspace;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.CSVSample;
import com.treestar.fensaza.core.Sample;

/**
 * Stand-in of the host's sample manager: the samples of a workspace.
 */
public class SampleMgr {

	private final Workspace fWorkspace;
	private final List<Sample> fSamples = new ArrayList<>();

	/**
	 * Makes the manager of the workspace.
	 */
	public SampleMgr(Workspace workspace) {
		fWorkspace = workspace;
	}

	/**
	 * Loads a CSV sample file, adds it to the workspace and its "All Samples" group.
	 */
	public Sample addSample(File csvFile) throws IOException {
		Sample s = new CSVSample(fWorkspace, csvFile);
		synchronized (this) {
			fSamples.add(s);
		}
		fWorkspace.getGroupMgr().getAllSamples().getSampleList().add(s);
		fWorkspace.firePropertyChange(null, WSPropertyChange.APPNODE_CHILD_ADDED, null, s.getSampleNode());
		return s;
	}

	/**
	 * Returns the samples.
	 */
	public synchronized List<Sample> getSamples() {
		return new ArrayList<>(fSamples);
	}

	/**
	 * Returns the samples.
	 */
	public List<Sample> getSampleMapValues() {
		return getSamples();
	}

	/**
	 * Returns the sample of the file URI, or null.
	 */
	public Sample findSample(URI uri) {
		for (Sample s : getSamples()) {
			if (s.getFileUri().equals(uri)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns the sample with the id, or null.
	 */
	public Sample findSampleForID(String id) {
		for (Sample s : getSamples()) {
			if (s.getSampleID().equals(id)) {
				return s;
			}
		}
		return null;
	}
}
