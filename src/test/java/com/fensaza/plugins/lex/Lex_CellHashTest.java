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
 * Lex_CellHash groups the cell ids by the part before the dash.
 */
class Lex_CellHashTest {

	@TempDir
	Path dir;

	@Test
	void groupsCellIdsByPartBeforeDash() throws Exception {
		Sample sample = StandIn.openSample(dir, "hash.csv", "CellId,FSC-A", "S1-AAC,1", "S1-CCA,2", "S2-GGT,3", "S1-TTA,4");
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_CellHash(), root, true);
		assertEquals(3, StandIn.child(root, "S1").getCount());
		assertEquals(1, StandIn.child(root, "S2").getCount());
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
	}
}
