package com.treestar.lib;

import java.io.File;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.main.PluginRunner;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's plug-in helper: finds the sample, population and folders of a plug-in
 * from its query element (the "DataSet" and "ExternalPopNode" the host put in it) or from the
 * plug-in's own element (by the plug-in name, the name of its plug-in node).
 */
public class FJPluginHelper {

	/**
	 * Returns the sample of the query or plug-in element, or null.
	 */
	public static Sample getSample(SElement element) {
		for (SElement e = element; e != null; e = e.getParentSElement()) {
			SElement ds = "DataSet".equals(e.getName()) ? e : e.findAnyChildWithName("DataSet");
			if (ds != null) {
				Sample s = findSample(ds);
				if (s != null) {
					return s;
				}
			}
		}
		ExternalPopNode node = getPluginNode(element);
		return node == null ? null : node.getSample();
	}

	private static Sample findSample(SElement ds) {
		for (Workspace w : FJApplication.getInstance().getWorkspaces()) {
			Sample s = w.getSampleMgr().findSampleForID(ds.getString("sampleID"));
			if (s != null) {
				return s;
			}
		}
		File f = new File(ds.getString("uri"));
		for (Workspace w : FJApplication.getInstance().getWorkspaces()) {
			for (Sample s : w.getSampleMgr().getSamples()) {
				if (s.getLocalFileRef().equals(f.getAbsoluteFile())) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the plug-in node of the query or plug-in element, or null.
	 */
	public static ExternalPopNode getPluginNode(SElement element) {
		for (SElement e = element; e != null; e = e.getParentSElement()) {
			SElement x = "ExternalPopNode".equals(e.getName()) ? e : e.findAnyChildWithName("ExternalPopNode");
			ExternalPopNode n = x == null ? null : PluginRunner.findPluginNode(x.getString("name"));
			if (n == null) {
				n = PluginRunner.findPluginNode(e.getName());
			}
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Returns the population the plug-in runs on (the parent of its plug-in node), or null.
	 */
	public static PopNode getParentPopNode(SElement element) {
		ExternalPopNode node = getPluginNode(element);
		if (node != null) {
			return node.getParent();
		}
		Sample s = getSample(element);
		SElement gate = element.findAnyChildWithName("Gate");
		if (s != null && gate != null) {
			String path = gate.getString("path");
			return path.isEmpty() ? s.getSampleNode() : s.getSampleNode().findAnalysisNodeDeep(path);
		}
		return null;
	}

	/**
	 * Returns the sample's name, or "".
	 */
	public static String getSampleName(SElement element) {
		Sample s = getSample(element);
		return s == null ? "" : s.getName();
	}

	/**
	 * Returns the number of events of the population the plug-in runs on.
	 */
	public static int getNumTotalEvents(SElement element) {
		SElement q = "FcmlQuery".equals(element.getName()) ? element : element.findAnyChildWithName("FcmlQuery");
		if (q != null && q.hasAttribute("numEvents")) {
			return q.getInt("numEvents");
		}
		PopNode p = getParentPopNode(element);
		return p == null ? 0 : p.getCount();
	}

	/**
	 * Returns (and makes) the output folder of the plug-in in the workspace's plug-in folder.
	 */
	public static File getPluginOutputFolder(SElement element, Object plugin) {
		Sample s = getSample(element);
		String base = s != null ? s.getWorkspace().getPluginFolder() : System.getProperty("java.io.tmpdir");
		String name = plugin instanceof com.treestar.lib.core.PopulationPluginInterface
				? ((com.treestar.lib.core.PopulationPluginInterface) plugin).getName() : plugin.getClass().getSimpleName();
		File f = new File(base, name.replaceAll("[^A-Za-z0-9._-]", "_"));
		f.mkdirs();
		return f;
	}
}
