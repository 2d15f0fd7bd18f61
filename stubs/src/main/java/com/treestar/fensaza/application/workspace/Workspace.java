package com.treestar.fensaza.application.workspace;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.treestar.fensaza.application.workspace.manager.WSPropertyChange;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Group;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's workspace: samples (with their keywords, derived parameters and
 * population trees), groups, a document file and a window. Changes are sent as property change
 * events named after {@link WSPropertyChange}.
 */
public class Workspace {

	private String fName;
	private final SampleMgr fSampleMgr = new SampleMgr(this);
	private final GroupMgr fGroupMgr = new GroupMgr();
	private final WorkspaceDoc fDoc;
	private final PropertyChangeSupport fSupport = new PropertyChangeSupport(this);
	private String fPluginFolder;
	private WorkspaceWindow fWindow;
	private com.treestar.fensaza.application.leditor.LEditor fLayoutEditor;

	/**
	 * Makes an empty workspace.
	 */
	public Workspace(String name) {
		fName = name;
		fDoc = new WorkspaceDoc(this, null);
	}

	/**
	 * Opens a workspace file written by {@link #toElement()}, loading its samples again with their
	 * derived parameters and analysis trees; any other file gives an empty workspace of that file.
	 */
	public static Workspace open(File file) {
		String n = file.getName();
		Workspace w = new Workspace(n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n);
		w.fDoc.setLocalFileRef(file);
		try {
			SElement e = SElement.parse(file);
			for (SElement s : e.getChildren("Sample")) {
				SElement ds = s.getChild("DataSet");
				if (ds != null && new File(ds.getString("uri")).isFile()) {
					Sample sample = w.fSampleMgr.addSample(new File(ds.getString("uri")));
					// derived parameters (as joined from a plug-in's result) come back with their saved values
					SElement params = s.getChild("Parameters");
					for (SElement p : params == null ? new java.util.ArrayList<SElement>() : params.getChildren("Parameter")) {
						if (p.hasAttribute("values")) {
							sample.addDerivedParameter(p.getString("name"), java.util.Arrays.stream(p.getString("values").split(",")).mapToDouble(Double::parseDouble).toArray(), null);
						}
					}
					SElement root = s.getChild("SampleNode") != null ? s.getChild("SampleNode") : s.getChild("Population");
					// the saved tree (populations, statistics, plug-in nodes) rebuilt, then moved under the sample node
					for (AppNode c : root == null ? new java.util.ArrayList<AppNode>() : new com.treestar.fensaza.core.nodes.PopNode(w, root).getActualChildren()) {
						sample.getSampleNode().addAnalysisNode(c, null, true);
					}
				}
			}
			SElement matrices = e.getChild("Matrices");
			for (SElement m : matrices == null ? new java.util.ArrayList<SElement>() : matrices.getChildren()) {
				w.fMatrices.addMatrix(new com.treestar.fensaza.application.compeditor.model.CompensationMatrix(m));
			}
		} catch (IllegalArgumentException | IOException e) {
			// not a stand-in workspace file: it opens empty
		}
		return w;
	}

	/**
	 * Returns the workspace name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the document name (the name).
	 */
	public String getDocName() {
		return fName;
	}

	/**
	 * Returns the sample manager.
	 */
	public SampleMgr getSampleMgr() {
		return fSampleMgr;
	}

	/**
	 * Returns the group manager.
	 */
	public GroupMgr getGroupMgr() {
		return fGroupMgr;
	}

	/**
	 * Returns the document.
	 */
	public WorkspaceDoc getDoc() {
		return fDoc;
	}

