/*
 * Checks that Lex_DeConcatenate reads the $SampleIdMap line, which maps each SampleID code to a
 * source file path, and names each population after that file's base name. Both a Unix path and a
 * Windows path with backslashes give the bare names a and b.
 */
package com.fensaza.plugins.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.SampleNode;

import testsupport.StandIn;

/**
 * Lex_DeConcatenate makes one population per source file of a concatenated sample.
 */
class Lex_DeConcatenateTest {

	@TempDir
	Path dir;

	@Test
	void onePopulationPerSourceFile() throws Exception {
		Sample sample = StandIn.openSample(dir, "concat.csv", "$SampleIdMap,1=/data/a.fcs;2=C:\\data\\b.fcs",
				"SampleID,CellId,FSC-A", "1,c1,5", "1,c2,6", "2,c3,7");
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_DeConcatenate(), root, true);
		assertEquals(2, StandIn.child(root, "a").getCount());
		assertEquals(1, StandIn.child(root, "b").getCount());
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
	}

	@Test
	void codesStartingAtZeroAreShifted() throws Exception {
		// The codes here are 0 and 1, though the map lists 1 and 2; the expected counts show 0
		// taken as a and 1 as b.
		Sample sample = StandIn.openSample(dir, "concat0.csv", "$SampleIdMap,1=/data/a.fcs;2=/data/b.fcs",
				"SampleID,CellId", "0,c1", "1,c2", "1,c3");
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_DeConcatenate(), root, true);
		assertEquals(1, StandIn.child(root, "a").getCount());
		assertEquals(2, StandIn.child(root, "b").getCount());
	}

	@Test
	void codesStartingAtZeroWithAFewEventsInTheFirstFileAreShifted() throws Exception {
		// One event with code 0 and 200 with code 1: the shift must still happen when the lowest
		// code is rare.
		String[] lines = new String[203];
		lines[0] = "$SampleIdMap,1=/data/a.fcs;2=/data/b.fcs";
		lines[1] = "SampleID,CellId";
		lines[2] = "0,c0";
		for (int i = 3; i < lines.length; i++) {
			lines[i] = "1,c" + i;
		}
		Sample sample = StandIn.openSample(dir, "concat0few.csv", lines);
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_DeConcatenate(), root, true);
		assertEquals(1, StandIn.child(root, "a").getCount());
		assertEquals(200, StandIn.child(root, "b").getCount());
	}
}
