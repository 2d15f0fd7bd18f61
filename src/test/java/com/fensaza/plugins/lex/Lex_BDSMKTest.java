/*
 * Runs Lex_BDSMK through StandIn.run while DialogAnswerer supplies the chosen file, or none. The
 * test then checks the populations made under the sample node. A file listing C1, C3 and C4 splits
 * into SampleA with two events and SampleB with one; C2 is absent from the file and lands in
 * neither.
 */
package com.fensaza.plugins.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.SampleNode;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * Lex_BDSMK splits a sample by the sample names of the cell ids in the CSV the user picks.
 */
class Lex_BDSMKTest {

	@TempDir
	Path dir;

	@Test
	void splitsSampleByChosenCellIdFile() throws Exception {
		Sample sample = StandIn.openSample(dir, "smk.csv", "CellId,FSC-A", "C1,10", "C2,20", "C3,30", "C4,40");
		// The first line starts with ## and comes before the column header; the expected counts
		// require it to be skipped.
		File smk = StandIn.writeCsv(dir, "tags.csv", "## header line", "Cell_Index,Tag,Sample_Name", "C1,t1,SampleA",
				"C3,t1,SampleA", "C4,t2,SampleB");
		SampleNode root = sample.getSampleNode();
		Lex_BDSMK plugin = new Lex_BDSMK();
		try (DialogAnswerer answerer = new DialogAnswerer(smk, null)) {
			StandIn.run(plugin, root, true);
		}
		assertEquals(2, StandIn.child(root, "SampleA").getCount());
		assertEquals(1, StandIn.child(root, "SampleB").getCount());
		// The run also adds a parameter named after the plug-in to the sample.
		assertTrue(sample.hasParameter(plugin.getName()));
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
	}

	@Test
	void cancelledFileChoiceMakesNoPopulations() throws Exception {
		Sample sample = StandIn.openSample(dir, "smk.csv", "CellId,FSC-A", "C1,10", "C2,20");
		Lex_BDSMK plugin = new Lex_BDSMK();
		// A null file plays the user cancelling the file chooser, and the run then has no
		// Gating-ML.
		try (DialogAnswerer answerer = new DialogAnswerer(null, null)) {
			assertNull(StandIn.run(plugin, sample.getSampleNode(), true).getGatingML());
		}
		// No population is added by the cancelled run: the sample node ends with a single child.
		assertEquals(1, sample.getSampleNode().getChildCount());
	}
}
