package com.treestar.fensaza.core.nodes.templating;

import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's plug-in node: the node under a population that holds a plug-in run. It
 * keeps the plug-in instance and its saved element, and has the events of its parent.
 */
public class ExternalPopNode extends PopNode {

	private final String fPluginClassName;
	private final String fJarPath;
	private PopulationPluginInterface fPlugin;

	/**
	 * Makes a plug-in node under the population for the plug-in class (jar path kept).
	 */
	public ExternalPopNode(PopNode parent, String pluginClassName, String jarPath) {
		super(parent.getWorkspace(), parent.getSample(), pluginClassName.substring(pluginClassName.lastIndexOf('.') + 1));
		fParent = parent;
		fPluginClassName = pluginClassName;
		fJarPath = jarPath;
	}

	/**
	 * Returns the plug-in instance, made from the class name and the saved element when needed.
	 */
	public synchronized PopulationPluginInterface getPlugin() {
		if (fPlugin == null) {
			try {
				fPlugin = (PopulationPluginInterface) Class.forName(fPluginClassName).getDeclaredConstructor().newInstance();
				if (fElement != null && fElement.getChild() != null) {
					fPlugin.setElement(fElement.getChild());
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't make plug-in " + fPluginClassName, e);
			}
		}
		return fPlugin;
	}

	/**
	 * Sets the plug-in instance.
	 */
	public synchronized void setPlugin(PopulationPluginInterface plugin) {
		fPlugin = plugin;
	}

	/**
	 * Stores the plug-in's current element (plugin.getElement()) as this node's element.
	 */
	public void savePluginElement() {
		SElement e = new SElement("ExternalPopNode");
		e.setString("name", fName);
		e.setString("plugin", fPluginClassName);
		e.setString("path", getAnalysisPathString());
		if (fJarPath != null) {
			e.setString("jar", fJarPath);
		}
		SElement p = getPlugin().getElement();
		if (p != null) {
			e.addContent(p);
		}
		fElement = e;
	}

	/**
	 * Returns the node's element: the plug-in element as its first child.
	 */
	@Override
	public SElement getElement() {
		if (fElement == null) {
			savePluginElement();
		}
		return fElement;
	}

	@Override
	public SElement getElementShallow() {
		return getElement();
	}

	/**
	 * Shows the plug-in's options again (with the sample's parameter names); true when accepted.
	 */
	public boolean promptForOptions() {
		SElement query = com.treestar.fensaza.main.PluginRunner.makeQueryElement(this);
		boolean ok = getPlugin().promptForOptions(query, getSample().getParameterNameList());
		savePluginElement();
		if (ok) {
			// accepted options run the node's plug-in again, as in the host
			try {
				com.treestar.fensaza.main.PluginRunner.rerun(this, com.treestar.fensaza.main.PluginRunner.makeQueryElement(this));
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	@Override
	public boolean isExternalPopNode() {
		return true;
	}

	@Override
	public String toString() {
		return fName;
	}

	/**
	 * Makes the engine request (query element) of the node, as for a run of its plug-in. Private,
	 * as in the host; plug-ins reach it by reflection.
	 */
	@SuppressWarnings("unused")
	private SElement composeEngineRequest(boolean forRerun) {
		return com.treestar.fensaza.main.PluginRunner.makeQueryElement(this);
	}

	/**
	 * Runs the node's plug-in again with the request (export, invokeAlgorithm, results). Private,
	 * as in the host; plug-ins reach it by reflection.
	 */
	@SuppressWarnings("unused")
	private void executeQueryAndProcess(SElement request, com.treestar.fensaza.core.Sample sample) throws java.io.IOException {
		// as the host's engine queue: a re-run asked for while the node runs is done once that run has finished
		synchronized (this) {
			if (fRunning) {
				fRerunPending = true;
				return;
			}
			fRunning = true;
		}
		try {
			boolean again = true;
			while (again) {
				com.treestar.fensaza.main.PluginRunner.rerun(this, request);
				synchronized (this) {
					again = fRerunPending;
					fRerunPending = false;
				}
			}
		} finally {
			synchronized (this) {
				fRunning = false;
			}
		}
	}

	private boolean fRunning;
	private boolean fRerunPending;
}
