package com.fensaza.plugins.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fensaza.plugins.BD_CellView_Lens;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the image lookups rest on: an event of a concatenated sample is looked up in the
 * mapping of the population it came from, numbered from that mapping's offset, in the numerical
 * subfolder of its number; and prefix, digits and suffix are guessed from an image file name.
 */
public class EventToFileMappingTest {

	static EventToFileMapping mapping(String folder, String prefix, int offset) {
		EventToFileMapping etf = EventToFileMapping.createEventToFileMapping();
		etf.setImagesFolderPath(folder);
		etf.prefix = prefix;
		etf.eventLength = 5;
		etf.numFilesPerFolder = 100;
		etf.concatenatedEventOffset = offset;
		return etf;
	}

	@Test
	void linkedMappingsResolveEachEventInItsOwnImagesFolder() {
		EventToFileMapping first = mapping("/a", "A_", 0);
		first.linkedMapping = mapping("/b", "B_", 500);
		first.linkedMapping.linkedMapping = mapping("/c", "C_", 900);
		// the chain survives the workspace XML
		EventToFileMapping read = EventToFileMapping.createEventToFileMapping();
		read.setElement(SElement.parse(first.getElement().toString()));
		BD_CellView_Lens lens = new BD_CellView_Lens();

		assertEquals(new File("/a/00000/A_00042.tiff"), read.getImageFile(new int[] { 42, 42 }, lens).file);
		assertEquals(new File("/b/00100/B_00199.tiff"), read.getImageFile(new int[] { 699, 699 }, lens).file);
		assertEquals(new File("/c/00000/C_00000.tiff"), read.getImageFile(new int[] { 900, 900 }, lens).file);
	}

	@Test
	void prefixDigitsAndSuffixAreGuessedFromAFileName() {
		Object[] g = EventToFileMapping.guessPrefixSuffix("run7_cell_0012_ch2");
		assertEquals("run7_cell_0012_ch", g[0]);
		assertEquals(1, g[1]);
		assertNull(g[2]);
		g = EventToFileMapping.guessPrefixSuffix("cell_00012_raw");
		assertEquals("cell_", g[0]);
		assertEquals(5, g[1]);
		assertEquals("_raw", g[2]);
	}

	@Test
	void digitsAndSuffixAreGuessedFromANameWithoutPrefix() {
		Object[] g = EventToFileMapping.guessPrefixSuffix("00012_raw");
		assertNull(g[0]);
		assertEquals(5, g[1]);
		assertEquals("_raw", g[2]);
	}

	@Test
	void everyLinkedMappingReadSharesTheChannelNames() {
		EventToFileMapping first = mapping("/a", "A_", 0);
		first.channelNames.add("Bright");
		first.linkedMapping = mapping("/b", "B_", 500);
		first.linkedMapping.linkedMapping = mapping("/c", "C_", 900);
		EventToFileMapping read = EventToFileMapping.createEventToFileMapping();
		read.setElement(SElement.parse(first.getElement().toString()));
		assertEquals(List.of("Bright"), read.linkedMapping.linkedMapping.channelNames);
	}
}
