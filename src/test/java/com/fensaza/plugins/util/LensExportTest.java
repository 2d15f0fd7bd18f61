package com.fensaza.plugins.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.EventToFileMapping;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.WorkspaceWindow;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.data.Range;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * "Export Selected CellView Populations": the lens populations selected in the workspace are
 * written one after the other into a new file that carries each one's event-to-image mapping in
 * its keywords, so the lens on that file shows every event's own image.
 */
public class LensExportTest {

	@Test
	void concatenatedPopulationsKeepTheirImageMappings() throws Exception {
		File dirA = LensTestData.tempDir(), dirB = LensTestData.tempDir();
		File a = LensTestData.makeSample(dirA);
		File b = new File(dirB, "other.csv");
		LensTestData.makeSample(dirB).renameTo(b);
		// only the images of the exported events are kept: a wrong mapping finds no file
		for (int e = 0; e < LensTestData.NUM_EVENTS; e++)
			new File(e < 10 ? dirA : dirB, String.format("sample/00000000/cell_%08d.tiff", e)).delete();
		Workspace ws = StandIn.openWorkspace(a, b);
		ML_GUI_Mgr.autoAcceptMappings = true;
		// FSC-A is 1000 + 100 * event: events 10..23 of the first sample, 0..4 of the second
		lens(ws, 0, 1950, 9999);
		ImageBrowser2 browser = lens(ws, 1, 0, 1450);

		File out = new File(dirA, "both.fcs");
		export(ws, browser, out);

		// the lens on the new file maps each event to its own image through the file's keywords
		ImageBrowser2 concatenated = LensTestData.openBrowser(out);
		Sample both = concatenated.getPlugin().getSample(concatenated.getWorkspace());
		assertEquals(19, both.getTotal());
		GParameter id = both.getParameter(PluginExportUtility.CellView_SampleID);
		assertEquals(1000, id.getValue(13), 0);
		assertEquals(2000, id.getValue(14), 0);
		EventToFileMapping etf = PluginExportUtility.extractMappingsFromKeywords(both);
		assertEquals(14, etf.linkedMapping.concatenatedEventOffset);
		assertTrue(new File(etf.linkedMapping.altCsvFilePath).isFile());
		List<String> names = new ArrayList<>();
		for (int i = 0; i < concatenated.imagesPanel.getNumImageFiles(); i++)
			names.add(concatenated.imagesPanel.getFileAtIndex(i).getFileName());
		assertEquals(19, names.size());
		assertEquals("cell_00000010.tiff", names.get(0));
		assertEquals("cell_00000023.tiff", names.get(13));
		assertEquals("cell_00000000.tiff", names.get(14));
		assertEquals("cell_00000004.tiff", names.get(18));
		// the image-files report lists the same files
		File report = new File(dirA, "report.txt");
		try (DialogAnswerer r = new DialogAnswerer(report, "OK")) {
			concatenated.controller.generateImageFilesReport(concatenated);
		}
		waitFor(() -> LensImageJobsTest.read(report).contains("cell_00000004.tiff"));
		assertTrue(LensImageJobsTest.read(report).contains(new File(dirB, "sample/00000000/cell_00000000.tiff").getPath() + "\n"));
	}

	@Test
	void twoPopulationsOfOneSampleAreNotConcatenated() throws Exception {
		File dir = LensTestData.tempDir();
		Workspace ws = StandIn.openWorkspace(LensTestData.makeSample(dir));
		ML_GUI_Mgr.autoAcceptMappings = true;
		lens(ws, 0, 0, 1450);
		ImageBrowser2 browser = lens(ws, 0, 1950, 9999);
		File out = new File(dir, "both.fcs");
		export(ws, browser, out);
		assertFalse(out.exists());
	}

	/**
	 * Selects all lens nodes in the workspace window and exports them from the browser's "Export
	 * Selected CellView Populations" into the file.
	 */
	static void export(Workspace ws, ImageBrowser2 browser, File out) throws Exception {
		WorkspaceWindow window = ws.getJFrame();
		SwingUtilities.invokeAndWait(() -> {
			window.refresh();
			JTree tree = find(window, JTree.class, t -> true);
			for (int r = 0; r < tree.getRowCount(); r++)
				if (((DefaultMutableTreeNode) tree.getPathForRow(r).getLastPathComponent()).getUserObject() instanceof ExternalPopNode)
					tree.addSelectionRow(r);
		});
		try (DialogAnswerer answer = new DialogAnswerer(out, "OK")) {
			browser.controller.actionMgr.concatenateImageSamplesAction.actionPerformed(new java.awt.event.ActionEvent(browser, 0, ""));
		}
	}

	/** Gates FSC-A of the workspace's sample and runs the lens on that population. */
	static ImageBrowser2 lens(Workspace ws, int sampleIndex, double min, double max) throws Exception {
		Sample sample = ws.getSampleMgr().getSamples().get(sampleIndex);
		PopNode pop = new PopNode(min == 0 ? "Low" : "High", new RangeGate("FSC-A", new Range(min, max), 0), null, ws, sample);
		sample.getSampleNode().addNodeAndUpdate(pop);
		StandIn.run(new BD_CellView_Lens(), pop, true);
		ImageBrowser2 browser = ML_GUI_Mgr.getInstance(ws).findGUIForNode(pop);
		waitFor(() -> browser.imagesPanel.getNumImageFiles() > 0);
		return browser;
	}
}
