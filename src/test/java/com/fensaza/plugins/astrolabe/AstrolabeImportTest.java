/*
 * Checks AstrolabeImport on a sample whose "cluster" parameter holds the values 1, 2 and 3. In one
 * test the file dialog is answered with an annotation file, and each label becomes a child
 * population named "parameter - label" with its events. A plugin restored from the saved element
 * then runs on another sample with no dialog. A second test gives a file named after a parameter
 * the sample lacks and expects the error text and no gates. A third double-clicks the plugin node
 * in the workspace tree and waits for a dialog listing the imported file.
 */
package com.fensaza.plugins.astrolabe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.application.workspace.WorkspaceWindow;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import testsupport.DialogAnswerer;
import testsupport.Gui;
import testsupport.StandIn;

/**
 * AstrolabeImport run the way the stand-in host runs it, on a sample whose "cluster" parameter
 * holds 1 (five events), 2 (three) and 3 (two), with the annotation file cluster.csv naming them.
 */
public class AstrolabeImportTest {

	@TempDir
	Path dir;

	private Sample sample() throws Exception {
		return StandIn.openSample(dir, "cells.csv", "FSC-A,cluster", "10,1", "11,1", "12,1", "13,1", "14,1",
				"20,2", "21,2", "22,2", "30,3", "31,3");
	}

	@Test
	public void chosenAnnotationFileMakesOnePopulationPerLabel() throws Exception {
		Sample sample = sample();
		// The file name picks the parameter, as the CD3.csv failure shows, and the quoted "B
		// cells" label must come out without its quotes.
		File csv = StandIn.writeCsv(dir, "cluster.csv", "value,label", "1,T cells", "2,\"B cells\"", "3,NK");
		AstrolabeImport plugin = new AstrolabeImport();
		try (DialogAnswerer a = new DialogAnswerer(csv, "OK")) {
			StandIn.run(plugin, sample.getSampleNode(), true);
		}
		PopNode root = sample.getSampleNode();
		assertEquals(5, StandIn.child(root, "cluster - T cells").getCount());
		assertEquals(3, StandIn.child(root, "cluster - B cells").getCount());
		assertEquals(2, StandIn.child(root, "cluster - NK").getCount());

		// the files and prefixes are saved, and a restored plug-in runs again from them
		AstrolabeImport restored = new AstrolabeImport();
		restored.setElement(SElement.parse(plugin.getElement().toString()));
		Sample other = StandIn.openSample(dir, "cells2.csv", "FSC-A,cluster", "1,3", "2,3", "3,1");
		// The second sample has two events with value 3 and one with value 1, so "cluster - NK"
		// must hold 2.
		ExternalAlgorithmResults r = StandIn.run(restored, other.getSampleNode(), false);
		assertEquals("Astrolabe import completed", r.getWorkspaceString());
		assertEquals(2, StandIn.child(other.getSampleNode(), "cluster - NK").getCount());
	}

	@Test
	public void fileOfNoSampleParameterIsReported() throws Exception {
		Sample sample = sample();
		File csv = StandIn.writeCsv(dir, "CD3.csv", "value,label", "1,T cells");
		// Settings are made by hand: one csvFile child that carries the file's path and an empty
		// prefix.
		SElement settings = new SElement(AstrolabeImport.class.getName());
		SElement file = new SElement("csvFile");
		file.setAttribute("csvFile", csv.getAbsolutePath());
		file.setAttribute("prefix", "");
		settings.addContent(file);
		AstrolabeImport plugin = new AstrolabeImport();
		plugin.setElement(settings);
		ExternalAlgorithmResults r = StandIn.run(plugin, sample.getSampleNode(), false);
		assertEquals("Failed to import: CD3.csv - parameter CD3 not in sample", r.getWorkspaceString());
		// A failed import leaves the sample with no gates at all.
		assertTrue(sample.getSampleNode().getAllGates().isEmpty());
	}

	@Test
	public void doubleClickOnThePluginNodeListsTheFilesAlreadyImported() throws Exception {
		Sample sample = sample();
		File csv = StandIn.writeCsv(dir, "cluster.csv", "value,label", "1,T cells");
		try (DialogAnswerer a = new DialogAnswerer(csv, "OK")) {
			StandIn.run(new AstrolabeImport(), sample.getSampleNode(), true);
		}
		WorkspaceWindow window = sample.getWorkspace().getJFrame();
		// The window is shown so the tree is laid out and its rows have bounds to click.
		window.setVisible(true);
		JTree tree = Gui.find(window.getContentPane(), JTree.class, t -> true);
		// Polls for the tree row whose node is an ExternalPopNode, the plugin node, and returns
		// that row's bounds.
		Rectangle row = Gui.waitFor(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() instanceof ExternalPopNode) {
					return tree.getRowBounds(i);
				}
			}
			return null;
		}, "the plug-in node in the tree");
		// Sends a click count of 2 at 5 pixels inside the row, on the Swing thread.
		SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, 2, false)));
		JLabel listed = Gui.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Looks in every showing dialog for a label whose HTML lists cluster.csv as an
				// item.
				JLabel l = w instanceof JDialog && w.isShowing() ? Gui.find((JDialog) w, JLabel.class, x -> x.getText().contains("<li>cluster.csv")) : null;
				if (l != null) {
					return l;
				}
			}
			return null;
		}, "the dialog listing the imported files");
		// Disposes the listing dialog so it does not stay open after the test.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(listed).dispose());
	}
}
