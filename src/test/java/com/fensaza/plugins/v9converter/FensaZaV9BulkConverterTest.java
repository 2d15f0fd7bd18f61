/*
 * Builds two old-format workspaces on disk, one in a folder and one in its subfolder, then runs
 * each of the two bulk converters over that folder and checks what it writes. The helper saves
 * each workspace as a .jo file and closes it, so the converter has only the files to work from. A
 * dialog answerer picks the folder and clicks OK, so the run doesn't stop for input. The
 * population-plug-in test checks the converted population, the .wsp files and the Gating-ML .mtx
 * files. The workspace-plug-in test checks that .wsp files are written but no .mtx files.
 */
package com.fensaza.plugins.v9converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.application.compeditor.model.CompensationMatrix;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.main.PluginRunner;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * Both converters run the way the stand-in host runs them, on a folder holding two old
 * workspaces (a.jo, and sub/b.jo), each with a sample, a gated population and a matrix.
 */
public class FensaZaV9BulkConverterTest {

	/**
	 * JUnit makes a new temporary folder for each test, so each test writes and checks its own
	 * a.jo and sub/b.jo.
	 */
	@TempDir
	Path dir;

	/** Writes an old workspace with a population "Big" (FSC-A 15..100: 2 events) and a matrix. */
	private File oldWorkspace(String folder, String name, String matrix) throws Exception {
		Files.createDirectories(dir.resolve(folder));
		// The sample has three events with FSC-A values 10, 20 and 30. The gate 15..100 keeps 20
		// and 30, which gives the count of 2 checked later.
		Workspace ws = StandIn.openWorkspace(StandIn.writeCsv(dir.resolve(folder), name + ".csv", "FSC-A,FL1", "10,1", "20,2", "30,3"));
		PopNode root = ws.getSampleMgr().getSamples().get(0).getSampleNode();
		root.addNodeAndUpdate(new PopNode("Big", new RangeGate("FSC-A", new Range(15, 100), 0), null, ws, root.getSample()));
		ws.getMatrices().addMatrix(new CompensationMatrix(matrix, Arrays.asList("FL1", "FL2"), new double[][] {{1, 0.1}, {0.05, 1}}));
		File jo = dir.resolve(folder).resolve(name + ".jo").toFile();
		// The workspace is saved as XML to name.jo and then removed from the application, so only
		// the file remains.
		new XMLUtil().write(ws.toElement(), jo);
		FJApplication.getInstance().removeWorkspace(ws);
		return jo;
	}

	@Test
	public void populationPluginConvertsWorkspacesAndWritesMatrices() throws Exception {
		oldWorkspace("old", "a", "Comp1");
		oldWorkspace("old/sub", "b", "Comp2");
		Workspace current = StandIn.openWorkspace(StandIn.writeCsv(dir, "current.csv", "FSC-A", "1"));
		// Inside this block the answerer picks the folder "old" in file choosers and clicks OK in
		// other dialogs; leaving the block stops it.
		try (DialogAnswerer a = new DialogAnswerer(dir.resolve("old").toFile(), "OK")) {
			StandIn.run(new FensaZaV9BulkConverter(), current.getSampleMgr().getSamples().get(0).getSampleNode(), true);
		}
		// b.jo sits in old/sub, so finding b.wsp there shows that subfolders are converted and
		// each result is written beside its source.
		SElement converted = SElement.parse(dir.resolve("old/sub/b.wsp").toFile());
		SElement pop = converted.getChild("Sample").getChild("SampleNode").getChild("Population");
		assertEquals("Big", pop.getString("name"));
		assertEquals(2, pop.getInt("count"));
		assertTrue(dir.resolve("old/a.wsp").toFile().isFile());
		// The matrix file takes the matrix's name, Comp1, and sits beside the workspace that held
		// it.
		SElement mtx = SElement.parse(dir.resolve("old/Comp1.mtx").toFile());
		assertEquals("gating:Gating-ML", mtx.getName());
		// Reads the second value of the first spillover element, which should be 0.1 from the
		// matrix row {1, 0.1}.
		assertEquals(0.1, new CompensationMatrix(mtx.getChild()).getElement().getChildren("transforms:spillover").get(0).getChildren().get(1).getDouble("transforms:value"));
		assertTrue(dir.resolve("old/sub/Comp2.mtx").toFile().isFile());
	}

	@Test
	public void workspacePluginConvertsWorkspaces() throws Exception {
		oldWorkspace("old", "a", "Comp1");
		oldWorkspace("old/sub", "b", "Comp2");
		Workspace current = StandIn.openWorkspace(StandIn.writeCsv(dir, "current.csv", "FSC-A", "1"));
		try (DialogAnswerer a = new DialogAnswerer(dir.resolve("old").toFile(), "OK")) {
			// This variant is started by class name on the whole workspace, with null in place of
			// a population.
			PluginRunner.run(FensaZaV9BulkConverterX.class.getName(), current, null, true);
		}
		assertTrue(dir.resolve("old/a.wsp").toFile().isFile());
		assertTrue(dir.resolve("old/sub/b.wsp").toFile().isFile());
		// Unlike the population plug-in, this converter writes no matrix files.
		assertFalse(dir.resolve("old/Comp1.mtx").toFile().exists());
	}
}
