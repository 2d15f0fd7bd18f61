package com.fensaza.plugins.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.gui.panels.SingleImagePanel;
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

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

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
		assertTrue(browser.imagesPanel.getFileAtIndex(4).regionMask.pixelArea > browser.imagesPanel.getFileAtIndex(0).regionMask.pixelArea);
	}

	@Test
	void slideshowStepsThroughTheEvents() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		waitFor(() -> browser.getCurrentFileWithEvent() != null);
		int first = browser.getCurrentFileWithEvent().event;
		ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.toggleSlideshow();
		try {
			waitFor(() -> browser.getCurrentFileWithEvent().event == first + 1);
		} finally {
			ML_GUI_Mgr.getInstance(browser.getWorkspace()).slideshowRunner.toggleSlideshow();
		}
	}

	@Test
	void snapshotPutsTheWallIntoTheLayoutEditor() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		SwingUtilities.invokeAndWait(() -> browser.takeSnapshot(false, false));
		LEditor le = browser.getWorkspace().getLayoutEditor();
		int index = le.findTemplateIndex("sample.csv");
		assertTrue(index >= 0);
		Layout layout = le.getLayouts().get(index);
		FigImage image = null;
		for (Fig f : layout.getFigList())
			if (f instanceof FigImage)
				image = (FigImage) f;
		assertNotNull(image);
		File png = new File(image.getURL().toURI());
		assertTrue(png.getName().endsWith(".png") && png.length() > 0);
	}

	@Test
	void mouseOverOnPlotShowsTheEventsImage() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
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
		int px = (int) (x.getTransform().scaleToChannel(x.getValue(e)) / Transform.CHANNELS * graph.getWidth());
		int py = (int) (graph.getHeight() - y.getTransform().scaleToChannel(y.getValue(e)) / Transform.CHANNELS * graph.getHeight());
		for (int i = 0; i < 2; i++) {
			// the first move fetches the plot's parameters, the next shows the image
			SwingUtilities.invokeAndWait(() -> {
				MouseEvent me = new MouseEvent(graph, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, px, py, 0, false);
				for (java.awt.event.MouseMotionListener l : graph.getMouseMotionListeners())
					l.mouseMoved(me);
			});
			Thread.sleep(500);
		}
		SingleImagePanel shown = null;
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
