package com.treestar.fensaza.application.workspace;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.treestar.fensaza.core.Group;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.main.Main;
import com.treestar.fensaza.main.PluginRunner;

/**
 * Stand-in of the host's workspace window: the samples of the workspace in their group with
 * their population trees (name and event count), a Plugins menu that runs a plug-in on the
 * selected population, File > Add Samples, and a log of what plug-in runs did.
 */
public class WorkspaceWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private final Workspace fWorkspace;
	private final JTree fTree = new JTree();
	private final JTextArea fLog = new JTextArea(8, 60);
	private final JLabel fStatus = new JLabel(" ");

	/**
	 * Makes the window of the workspace (not shown).
	 */
	public WorkspaceWindow(Workspace workspace) {
		super("FensaZa stand-in - " + workspace.getName());
		fWorkspace = workspace;
		fLog.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fTree), new JScrollPane(fLog));
		split.setResizeWeight(0.7);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(fStatus, BorderLayout.SOUTH);
		setJMenuBar(makeMenuBar());
		setPreferredSize(new Dimension(760, 560));
		pack();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		workspace.getSupport().addPropertyChangeListener(e -> workspace.repaint());
		// nodes know whether they are selected in the tree
		fTree.addTreeSelectionListener(e -> {
			for (TreePath p : e.getPaths()) {
				Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
				if (o instanceof AppNode) {
					((AppNode) o).setSelected(e.isAddedPath(p));
				}
			}
		});
		// as in the host, a double-click on a plug-in node opens its plug-in's options again (and runs it when accepted)
		fTree.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				TreePath p = fTree.getPathForLocation(e.getX(), e.getY());
				Object o = p == null ? null : ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
				if (e.getClickCount() == 2 && o instanceof ExternalPopNode) {
					new Thread(((ExternalPopNode) o)::promptForOptions, "plugin " + o).start();
				}
			}
		});
		refresh();
	}

	private JMenuBar makeMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenuItem add = new JMenuItem("Add Samples...");
		add.addActionListener(e -> addSamples());
		file.add(add);
		JMenuItem open = new JMenuItem("Open Workspace...");
		open.addActionListener(e -> openWorkspace());
		file.add(open);
		JMenuItem save = new JMenuItem("Save Workspace");
		save.addActionListener(e -> {
			fWorkspace.getDoc().save();
			log("Saved " + fWorkspace.getDoc().getFileRefString());
		});
		file.add(save);
		bar.add(file);
		JMenu plugins = new JMenu("Plugins");
		for (Class<?> c : PluginRunner.loadPluginClasses()) {
			JMenuItem item = new JMenuItem(c.getSimpleName());
			item.setToolTipText(c.getName());
			item.addActionListener(e -> runPlugin(c));
			plugins.add(item);
		}
		bar.add(plugins);
		return bar;
	}

	private void addSamples() {
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileNameExtensionFilter("CSV samples", "csv"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		for (File f : fc.getSelectedFiles()) {
			try {
				Sample s = fWorkspace.getSampleMgr().addSample(f);
				log("Added sample " + s.getName() + ": " + s.getTotal() + " events, parameters " + s.getParameterNameList());
			} catch (Exception ex) {
				log("Can't load " + f + ": " + ex.getMessage());
			}
		}
	}

	private void openWorkspace() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Workspaces", "wsp"));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			Main.show(FJApplication.getInstance().openWorkspace(fc.getSelectedFile()));
		}
	}

	private void runPlugin(Class<?> c) {
		List<PopNode> selected = getSelectedNodes().collectPopNodes();
		PopNode pop = selected.isEmpty() ? null : selected.get(0);
		if (pop == null && !fWorkspace.getSampleMgr().getSamples().isEmpty()) {
			pop = fWorkspace.getSampleMgr().getSamples().get(0).getSampleNode();
		}
		final PopNode target = pop;
		new Thread(() -> PluginRunner.run(c.getName(), fWorkspace, target, true), "plugin " + c.getSimpleName()).start();
	}

	/**
	 * Returns the nodes selected in the tree.
	 */
	public NodeList getSelectedNodes() {
		NodeList list = new NodeList();
		TreePath[] paths = fTree.getSelectionPaths();
		if (paths != null) {
			for (TreePath p : paths) {
				Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
				if (o instanceof AppNode) {
					list.add((AppNode) o);
				}
			}
		}
		return list;
	}

	/**
	 * Shows a status line.
	 */
	public void setStatus(String text) {
		SwingUtilities.invokeLater(() -> fStatus.setText(text));
	}

	/**
	 * Shows a status line (the second argument, a level, is kept out).
	 */
	public void setStatus(String text, int level) {
		setStatus(text);
	}

	/**
	 * Adds lines to the window's log.
	 */
	public void log(String text) {
		SwingUtilities.invokeLater(() -> {
			fLog.append(text + "\n");
			fLog.setCaretPosition(fLog.getDocument().getLength());
		});
	}

	/**
	 * Rebuilds the tree from the workspace.
	 */
	public void refresh() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(fWorkspace.getName());
		for (Group g : fWorkspace.getGroupMgr().getGroups()) {
			DefaultMutableTreeNode gn = new DefaultMutableTreeNode(g);
			for (Sample s : g.getSampleList()) {
				gn.add(makeNode(s.getSampleNode()));
			}
			root.add(gn);
		}
		fTree.setModel(new DefaultTreeModel(root));
		for (int i = 0; i < fTree.getRowCount(); i++) {
			fTree.expandRow(i);
		}
	}

	private static DefaultMutableTreeNode makeNode(AppNode node) {
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(node);
		for (AppNode c : node.getActualChildren()) {
			n.add(makeNode(c));
		}
		return n;
	}
}
