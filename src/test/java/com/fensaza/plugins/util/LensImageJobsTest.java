/*
 * Runs the image browser's jobs on the sample's images against the 24-event data from LensTestData
 * and checks each result in the workspace or on disk. Every test opens a fresh browser on a new
 * temporary folder and sometimes deletes event images first, so the job meets missing files. It
 * then drives the job through the browser's controller and polls with waitFor where results appear
 * later. Dialogs raised during a job are met by a DialogAnswerer held open only around the call,
 * and closeWindows clears every window and registered GUI after each test.
 */
package com.fensaza.plugins.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageBrowserController;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * The browser's jobs on the sample's images: images-present gate, image parameters, bisector
 * gate, image-files report and PNG export.
 */
@Timeout(120)
public class LensImageJobsTest {

	@AfterEach
	void closeWindows() throws Exception {
		LensTestData.closeAll();
	}

	@Test
	void imagesGateOnSortedWallMarksEventsWithImageFiles() throws Exception {
		File dir = LensTestData.tempDir();
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(dir));
		new File(dir, "sample/00000000/cell_00000005.tiff").delete();
		new File(dir, "sample/00000000/cell_00000017.tiff").delete();
		// sorted by area the rows run 0, 5, 10, 15, 20, 1, ...; the gate still goes by event
		browser.controller.sortByParameter("Img_Area");
		// Waits until eventData[1][0] is 5, the sorted order given above, so the gate is made only
		// after the sort has taken effect.
		waitFor(() -> browser.getPlugin().getEventData() != null && browser.getPlugin().getEventData()[1][0] == 5);
		browser.controller.makeImagesGate();
		Sample sample = browser.getPlugin().getSample(browser.getWorkspace());
		String csvName = new File(browser.getPlugin().csvFilePath).getName();
		// The parameter is named after the CSV without its extension: "sample.csv" gives
		// "Images.Gate.sample".
		GParameter p = sample.getParameter("Images.Gate." + csvName.substring(0, csvName.length() - ".csv".length()));
		assertNotNull(p);
		// Every event is checked: 1000 for the two events whose files were deleted, 5000 for the
		// other 22.
		for (int e = 0; e < LensTestData.NUM_EVENTS; e++)
			assertEquals(e == 5 || e == 17 ? 1000 : 5000, p.getValue(e), 1e-9);
	}

	@Test
	void imageParametersAreAddedFromRegionMasks() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		LensTestData.removeBackground(browser);
		// removeBackground has already turned region masks on; the new parameters appear later,
		// hence the wait on "Region Mask Area".
		browser.controller.makeImageParameters(browser);
		Sample sample = browser.getPlugin().getSample(browser.getWorkspace());
		waitFor(() -> sample.getParameter("Region Mask Area") != null);
		// Event 4's square has side 2 + 4 = 6 and event 0's has side 2, so event 4's mask area
		// must be the larger.
		GParameter area = sample.getParameter("Region Mask Area");
		// a larger "SSC" square gives a larger region mask
		assertTrue(area.getValue(4) > area.getValue(0));
		assertNotNull(sample.getParameter("Number of Subregions"));
	}

	@Test
	void bisectorGateSplitsPopulationAtImagesValue() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		ImageBrowserController ctl = browser.controller;
		ctl.sortByParameter("Img_Area");
		waitFor(() -> browser.getPlugin().parameterNames.contains("Img_Area") && browser.getPlugin().getEventData() != null
				&& browser.getPlugin().getEventData()[0].length == 3);
		// event 3 has area 25: below it are the events with squares of side 2, 3 and 4
		waitFor(() -> browser.imagesPanel.findFileWithEvent(3) != null);
		ctl.makeImagesBisectorGate(browser.imagesPanel.findFileWithEvent(3));
		PopNode root = browser.getPlugin().getSample(browser.getWorkspace()).getSampleNode();
		// Cutting at area 25 puts sides 2, 3 and 4 (e % 5 of 0, 1 and 2) below, five events each
		// among 0..23, so 15; sides 5 and 6 (e % 5 of 3 and 4) give 5 + 4 = 9 at or above, 24 in
		// all.
		assertEquals(15, StandIn.child(root, "Img_Area-").getCount());
		assertEquals(9, StandIn.child(root, "Img_Area+").getCount());
	}

	@Test
	void imageFilesReportListsEachEventsFile() throws Exception {
		File dir = LensTestData.tempDir();
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(dir));
		// Event 2's file is deleted so that the report has to list it as missing rather than leave
		// it out.
		new File(dir, "sample/00000000/cell_00000002.tiff").delete();
		File report = new File(dir, "report.txt");
		try (DialogAnswerer a = new DialogAnswerer(report, "OK")) {
			browser.controller.generateImageFilesReport(browser);
		}
		// cell_00000023.tiff belongs to the last event, 23, so its presence shows the report is
		// complete before the whole text is read.
		waitFor(() -> report.exists() && read(report).contains("cell_00000023.tiff"));
		String text = read(report);
		assertTrue(text.contains("cell_00000000.tiff"));
		assertTrue(text.contains("cell_00000002.tiff (missing)"));
	}

	@Test
	void exportPNGsWritesOnePngPerEvent() throws Exception {
		File dir = LensTestData.tempDir();
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(dir));
		File out = new File(dir, "pngs");
		// The target folder is created beforehand and handed to the answerer as its file.
		out.mkdirs();
		try (DialogAnswerer a = new DialogAnswerer(out, "OK")) {
			browser.controller.exportPNGs(browser);
		}
		// in the images' numerical subfolder layout
		File[] pngs = new File(out, "00000000").listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(LensTestData.NUM_EVENTS, pngs.length);
		// listFiles has no set order, so sorting makes pngs[0] the same file on every run;
		// ImageIO.read gives null when no reader can decode it.
		Arrays.sort(pngs);
		assertNotNull(ImageIO.read(pngs[0]));
	}

	/**
	 * Reads the file as text in the platform's default charset; any failure, such as the file not
	 * existing yet, gives "" so it can be polled inside waitFor.
	 */
	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
