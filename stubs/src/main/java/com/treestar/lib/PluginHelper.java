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
}
