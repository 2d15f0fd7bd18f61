package com.treestar.lib;

import java.io.File;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's second plug-in helper (elements and folders of a plug-in run).
 */
public class PluginHelper {

	/**
	 * Returns the element of the plug-in node of the query element, or null.
	 */
	public static SElement getExternalPopNodeElement(SElement element) {
		ExternalPopNode n = FJPluginHelper.getPluginNode(element);
		return n == null ? null : n.getElement();
	}

	/**
	 * Returns the number of events of the population the plug-in runs on.
	 */
	public static int getNumTotalEvents(SElement element) {
		return FJPluginHelper.getNumTotalEvents(element);
	}

	/**
	 * Returns the folder of the workspace's analysis files (its plug-in folder).
	 */
	public static File getWorkspaceAnalysisFolder(SElement element) {
		Sample s = FJPluginHelper.getSample(element);
		File f = s != null ? new File(s.getWorkspace().getPluginFolder())
				: new File(System.getProperty("java.io.tmpdir"), "fensaza-plugins");
		f.mkdirs();
		return f;
	}

	/**
	 * Makes the CSV file the cluster parameter of the results (the host joins it to the sample).
	 */
	public static void createClusterParameter(com.treestar.lib.core.ExternalAlgorithmResults results, String name, File csvFile) {
		results.setCSVFile(csvFile);
	}

	/**
	 * Returns the parameter-set manager of the plug-in's sample: its parameter names.
	 */
	public static com.fensaza.lib.parameters.ParameterSetMgrInterface getParameterSetMgr(SElement element) {
		Sample s = FJPluginHelper.getSample(element);
		return () -> s == null ? new java.util.ArrayList<>() : s.getParameterNameList();
	}
}
