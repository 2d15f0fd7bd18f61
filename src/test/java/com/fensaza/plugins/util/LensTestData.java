package com.fensaza.plugins.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes the lens test data in a folder: a sample CSV whose events map to small multi-channel
 * TIFF images (one per event, in the numerical subfolder layout the lens reads), and an index
 * sort CSV with its own images. Each event's image is drawn from its event number: channel
 * "Bright" holds the value 10 * (event + 1) everywhere, and channel "Dark" holds a square whose
 * side is 2 + (event % 5) pixels.
 */
public class LensTestData {
	public static final int NUM_EVENTS = 24;
	public static final int SIZE = 12;
	public static final String[] CHANNELS = { "Bright", "Dark" };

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
	 * An index sort CSV for the sample's events 0..7 on wells A1, A2, B1, B2 (two events each);
	 * wells A1 and B1 are plate population P1, A2 and B2 are P2. Its images, named
	 * "Rec1_[well]_[population]_[event].tiff", are put in the sample's image folder.
	 */
	public static File makeIndexSort(File dir) throws IOException {
		File csv = new File(dir, "indexSort.csv");
		String[][] wells = { { "A1", "P1" }, { "A2", "P2" }, { "B1", "P1" }, { "B2", "P2" } };
		File folder = new File(new File(dir, "sample"), "00000000");
		folder.mkdirs();
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("Experiment Name,Exp1");
			w.println("Sort Record Name,Rec1");
			w.println("Cytometer Name,Cyto1");
			w.println("Well,Sort Population,EventIndex");
			for (int e = 0; e < 8; e++) {
				String[] well = wells[e % 4];
				w.println(well[0] + "," + well[1] + "," + e);
				writeTiff(new File(folder, String.format("Rec1_%s_%s_%08d.tiff", well[0], well[1], e)), e);
			}
		}
		return csv;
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
			entry(buf, 285, 2, name.length, extraOffset + 16);	// PageName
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
}
