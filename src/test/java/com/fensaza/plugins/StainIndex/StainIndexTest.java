/*
 * Checks StainIndex on a sample with a low and a high population for each parameter, run through
 * StandIn. The first test accepts the options dialog, then checks the gates and their statistics,
 * the table column and its formula, the value against the hand-worked index, the layout figure,
 * the kept plugin node and a write-then-parse round trip of the settings. The second sets the
 * settings element directly for CD4 and CD8 with the node not kept. The third gives the same
 * plugin multi-parameter settings after a single-parameter run.
 */
package com.fensaza.plugins.StainIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.application.teditor.TEditor;
import com.treestar.fensaza.application.teditor.TableTemplate;
import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * StainIndex run the way the stand-in host runs it, on a sample with a negative population of
 * CD4 at 10..50 (median 30) and a positive one at 190..230 (median 210), 81 evenly spaced events
 * each. Worked out by hand: rSD(neg) = (p84.13 - p15.87) / 2 = 0.6826 * 40 / 2 = 13.652, so the
 * stain index is (210 - 30) / (2 * 13.652).
 */
public class StainIndexTest {

	/**
	 * Works out to 180 / 27.304, about 6.592.
	 */
	private static final double HAND_SI = (210 - 30) / (2 * 13.652);

	@TempDir
	Path dir;

	/** CD4 as above; CD8 the same populations at 10..50 / 200..240 (stain index (220 - 30) / (2 * 13.652)). */
	private Sample sample() throws Exception {
		List<String> lines = new ArrayList<>();
		lines.add("CD4,CD8,FSC-A");
		// i runs 0..80, so each population gets 81 events in steps of 0.5, e.g. i = 80 gives 10 +
		// 40 = 50 for the low CD4 value.
		for (int i = 0; i <= 80; i++) {
			// FSC-A counts 1000..1080 for low rows and 2000..2080 for high rows, so every row is
			// distinct; low and high rows alternate in the file.
			lines.add((10 + i * 0.5) + "," + (10 + i * 0.5) + "," + (1000 + i));
			lines.add((190 + i * 0.5) + "," + (200 + i * 0.5) + "," + (2000 + i));
		}
		return StandIn.openSample(dir, "stained.csv", lines.toArray(new String[0]));
	}

	@Test
	public void optionsDialogThenOneParameterRunWithAutoFoundGates() throws Exception {
		Sample sample = sample();
		PopNode root = sample.getSampleNode();
		StainIndex plugin = new StainIndex();
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			StandIn.run(plugin, root, true); // dialog defaults: CD4, auto-found gates, keep the node
		}
		PopNode pos = StandIn.child(root, "Stain_Index_Positive_Gate");
		PopNode neg = StandIn.child(root, "Stain_Index_Negative Gate");
		// All 81 events in each gate means the automatic gates split the two populations exactly.
		assertEquals(81, pos.getCount());
		assertEquals(81, neg.getCount());
		// Statistic order under the gates: the median is the positive gate's first child and the
		// robust SD the negative gate's second.
		assertEquals("Median : CD4", pos.getChild(0).getName());
		assertEquals("RobustSD : CD4", neg.getChild(1).getName());

		TEditor te = sample.getWorkspace().getTableEditor();
		assertEquals("Stain_Index_CD4", te.getElement().getChildren().get(0).getAttribute("name"));
		TableTemplate table = te.getTables().get(0);
		ColumnSpec si = table.getColumnSpec("Stain_Index_CD4");
		// The formula reads the negative gate's robust SD from the same table row, relativeRow 0.
		assertTrue(si.getFormula().contains("<Cell column=\"Stain_Index_Negative Gate | Robust SD (CD4)\" relativeRow=\"0\" />"));
		assertEquals(HAND_SI, table.getValue(si, sample), 1e-9);

		Layout layout = sample.getWorkspace().getLayoutEditor().getCurLayout();
		assertEquals("First Tile - Stain Index AutoGating", layout.getName());
		FigChartBox fig = (FigChartBox) layout.getFigList().get(0);
		assertEquals("CD4", fig.getChartAttributes().getGraphSpec().getGraphSpec().getXAxisName());
		// The node is still there because the dialog default keeps it; the second test expects the
		// opposite.
		assertNotNull(findNode(root, "Stain_Index"));

