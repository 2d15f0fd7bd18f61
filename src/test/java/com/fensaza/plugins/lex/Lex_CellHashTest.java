/*
 * Checks that Lex_CellHash groups cell ids of the form prefix-suffix, and that its populations
 * survive a save and reopen of the workspace. The second test also runs StainIndex on the root so
 * that a kept plugin node with settings is saved too. It then compares the whole node tree, as
 * strings, before and after reopening.
 */
package com.fensaza.plugins.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.StainIndex.StainIndex;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * Lex_CellHash groups the cell ids by the part before the dash.
 */
class Lex_CellHashTest {

	@TempDir
	Path dir;

	@Test
	void groupsCellIdsByPartBeforeDash() throws Exception {
		// Ids S1-AAC, S1-CCA and S1-TTA give S1 three events; S2-GGT gives S2 one.
		Sample sample = StandIn.openSample(dir, "hash.csv", "CellId,FSC-A", "S1-AAC,1", "S1-CCA,2", "S2-GGT,3", "S1-TTA,4");
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_CellHash(), root, true);
		assertEquals(3, StandIn.child(root, "S1").getCount());
		assertEquals(1, StandIn.child(root, "S2").getCount());
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
	}

	@Test
	void populationsAndKeptPluginNodeSettingsComeBackAfterSaveAndOpen() throws Exception {
		List<String> lines = new ArrayList<>(List.of("CD4,CellId"));
		// i runs 0..80, so S1 gets 81 low CD4 values (10 to 50). The high rows (190 to 230)
		// alternate S2 and S3 by i % 2, so S2 gets the even i (41 events) and S3 gets 40.
		for (int i = 0; i <= 80; i++) {
			lines.add((10 + i * 0.5) + ",S1-" + i);
			lines.add((190 + i * 0.5) + ",S" + (2 + i % 2) + "-" + i);
		}
		Sample sample = StandIn.openSample(dir, "hash.csv", lines.toArray(new String[0]));
		SampleNode root = sample.getSampleNode();
		StandIn.run(new Lex_CellHash(), root, true);
		assertTrue(LexTestSupport.pluginNodeRemoved(root));
		// DialogAnswerer presses OK on the boxes StainIndex shows.
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			StandIn.run(new StainIndex(), root, true); // CD4, auto-found gates, the node kept
		}
		sample.getWorkspace().getDoc().save();
		// root2 comes from reading the saved file back, not from the live nodes.
		Workspace opened = FJApplication.getInstance().openWorkspace(sample.getWorkspace().getDoc().getLocalFileRef());
		SampleNode root2 = opened.getSampleMgr().getSamples().get(0).getSampleNode();
		assertEquals(41, StandIn.child(root2, "S2").getCount());
		assertEquals(tree(root), tree(root2)); // every population with its count, every statistic with its value
		ExternalPopNode node = (ExternalPopNode) root2.findChild("Stain_Index");
		// The settings element kept under the original node must equal the plug-in element after
		// reopening.
		assertEquals(((ExternalPopNode) root.findChild("Stain_Index")).getElement().getChild().toString(), node.getPlugin().getElement().toString());
	}

	/**
	 * Pre-order list of node strings, so two trees compare equal only if order and every node's
	 * toString match.
	 */
	private static List<String> tree(AppNode node) {
		List<String> list = new ArrayList<>(List.of(node.toString()));
		for (AppNode c : node.getActualChildren()) {
			list.addAll(tree(c));
		}
		return list;
	}
}
