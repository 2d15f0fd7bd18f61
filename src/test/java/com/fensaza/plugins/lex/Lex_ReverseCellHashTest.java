/*
 * Checks that Lex_ReverseCellHash keys each cell on the text after its last dash. AAC-x-1 and
 * CCA-1 land in population 1, and the three ids ending in -2 land in population 2.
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
 * Lex_ReverseCellHash groups the cell ids by the part after the last dash.
 */
class Lex_ReverseCellHashTest {

	@TempDir
	Path dir;

	@Test
	void groupsCellIdsByPartAfterLastDash() throws Exception {
		Sample sample = StandIn.openSample(dir, "rev.csv", "CellId,FSC-A", "AAC-x-1,1", "CCA-1,2", "GGT-2,3", "TTA-2,4", "ACG-2,5");
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_ReverseCellHash(), root, true);
		assertEquals(2, StandIn.child(root, "1").getCount());
		assertEquals(3, StandIn.child(root, "2").getCount());
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
	}
}