		StainIndex restored = new StainIndex();
		// The settings are written to text, parsed and set on a new plugin; the text must come
		// back unchanged.
		restored.setElement(SElement.parse(plugin.getElement().toString()));
		assertEquals(plugin.getElement().toString(), restored.getElement().toString());
	}

	@Test
	public void severalParametersMakeOneTableAndTheNodeIsRemovedWhenNotKept() throws Exception {
		Sample sample = sample();
		PopNode root = sample.getSampleNode();
		// Building the element by hand replaces the dialog: multiSelect chooses the
		// multi-parameter path and keepPluginNode false asks for the node to be removed.
		SElement settings = new SElement("Stain_Index");
		settings.setBool("multiSelect", true);
		settings.setBool("keepPluginNode", false);
		SElement params = new SElement("Parameters");
		for (String p : new String[] {"CD4", "CD8"}) {
			SElement e = new SElement("P");
			e.setString("name", p);
			params.addContent(e);
		}
		settings.addContent(params);
		StainIndex plugin = new StainIndex();
		plugin.setElement(settings);
		sample.getWorkspace().getJFrame().setVisible(true); // the histogram opens beside the workspace window
		// false runs without the options dialog, so only the element set above drives the run.
		StandIn.run(plugin, root, false);

		TEditor te = sample.getWorkspace().getTableEditor();
		// Both parameters land in one table rather than one table each.
		assertEquals(1, te.getTables().size());
		TableTemplate table = te.getTables().get(0);
		assertEquals("MultiParameter Stain_Index", table.getName());
		assertEquals("Stain_Index_CD8", table.getColumnSpecs().get(0).getName());
		assertTrue(table.getColumnSpecs().get(0).isHeatMap());
		assertEquals(HAND_SI, table.getValue(table.getColumnSpec("Stain_Index_CD4"), sample), 1e-9);
		// The low CD8 population matches the low CD4 one, so the robust SD is the same and the
		// index is 190 / 27.304, about 6.959.
		assertEquals((220 - 30) / (2 * 13.652), table.getValue(table.getColumnSpec("Stain_Index_CD8"), sample), 1e-9);
		assertEquals(81, StandIn.child(root, "CD8_Positive_Gate").getCount());

		// The node may disappear only after the run returns, so this polls up to 50 times at 200
		// ms, about 10 seconds, before asserting it is gone.
		for (int i = 0; i < 50 && findNode(root, "Stain_Index") != null; i++) {
			Thread.sleep(200);
		}
		assertNull(findNode(root, "Stain_Index"));
	}

	@Test
	public void multiParameterRunAfterAOneParameterRunMakesItsTable() throws Exception {
		Sample sample = sample();
		PopNode root = sample.getSampleNode();
		StainIndex plugin = new StainIndex();
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			StandIn.run(plugin, root, true); // one parameter, CD4, node kept
		}
		SElement settings = new SElement("Stain_Index");
		settings.setBool("multiSelect", true);
		SElement params = new SElement("Parameters");
		SElement p = new SElement("P");
		p.setString("name", "CD8");
		params.addContent(p);
		settings.addContent(params);
		// The same plugin instance is reused; keepPluginNode is not set here.
		plugin.setElement(settings);
		StandIn.run(plugin, root, false);

		TEditor te = sample.getWorkspace().getTableEditor();
		// The newest table is the last in the list, after the one from the single-parameter run.
		TableTemplate table = te.getTables().get(te.getTables().size() - 1);
		assertEquals("MultiParameter Stain_Index", table.getName());
		assertEquals((220 - 30) / (2 * 13.652), table.getValue(table.getColumnSpec("Stain_Index_CD8"), sample), 1e-9);
	}

	/**
	 * Searches only the direct children by exact name and returns null when none matches.
	 */
	private static AppNode findNode(PopNode parent, String name) {
		for (AppNode n : parent.getActualChildren()) {
			if (n.getName().equals(name)) {
				return n;
			}
		}
		return null;
	}
}