	/**
	 * Returns the folder for plug-in output (by default a new folder of the workspace's own in the temp folder).
	 */
	public String getPluginFolder() {
		if (fPluginFolder == null) {
			try {
				fPluginFolder = Files.createTempDirectory("fensaza-plugins").toString();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// like the host's, the plug-in folder exists once asked for
		new File(fPluginFolder).mkdirs();
		return fPluginFolder;
	}

	/**
	 * Returns the layout editor of the workspace (made on first use).
	 */
	public synchronized com.treestar.fensaza.application.leditor.LEditor getLayoutEditor() {
		if (fLayoutEditor == null) {
			fLayoutEditor = new com.treestar.fensaza.application.leditor.LEditor(this);
		}
		return fLayoutEditor;
	}

	private com.treestar.fensaza.application.teditor.TEditor fTableEditor;
	private final com.treestar.fensaza.application.compeditor.model.CompensationMatrixMgr fMatrices = new com.treestar.fensaza.application.compeditor.model.CompensationMatrixMgr();

	private final com.treestar.fensaza.application.graphwindow.WinListMgr fWinListMgr = new com.treestar.fensaza.application.graphwindow.WinListMgr();

	/**
	 * Returns the list of the workspace's open graph windows.
	 */
	public com.treestar.fensaza.application.graphwindow.WinListMgr getWinListMgr() {
		return fWinListMgr;
	}

	/**
	 * Returns the preferences.
	 */
	public com.treestar.fensaza.prefs.FJPrefs getPrefs() {
		return com.treestar.fensaza.prefs.FJPrefs.getPrefs();
	}

	/**
	 * Returns the table editor of the workspace (made on first use).
	 */
	public synchronized com.treestar.fensaza.application.teditor.TEditor getTableEditor() {
		if (fTableEditor == null) {
			fTableEditor = new com.treestar.fensaza.application.teditor.TEditor(this);
		}
		return fTableEditor;
	}

	/**
	 * Returns the compensation matrices of the workspace.
	 */
	public com.treestar.fensaza.application.compeditor.model.CompensationMatrixMgr getMatrices() {
		return fMatrices;
	}

	/**
	 * Sets the folder for plug-in output.
	 */
	public void setPluginFolder(String folder) {
		fPluginFolder = folder;
	}

	/**
	 * Returns the property change support; listeners get {@link WSPropertyChange} names.
	 */
	public PropertyChangeSupport getSupport() {
		return fSupport;
	}

	/**
	 * Sends a change of the node.
	 */
	public void firePropertyChange(AppNode node, WSPropertyChange kind, Object oldValue, Object newValue) {
		fSupport.firePropertyChange(new PropertyChangeEvent(node == null ? this : node, kind.name(), oldValue, newValue));
	}

	/**
	 * Returns the workspace window (made when first asked for; shown by Main).
	 */
	public synchronized WorkspaceWindow getJFrame() {
		if (fWindow == null) {
			fWindow = new WorkspaceWindow(this);
		}
		return fWindow;
	}

	/**
	 * Returns the workspace window.
	 */
	public JFrame getFrame() {
		return getJFrame();
	}

	/**
	 * Returns the workspace window.
	 */
	public WorkspaceWindow getWindow() {
		return getJFrame();
	}

	/**
	 * Returns the window's population tree.
	 */
	public WorkspaceWindow getSampleTreeTable() {
		return getJFrame();
	}

	/**
	 * Shows the workspace's current state in its window.
	 */
	public void repaint() {
		WorkspaceWindow w;
		synchronized (this) {
			w = fWindow;
		}
		if (w != null) {
			SwingUtilities.invokeLater(w::refresh);
		}
	}

	/**
	 * Shows the workspace's current state in its window.
	 */
	public void inval() {
		repaint();
	}

	/**
	 * Computes the nodes of all samples that need it, then shows the workspace's state.
	 */
	public void doDeferredUpdate() {
		for (Sample s : getSampleMgr().getSamples()) {
			if (s.getSampleNode() != null) {
				List<AppNode> dirty = new ArrayList<>();
				s.getSampleNode().collectDirtyNodes(dirty, -1);
				for (AppNode n : dirty) {
					n.updateIfDirty();
				}
			}
		}
		repaint();
	}

	/**
	 * Shows the workspace's current state in its window.
	 */
	public void paintAfterDeferredUpdate() {
		repaint();
	}

	/**
	 * Closes the workspace's window.
	 */
	public void removeAllDependentsForClose() {
		WorkspaceWindow w;
		synchronized (this) {
			w = fWindow;
			fWindow = null;
		}
		if (w != null) {
			// disposed before returning: a later dispose from another thread could otherwise meet
			// the event thread while it shuts down, and wait for ever
			if (SwingUtilities.isEventDispatchThread()) {
				w.dispose();
			} else {
				try {
					SwingUtilities.invokeAndWait(w::dispose);
				} catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
					w.dispose();
				}
			}
		}
	}

	/**
	 * Returns the workspace as XML: groups, and per sample its data set, keywords, parameters
	 * (derived ones marked, with their values) and population tree.
	 */
	public SElement toElement() {
		SElement ws = new SElement("Workspace");
		ws.setString("name", fName);
		SElement groups = new SElement("Groups");
		for (Group g : fGroupMgr.getGroups()) {
			SElement ge = new SElement("GroupNode");
			ge.setString("name", g.getName());
			for (Sample s : g.getSampleList()) {
				SElement r = new SElement("SampleRef");
				r.setString("sampleID", s.getSampleID());
				ge.addContent(r);
			}
			groups.addContent(ge);
		}
		ws.addContent(groups);
		for (Sample s : fSampleMgr.getSamples()) {
			SElement se = new SElement("Sample");
			se.addContent(s.getDataSetTag(s.getSampleNode()));
			se.addContent(s.keywordListToElement());
			SElement params = new SElement("Parameters");
			for (GParameter p : s.getAllParameters()) {
				SElement pe = new SElement("Parameter");
				pe.setString("name", p.getName());
				pe.setBool("derived", p.isDerived());
				if (p.isDerived()) {
					pe.setString("values", java.util.Arrays.stream(p.getParameterData(s.getSampleNode(), false)).mapToObj(String::valueOf).collect(java.util.stream.Collectors.joining(",")));
				}
				params.addContent(pe);
			}
			se.addContent(params);
			se.addContent(s.getSampleNode().getElement());
			ws.addContent(se);
		}
		SElement matrices = new SElement("Matrices");
		for (com.treestar.fensaza.application.compeditor.model.CompensationMatrix m : fMatrices.getMatrices()) {
			matrices.addContent(m.getElement());
		}
		ws.addContent(matrices);
		return ws;
	}

	@Override
	public String toString() {
		return fName;
	}
}
