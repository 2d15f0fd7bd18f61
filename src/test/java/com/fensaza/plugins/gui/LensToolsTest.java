/*
 * Tests of the image browser's tools on a local sample that LensTestData writes into a temp folder
 * and opens. GUI steps run on the Swing event thread through SwingUtilities.invokeAndWait, and the
 * results, which the browser produces later, are polled with waitFor. Two tests load one
 * FileWithEvent straight from a TIFF and filter or reload it without a browser. closeWindows runs
 * LensTestData.closeAll after each test so no window or slideshow carries over.
 */
package com.fensaza.plugins.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.gui.panels.SingleImagePanel;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.fensaza.plugins.util.LensTestData;
import com.treestar.fensaza.application.graphwindow.AbstractGraphWinController;
import com.treestar.fensaza.application.leditor.LEditor;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigImage;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The browser's tools: the image filter tool, the slideshow, the snapshot into the layout editor
 * and mouse-over images on a 2-D plot.
 */
@Timeout(120)
public class LensToolsTest {

	@AfterEach
	void closeWindows() throws Exception {
		LensTestData.closeAll();
	}

	@Test
	void filterToolRemovesBackgroundOnTheWall() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		LensTestData.removeBackground(browser);
		// Region masks exist once the background is removed; the test compares the mask areas of
		// images 4 and 0 on the wall.
		assertTrue(browser.imagesPanel.getFileAtIndex(4).regionMask.pixelArea > browser.imagesPanel.getFileAtIndex(0).regionMask.pixelArea);
	}

	@Test
	void bestMaskThresholdFitsTheMaskToTheSquare() throws Exception {
		File dir = LensTestData.tempDir();
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(dir));
		ImageFilterTool tool = LensTestData.removeBackground(browser);
		// Finding the best threshold and applying the filters run together on the event thread, in
		// this order, so that the filters applied include the new threshold.
		SwingUtilities.invokeAndWait(() -> {
			tool.controller.findBestMaskThreshold(true);
			tool.controller.applyAllFilters();
		});
		// Waits until the browser's filters record that the best-threshold search is on.
		waitFor(() -> browser.getImageFilters().findBestMaskThreshold);
		// A new FileWithEvent reads event 4's image straight from the sample folder and builds its
		// mask from the browser's current filters.
		FileWithEvent fwe = new FileWithEvent(new File(dir, "sample/00000000/cell_00000004.tiff"), 4, 4);
		fwe.createMask(browser.getImageFilters());
		// the "SSC" square of event 4 has 36 pixels; the default threshold's mask has 58
		int area = fwe.regionMask.pixelArea;
		// The mask must hold at least the square's 36 pixels but fewer than 45, well under the
		// default threshold's 58.
		assertTrue(area >= 36 && area < 45, "mask area " + area);
	}

	@Test
	void intensityFilterClampsAn8BitImageAtWhite() throws Exception {
		File tiff = new File(LensTestData.tempDir(), "cell.tiff");
		// A 2 by 1 8-bit image with pixel values 0 and 200.
		new FileSaver(new ImagePlus("cell", new ByteProcessor(2, 1, new byte[] { 0, (byte) 200 }))).saveAsTiff(tiff.getPath());
		FileWithEvent fwe = new FileWithEvent(tiff, 0, 0);
		ChannelFilters filters = new ChannelFilters(0, "Single");
		// 90 brightens by 40% of the 0..255 range, 102
		filters.add(new PixelsFilter(ImagePixelsOperation.Intensity, 90));
		fwe.applyImageFilters(filters, fwe.getProcessor(0));
		byte[] pixels = (byte[]) fwe.getProcessor(0).getPixels();
		// Byte pixels are signed in Java, so & 0xff reads them as 0..255.
		assertEquals(102, pixels[0] & 0xff);
		// 200 + 102 = 302 is over the 8-bit maximum and ends up at 255.
		assertEquals(255, pixels[1] & 0xff);
	}

	@Test
	void anImageThatCanNoLongerBeReadLeavesTheFileWithoutAnImage() throws Exception {
		File tiff = new File(LensTestData.tempDir(), "cell_00000004.tiff");
		LensTestData.writeTiff(tiff, 4);
		FileWithEvent fwe = new FileWithEvent(tiff, 4, 4);
		assertTrue(fwe.getNumChannels() > 0);
		// the browser reloads each image when its filters change
		Files.write(tiff.toPath(), new byte[] { 1, 2, 3 });
		fwe.resetImagePlus();
		assertNull(fwe.imagePlus);
		assertEquals(0, fwe.getNumChannels());
	}

	@Test
	void slideshowStepsThroughTheEvents() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		waitFor(() -> browser.getCurrentFileWithEvent() != null);
		int first = browser.getCurrentFileWithEvent().event;
		// The slideshow runner belongs to the workspace's ML_GUI_Mgr, and toggling it starts the
		// slideshow.
		ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.toggleSlideshow();
		try {
			waitFor(() -> browser.getCurrentFileWithEvent().event == first + 1);
		} finally {
			// Toggled again in finally, so the slideshow stops even when the wait fails.
			ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.toggleSlideshow();
		}
	}

	@Test
	void snapshotPutsTheWallIntoTheLayoutEditor() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		SwingUtilities.invokeAndWait(() -> browser.takeSnapshot(false, false));
		LEditor le = browser.getWorkspace().getLayoutEditor();
		// The snapshot adds a layout whose template is named after the sample file, sample.csv.
		int index = le.findTemplateIndex("sample.csv");
		assertTrue(index >= 0);
		Layout layout = le.getLayouts().get(index);
		FigImage image = null;
		// The last FigImage in the layout is kept.
		for (Fig f : layout.getFigList())
			if (f instanceof FigImage)
				image = (FigImage) f;
		assertNotNull(image);
		// The image's URL points to a local PNG file that must not be empty.
		File png = new File(image.getURL().toURI());
		assertTrue(png.getName().endsWith(".png") && png.length() > 0);
	}

	@Test
	void mouseOverOnPlotShowsTheEventsImage() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		// Hooks the browser to the population's graph window, whose plot should then be an
		// ImageFensaZaGraph.
		SwingUtilities.invokeAndWait(browser::attachToGraphWindow);
		PopNode node = browser.getPopNode();
		AbstractGraphWinController ctlr = browser.getWorkspace().getWinListMgr().findGraphWinControllers(node).get(0);
		Component graph = ctlr.getGatePanel().getFensaZaGraph();
		assertTrue(graph instanceof ImageFensaZaGraph);
		Sample sample = node.getSample();
		GParameter x = sample.getParameter(node.getGraphSpec().getXAxisName());
		GParameter y = sample.getParameter(node.getGraphSpec().getYAxisName());
		int e = 10;
		waitFor(() -> graph.getWidth() > 0);
		// Event 10's values are scaled to channels and taken as a fraction of Transform.CHANNELS
		// across the plot. A value at half of CHANNELS lands at half the width, and y is measured
		// from the bottom because screen y grows downward.
		int px = (int) (x.getTransform().scaleToChannel(x.getValue(e)) / Transform.CHANNELS * graph.getWidth());
		int py = (int) (graph.getHeight() - y.getTransform().scaleToChannel(y.getValue(e)) / Transform.CHANNELS * graph.getHeight());
		// The MouseImager among the plot's listeners is kept to watch its image2DHistogram.
		MouseImager imager = (MouseImager) java.util.Arrays.stream(graph.getMouseMotionListeners()).filter(l -> l instanceof MouseImager).findFirst().get();
		for (int i = 0; i < 2; i++) {
			// the first move fetches the plot's parameters, off the event thread, the next shows the image
			long begin = System.currentTimeMillis();
			// Every motion listener gets the event, as a real mouse move would.
			SwingUtilities.invokeAndWait(() -> {
				MouseEvent me = new MouseEvent(graph, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, px, py, 0, false);
				for (java.awt.event.MouseMotionListener l : graph.getMouseMotionListeners())
					l.mouseMoved(me);
			});
			if (i == 0) {
				// The first move must return within a second, since the parameter fetch it starts
				// runs off the event thread; the test then waits until the imager holds its
				// histogram.
				assertTrue(System.currentTimeMillis() - begin < 1000);
				waitFor(() -> imager.image2DHistogram != null);
			}
			// Gives the window that shows the image time to open after each move.
			Thread.sleep(500);
		}
		SingleImagePanel shown = null;
		// Looks for a showing window other than the browser with a SingleImagePanel that holds an
		// event; the last one found is kept.
		for (Window w : Window.getWindows()) {
			SingleImagePanel p = w.isShowing() ? find(w, SingleImagePanel.class, s -> true) : null;
			if (p != null && p.fileWithEvent != null && w != browser)
				shown = p;
		}
		assertNotNull(shown);
		assertEquals(e, shown.fileWithEvent.event);
		assertEquals(String.format("cell_%08d.tiff", e), shown.fileWithEvent.getFileName());
	}
}
