/*
 * Tests the index-sort path of the image lens on a small plate built by LensTestData. It covers
 * the browser's mapping and index sort info, the plate browser that narrows the image wall to a
 * plate population or a well, and the action that creates well and plate populations. Wall
 * contents are read through sorted, and waitFor polls because the wall updates after a selection.
 * The third test parses an index sort CSV directly. Each test is capped at 120 s, and the lens
 * windows are closed after each one.
 */
package com.fensaza.plugins.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.FileWithEventIterator;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.panels.IndexSortPanel;
import com.fensaza.plugins.util.LensTestData;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
		// The image prefix found for the plate's files is Rec1.
		assertEquals("Rec1", etf.prefix);
		assertNotNull(browser.getPlugin().getIndexSortInfo());

		// Opened on the Swing thread; indexSortBrowser is set once this call returns.
		SwingUtilities.invokeAndWait(browser::openIndexSortBrowser);
		assertNotNull(browser.indexSortBrowser);
		browser.indexSortBrowser.selectPlatePopulation("P2");
		// Plate population P2 narrows the wall to events 1, 3, 5 and 7.
		waitFor(() -> sorted(browser).equals(List.of(1, 3, 5, 7)));
		// Image file names carry the prefix, well, population and an eight-digit event number.
		assertEquals("Rec1_A2_P2_00000001.tiff", browser.imagesPanel.getFileAtIndex(0).getFileName());
		browser.indexSortBrowser.selectWell("B1");
		// Choosing well B1 replaces the P2 restriction and leaves events 2 and 6.
		waitFor(() -> sorted(browser).equals(List.of(2, 6)));

		SwingUtilities.invokeAndWait(() -> find(browser.indexSortBrowser, AbstractButton.class, b -> "Create Well Populations".equals(b.getText())).doClick());
		SampleNode root = browser.getPlugin().getSample(browser.getWorkspace()).getSampleNode();
		// The populations appear asynchronously, so P1 is awaited before any count is read.
		waitFor(() -> root.findAnalysisNodeDeep("P1") != null);
		assertEquals(2, root.findAnalysisNodeDeep("Well.A1").getCount());
		assertEquals(2, root.findAnalysisNodeDeep("Well.B2").getCount());
		PopNode p1 = root.findAnalysisNodeDeep("P1");
		assertEquals(4, p1.getCount());
	}

	@Test
	void chosenWellIsKeptWhenSavedAndHeaderPressesSelectNoWell() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makePlate(LensTestData.tempDir()));
		SwingUtilities.invokeAndWait(browser::openIndexSortBrowser);
		browser.indexSortBrowser.selectWell("B1");
		waitFor(() -> sorted(browser).equals(List.of(2, 6)));

		// a lens restored from the saved element shows the images of the chosen well
		BD_CellView_Lens restored = new BD_CellView_Lens();
		// The restored lens gets only the saved element, so the chosen well must be stored in it.
		restored.setElement(browser.getPlugin().getElement());
		List<Integer> events = new ArrayList<>();
		// The events behind the restored lens's image files are collected, then sorted before the
		// check.
		for (FileWithEvent fwe : restored.getImageFiles(8, browser.getImageFilters(), null, null, browser.getWorkspace(), true,
				new FileWithEventIterator(0, restored, browser.getWorkspace(), true)))
			events.add(fwe.event);
		events.sort(null);
		assertEquals(List.of(2, 6), events);

		// a press in the plate's header column, beside row A, leaves the well as it is
		IndexSortPanel plate = find(browser.indexSortBrowser, IndexSortPanel.class, p -> true);
		// mousePressed is called directly on the Swing thread rather than through the event queue.
		SwingUtilities.invokeAndWait(() -> plate.mousePressed(new MouseEvent(plate, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 60, 1, false)));
		// A fixed wait, because a wrong change of selection would leave no condition to wait for.
		Thread.sleep(1000);
		assertEquals(List.of(2, 6), sorted(browser));
	}

	@Test
	void emptyCellsKeepTheColumnsOfARow() throws Exception {
		File csv = new File(LensTestData.tempDir(), "sort.csv");
		// The second column has no name and is empty in the first row. The expected maps also show
		// that event indices are stored one higher: 3 becomes 4, and 5 becomes 6.
		Files.writeString(csv.toPath(), "Well,,Sort Population,EventIndex\nA1,,P1,3\nB2,T1,P2,5\n");
		IndexSortInfo info = new IndexSortInfo(csv);
		assertEquals(List.of(4), info.wellEventsMap.get("A1"));
		assertEquals("P1", info.wellToPopulationsMap.get("A1"));
		assertEquals(List.of(6), info.wellEventsMap.get("B2"));
		assertEquals("P2", info.wellToPopulationsMap.get("B2"));
	}

	/**
	 * Wall events in ascending order, so comparisons ignore the order in which the wall shows
	 * them.
	 */
	static List<Integer> sorted(ImageBrowser2 browser) {
		List<Integer> events = LensTestData.wallEvents(browser);
		events.sort(null);
		return events;
	}
}
