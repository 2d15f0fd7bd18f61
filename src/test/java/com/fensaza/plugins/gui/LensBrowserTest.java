package com.fensaza.plugins.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.util.LensTestData;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testsupport.DialogAnswerer;
import testsupport.StandIn;


/**
 * The lens from the start: on first run the event-to-image-file mapping dialog maps the sample's
 * events to their TIFF images, and the image browser shows each event's own image.
 */
@Timeout(120)
public class LensBrowserTest {

	/**
	 * Every test opens windows; closing them all here keeps one test's windows from being found by
	 * the next.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		LensTestData.closeAll();
	}

	@Test
	void mappingDialogMapsEventsAndBrowserShowsEachEventsImage() throws Exception {
		File dir = LensTestData.tempDir();
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(dir));
		EventToFileMapping etf = browser.getPlugin().eventToFileMapping;
		assertEquals("cell_", etf.prefix);
		assertEquals(8, etf.eventLength);
		assertTrue(etf.useNumericalSubfolders);
		assertEquals(new File(dir, "sample").getAbsolutePath(), etf.getRootImagesFolderPath());
		assertEquals("Bright", etf.channelNames.get(0));

		// the wall shows the events in order; each image is the event's own: its "SSC" square has
		// the event's size and its "Bright" level (rescaled over the sample) rises with the event
		int n = browser.imagesPanel.getNumImageFiles();
		assertTrue(n > 1);
		// Starts below any float, so the first event's "Bright" level always passes the rising
		// check.
		float lastBright = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			FileWithEvent fwe = browser.imagesPanel.getFileAtIndex(i);
			assertEquals(i, fwe.event);
			// The event number is zero-padded to eight digits after the prefix, e.g. event 4 gives
			// cell_00000004.tiff.
			assertEquals(String.format("cell_%08d.tiff", fwe.event), fwe.getFileName());
			int side = LensTestData.squareSide(fwe.event);
			// The square's last pixel must be brighter than the pixel just diagonally outside it.
			assertTrue(fwe.getProcessor(1).getf(side - 1, side - 1) > fwe.getProcessor(1).getf(side, side));
			// A top-row pixel just right of the square must read the same level as the one at (11,
			// 11).
			assertEquals(fwe.getProcessor(1).getf(side, 0), fwe.getProcessor(1).getf(11, 11), 1e-6);
			assertTrue(fwe.getProcessor(0).getf(1, 1) > lastBright);
			lastBright = fwe.getProcessor(0).getf(1, 1);
		}
	}

	@Test
	void imageWallPagesResizesSortsAndShowsChannels() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		ImageBrowserController ctl = browser.controller;
		// Shrinks the wall so that one page holds four events, the size the waits below expect.
		ctl.decrementNumRows(8);
		ctl.decrementNumColumns(3);
		// the wall showed all 24 events: the next page wraps to the first four
		// (each page is given time to finish loading, which sets where the next page starts)
		ctl.nextImages(1);
		waitFor(() -> LensTestData.wallEvents(browser).equals(List.of(0, 1, 2, 3)));
		// Without this pause the next page can start from where a half-loaded page left off.
		Thread.sleep(500);
		ctl.nextImages(1);
		waitFor(() -> LensTestData.wallEvents(browser).equals(List.of(4, 5, 6, 7)));
		Thread.sleep(500);
		ctl.prevImages(1);
		waitFor(() -> LensTestData.wallEvents(browser).equals(List.of(0, 1, 2, 3)));
		ctl.incrementNumColumns(1);
		// A fifth column makes room for six images on the page.
		waitFor(() -> LensTestData.wallEvents(browser).size() == 6);

		// sorting by a parameter the export did not hold re-runs the lens node to fetch it
		ctl.sortByParameter("Img_Area");
		// After the toggle, the largest area comes first: the first square has side 6, and sides
		// never rise along the wall.
		ctl.toggleSortAscending();
		// The wall is briefly empty while it reloads, so emptiness is checked before reading the
		// first event.
		waitFor(() -> !LensTestData.wallEvents(browser).isEmpty() && LensTestData.squareSide(LensTestData.wallEvents(browser).get(0)) == 6);
		List<Integer> sorted = LensTestData.wallEvents(browser);
		for (int i = 1; i < sorted.size(); i++)
			assertTrue(LensTestData.squareSide(sorted.get(i - 1)) >= LensTestData.squareSide(sorted.get(i)));

		// Random order must still fill the six-image page.
		ctl.toggleRandomImages();
		waitFor(() -> LensTestData.wallEvents(browser).size() == 6);
		ctl.setShowChannels(true);
		// With channels shown, each event takes more room, and only two fit.
		waitFor(() -> browser.getPlugin().guiState.showChannelsView && LensTestData.wallEvents(browser).size() == 2);
	}

	@Test
	void cancelledMappingDialogAddsNoLensNode() throws Exception {
		Workspace ws = StandIn.openWorkspace(LensTestData.makeSample(LensTestData.tempDir()));
		PopNode root = ws.getSampleMgr().getSamples().get(0).getSampleNode();
		// Turns off automatic acceptance so that the mapping dialog really opens and can be
		// cancelled.
		ML_GUI_Mgr.autoAcceptMappings = false;
		try (DialogAnswerer a = new DialogAnswerer(null, "Cancel")) {
			assertEquals(null, StandIn.run(new BD_CellView_Lens(), root, true));
			// Proves that the null result came from the Cancel answer and not from a dialog that
			// never opened.
			assertTrue(a.getAnswered() > 0);
		}
		// A cancelled run must leave neither a child node nor a browser bound to the root.
		assertTrue(root.getActualChildren().isEmpty());
		assertEquals(null, ML_GUI_Mgr.getInstance(ws).findGUIForNode(root));
	}
}
