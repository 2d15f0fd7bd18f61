package com.fensaza.plugins.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * Makes the lens test data in a folder: a sample CSV whose events map to small multi-channel
 * TIFF images (one per event, in the numerical subfolder layout the lens reads), and an index
 * sort CSV with its own images. Each event's image is drawn from its event number: channel
 * "Bright" holds the value 10 * (event + 1) everywhere, and channel "SSC" (the channel the lens makes region masks from) holds a square whose
 * side is 2 + (event % 5) pixels.
 */
public class LensTestData {
	public static final int NUM_EVENTS = 24;
	public static final int SIZE = 12;
	public static final String[] CHANNELS = { "Bright", "SSC" };

	/** The sample CSV; its images are in the folder "sample/00000000" beside it. */
	public static File makeSample(File dir) throws IOException {
		File csv = new File(dir, "sample.csv");
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("FSC-A,SSC-A,Img_Intensity,Img_Area");
			for (int e = 0; e < NUM_EVENTS; e++) {
				w.println((1000 + 100 * e) + "," + (500 + 37 * (e % 7)) + "," + (10 * (e + 1)) + "," + squareSide(e) * squareSide(e));
			}
		}
		File folder = new File(new File(dir, "sample"), "00000000");
		folder.mkdirs();
		for (int e = 0; e < NUM_EVENTS; e++) {
			writeTiff(new File(folder, String.format("cell_%08d.tiff", e)), e);
		}
		return csv;
	}

	/**
	 * An index-sorted sample: "plate.fcs" (8 events, in the stand-in's CSV format) with its index
	 * sort CSV "plate.csv" beside it; events 0..7 lie in wells A1, A2, B1, B2 (two each, event % 4),
	 * wells A1 and B1 form plate population P1, A2 and B2 form P2. Its images are named
	 * "Rec1_[well]_[population]_[event].tiff" in "plate/00000000".
	 */
	public static File makePlate(File dir) throws IOException {
		String[][] wells = { { "A1", "P1" }, { "A2", "P2" }, { "B1", "P1" }, { "B2", "P2" } };
		File sample = new File(dir, "plate.fcs");
		File folder = new File(new File(dir, "plate"), "00000000");
		folder.mkdirs();
		try (PrintWriter w = new PrintWriter(sample, "UTF-8"); PrintWriter s = new PrintWriter(new File(dir, "plate.csv"), "UTF-8")) {
			w.println("FSC-A,SSC-A");
			s.println("Experiment Name,Exp1");
			s.println("Sort Record Name,Rec1");
			s.println("Cytometer Name,Cyto1");
			s.println("Well,Sort Population,EventIndex");
			for (int e = 0; e < 8; e++) {
				String[] well = wells[e % 4];
				w.println((1000 + 100 * e) + "," + (500 + 10 * e));
				s.println(well[0] + "," + well[1] + "," + e);
				writeTiff(new File(folder, String.format("Rec1_%s_%s_%08d.tiff", well[0], well[1], e)), e);
			}
		}
		return sample;
	}

	public static int squareSide(int event) {
		return 2 + (event % 5);
	}

	/** The value of channel "Bright" in the image of the event. */
	public static float brightValue(int event) {
		return 10f * (event + 1);
	}

	/**
	 * Writes a little-endian TIFF with one 32-bit float page per channel, each page named by its
	 * PageName tag.
	 */
	public static void writeTiff(File file, int event) throws IOException {
		int n = SIZE * SIZE;
		int pages = CHANNELS.length;
		int numEntries = 13;
		int ifdSize = 2 + numEntries * 12 + 4;
		int extra = 16 + 16; // two rationals + page name
		int pageBlock = n * 4 + ifdSize + extra;
		ByteBuffer buf = ByteBuffer.allocate(8 + pages * pageBlock).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8 + n * 4);
		for (int p = 0; p < pages; p++) {
			int base = 8 + p * pageBlock;
			int dataOffset = base;
			int ifdOffset = base + n * 4;
			int extraOffset = ifdOffset + ifdSize;
			buf.position(dataOffset);
			int side = squareSide(event);
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					float v = (p == 0) ? brightValue(event) : ((x < side && y < side) ? 100f : 0f);
					buf.putFloat(v);
				}
			}
			byte[] name = (CHANNELS[p] + "\0").getBytes(StandardCharsets.US_ASCII);
			buf.position(ifdOffset);
			buf.putShort((short) numEntries);
			entry(buf, 256, 4, 1, SIZE);				// ImageWidth
			entry(buf, 257, 4, 1, SIZE);				// ImageLength
			entry(buf, 258, 3, 1, 32);				// BitsPerSample
			entry(buf, 259, 3, 1, 1);				// Compression: none
			entry(buf, 262, 3, 1, 1);				// Photometric: black is zero
			entry(buf, 273, 4, 1, dataOffset);		// StripOffsets
			entry(buf, 277, 3, 1, 1);				// SamplesPerPixel
			entry(buf, 278, 4, 1, SIZE);				// RowsPerStrip
			entry(buf, 279, 4, 1, n * 4);			// StripByteCounts
			entry(buf, 282, 5, 1, extraOffset);		// XResolution
			entry(buf, 283, 5, 1, extraOffset + 8);	// YResolution
			if (name.length <= 4) {							// PageName, short ones held in the entry
				buf.putShort((short) 285).putShort((short) 2).putInt(name.length);
				buf.put(java.util.Arrays.copyOf(name, 4));
			} else {
				entry(buf, 285, 2, name.length, extraOffset + 16);
			}
			entry(buf, 339, 3, 1, 3);				// SampleFormat: float
			buf.putInt(p + 1 < pages ? 8 + (p + 1) * pageBlock + n * 4 : 0);
			buf.position(extraOffset);
			buf.putInt(72).putInt(1).putInt(72).putInt(1);
			buf.put(name);
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(buf.array());
		}
	}

	private static void entry(ByteBuffer buf, int tag, int type, int count, int value) {
		buf.putShort((short) tag).putShort((short) type).putInt(count);
		if (type == 3 && count == 1)
			buf.putShort((short) value).putShort((short) 0);
		else
			buf.putInt(value);
	}

	/** A fresh temporary folder. */
	public static File tempDir() throws IOException {
		return Files.createTempDirectory("lens").toFile();
	}

	/**
	 * Opens the sample in a new stand-in workspace and runs the lens on it from the start, with
	 * the mapping dialog shown and answered "OK"; returns the lens's image browser once its wall
	 * holds images.
	 */
	public static ImageBrowser2 openBrowser(File sampleFile) throws Exception {
		Workspace ws = StandIn.openWorkspace(sampleFile);
		return openBrowser(ws.getSampleMgr().getSamples().get(0));
	}

	/** Runs the lens on the sample as openBrowser(File) does; returns its image browser. */
	public static ImageBrowser2 openBrowser(Sample sample) throws Exception {
		ML_GUI_Mgr.autoAcceptMappings = false;
		BD_CellView_Lens lens = new BD_CellView_Lens();
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			StandIn.run(lens, sample.getSampleNode(), true);
			assertTrue(a.getAnswered() > 0);
		}
		// the answerer's thread ends its last round before the next dialog
		Thread.sleep(300);
		ImageBrowser2 browser = ML_GUI_Mgr.getInstance(sample.getWorkspace()).findGUIForNode(sample.getSampleNode());
		assertNotNull(browser);
		waitFor(() -> browser.imagesPanel.getNumImageFiles() > 0);
		return browser;
	}

	/** The events shown on the browser's wall, in order. */
	public static List<Integer> wallEvents(ImageBrowser2 browser) {
		List<Integer> events = new ArrayList<>();
		for (int i = 0; i < browser.imagesPanel.getNumImageFiles(); i++)
			events.add(browser.imagesPanel.getFileAtIndex(i).event);
		return events;
	}

	/**
	 * Answers the next text question (a modal dialog with a text field): types the text and
	 * presses "OK". Ends when closed.
	 */
	public static AutoCloseable typeAnswer(String text) {
		boolean[] running = { true };
		Thread t = new Thread(() -> {
			while (running[0]) {
				try {
					Thread.sleep(200);
					javax.swing.SwingUtilities.invokeAndWait(() -> {
						for (java.awt.Window w : java.awt.Window.getWindows()) {
							if (w instanceof javax.swing.JDialog && w.isShowing() && ((javax.swing.JDialog) w).isModal()) {
								javax.swing.JTextField f = find(w, javax.swing.JTextField.class, x -> true);
								javax.swing.AbstractButton ok = find(w, javax.swing.AbstractButton.class, b -> "OK".equals(b.getText()));
								if (f != null && ok != null) {
									f.setText(text);
									ok.doClick();
								}
							}
						}
					});
				} catch (Exception e) {
					// keep answering
				}
			}
		}, "text answerer");
		t.setDaemon(true);
		t.start();
		return () -> {
			running[0] = false;
			Thread.sleep(300);
		};
	}

	/**
	 * Turns on "Remove Background" (region masks) in the image filter tool opened on the wall's
	 * first image, and applies the filters to the workspace; returns the tool.
	 */
	public static com.fensaza.plugins.gui.ImageFilterTool removeBackground(ImageBrowser2 browser) throws Exception {
		com.fensaza.plugins.model.FileWithEvent fwe = browser.imagesPanel.getFileAtIndex(0);
		javax.swing.SwingUtilities.invokeAndWait(() -> com.fensaza.plugins.gui.ImageFilterTool.open(browser, browser.getMLMgr(), fwe));
		com.fensaza.plugins.gui.ImageFilterTool tool = null;
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof com.fensaza.plugins.gui.ImageFilterTool && w.isShowing())
				tool = (com.fensaza.plugins.gui.ImageFilterTool) w;
		assertNotNull(tool);
		com.fensaza.plugins.gui.ImageFilterTool t = tool;
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			t.controller.removeBackground(true);
			t.controller.applyAllFilters();
		});
		waitFor(() -> browser.getImageFilters().useRegionMask && browser.imagesPanel.getNumImageFiles() > 4
				&& browser.imagesPanel.getFileAtIndex(4).regionMask != null);
		return tool;
	}

	/** Closes the lens's windows after a test, so that the next test starts with none. */
	public static void closeAll() throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
			ML_GUI_Mgr.getInstance(null).allGUIs.clear();
		});
	}
}
