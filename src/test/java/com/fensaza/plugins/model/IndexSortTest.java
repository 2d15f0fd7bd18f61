package com.fensaza.plugins.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.util.LensTestData;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Index sort: the mapping dialog finds the sample's index sort CSV, the plate viewer restricts
 * the wall to a well or plate population, and "Create Well Populations" gates each well and
 * plate population.
 */
@Timeout(120)
public class IndexSortTest {

	@AfterEach
	void closeWindows() throws Exception {
		LensTestData.closeAll();
	}

	@Test
	void plateViewerShowsWellEventsAndCreatesWellPopulations() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makePlate(LensTestData.tempDir()));
		EventToFileMapping etf = browser.getPlugin().eventToFileMapping;
		assertEquals("Rec1", etf.prefix);
		assertNotNull(browser.getPlugin().getIndexSortInfo());

		SwingUtilities.invokeAndWait(browser::openIndexSortBrowser);
		assertNotNull(browser.indexSortBrowser);
		browser.indexSortBrowser.selectPlatePopulation("P2");
		LensTestData.waitFor(() -> sorted(browser).equals(List.of(1, 3, 5, 7)));
		assertEquals("Rec1_A2_P2_00000001.tiff", browser.imagesPanel.getFileAtIndex(0).getFileName());
		browser.indexSortBrowser.selectWell("B1");
		LensTestData.waitFor(() -> sorted(browser).equals(List.of(2, 6)));

		SwingUtilities.invokeAndWait(() -> find(browser.indexSortBrowser, "Create Well Populations").doClick());
		SampleNode root = browser.getPlugin().getSample(browser.getWorkspace()).getSampleNode();
		LensTestData.waitFor(() -> root.findAnalysisNodeDeep("P1") != null);
		assertEquals(2, root.findAnalysisNodeDeep("Well.A1").getCount());
		assertEquals(2, root.findAnalysisNodeDeep("Well.B2").getCount());
		PopNode p1 = root.findAnalysisNodeDeep("P1");
		assertEquals(4, p1.getCount());
	}

	static List<Integer> sorted(ImageBrowser2 browser) {
		List<Integer> events = LensTestData.wallEvents(browser);
		events.sort(null);
		return events;
	}

	static AbstractButton find(java.awt.Container c, String text) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof java.awt.Container) {
				AbstractButton b = find((java.awt.Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
