/*
 * Checks image set editing and the kNN search in the lens image browser on a generated sample.
 * Each test opens its own browser through LensTestData, shows the image set panel with
 * showImageSets, then clicks the panel's buttons on the Swing event thread while a dialog answerer
 * or typed answer stands ready for the dialog the button raises. Results are read back from the
 * controller's SampleImageSets by name. closeWindows shuts every window after each test so the
 * next one starts without them.
 */
package com.fensaza.plugins.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.model.ImageSet;
import com.fensaza.plugins.model.SampleImageSets;
import com.fensaza.plugins.util.LensTestData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testsupport.DialogAnswerer;

/**
 * Image sets from the browser's image set toolbar (new, duplicate, rename, lock, delete) and
 * "Find Similar Images" (kNN) into a new image set.
 */
@Timeout(120)
public class LensImageSetsTest {

	@AfterEach
	void closeWindows() throws Exception {
		LensTestData.closeAll();
	}

	/**
	 * Copies the set's event ids into a list in stored order, so sets compare with List.of.
	 */
	static List<Integer> events(ImageSet set) {
		List<Integer> list = new ArrayList<>();
		for (int e : set.eventIds)
			list.add(e);
		return list;
	}

	/** Ticks "Show Image Sets" and waits until the image set panel has loaded. */
	static void showImageSets(ImageBrowser2 browser) throws Exception {
		// The click runs on the Swing event thread; find locates the checkbox by its text.
		SwingUtilities.invokeAndWait(() -> find(browser, AbstractButton.class, b -> "Show Image Sets".equals(b.getText())).doClick());
		waitFor(() -> browser.imageSetPanel.isShowing());
		Thread.sleep(1500);
	}

	@Test
	void imageSetsAreCreatedDuplicatedRenamedLockedAndDeleted() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		ImageBrowserController ctl = browser.controller;
		SampleImageSets sets = ctl.getSampleImageSets();
		showImageSets(browser);
		// The typed answer fills the name dialog the new button raises and is closed once the
		// click returns.
		try (AutoCloseable a = LensTestData.typeAnswer("SetA")) {
			SwingUtilities.invokeAndWait(browser.imageSetPanel.newButton::doClick);
		}
		assertEquals("SetA", browser.getPlugin().guiState.currentImageSet);
		ctl.addEventToImageSet(3);
		ctl.addEventToImageSet(7);
		// Events are kept in the order they were added.
		assertEquals(List.of(3, 7), events(sets.getImageSet("SetA")));

		// The duplicate becomes the current set under a new name holding the same events.
		SwingUtilities.invokeAndWait(browser.imageSetPanel.duplicateButton::doClick);
		String copy = browser.getPlugin().guiState.currentImageSet;
		assertFalse("SetA".equals(copy));
		assertEquals(List.of(3, 7), events(sets.getImageSet(copy)));

		// a locked set can't be renamed or deleted; unlocked it can
		assertTrue(ctl.imageSetLocked);
		// The lock button is refreshed before the rename button's state is read.
		SwingUtilities.invokeAndWait(browser.imageSetPanel::updateLockButton);
		assertFalse(browser.imageSetPanel.renameButton.isEnabled());
		SwingUtilities.invokeAndWait(browser.imageSetPanel.lockImageSetButton::doClick);
		waitFor(() -> !ctl.imageSetLocked && browser.imageSetPanel.renameButton.isEnabled());
		try (AutoCloseable a = LensTestData.typeAnswer("SetB")) {
			SwingUtilities.invokeAndWait(browser.imageSetPanel.renameButton::doClick);
		}
		// Renaming replaces the copy's name, so the old name no longer finds a set.
		assertNull(sets.getImageSet(copy));
		assertEquals(List.of(3, 7), events(sets.getImageSet("SetB")));
		// OK answers the delete confirmation; only the current set, SetB, is removed.
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			SwingUtilities.invokeAndWait(browser.imageSetPanel.deleteButton::doClick);
		}
		assertNull(sets.getImageSet("SetB"));
		assertNotNull(sets.getImageSet("SetA"));
	}

	@Test
	void findSimilarImagesMakesImageSetOfNearestEvents() throws Exception {
		ImageBrowser2 browser = LensTestData.openBrowser(LensTestData.makeSample(LensTestData.tempDir()));
		ImageBrowserController ctl = browser.controller;
		showImageSets(browser);
		ctl.addEventToImageSet(20);
		try (DialogAnswerer a = new DialogAnswerer(null, "Accept")) {
			SwingUtilities.invokeAndWait(browser.imageSetPanel.knnButton::doClick);
		}
		// the parameters chosen for the set's images (the "Img" ones and the image channel SSC's);
		// the event itself is nearest to the set's median, then all others
		waitFor(() -> ctl.getSampleImageSets().getImageSet("Similar to Images") != null);
		ImageSet similar = ctl.getSampleImageSets().getImageSet("Similar to Images");
		List<Integer> found = events(similar);
		// Every one of the sample's 24 events is returned, with event 20 itself first.
		assertEquals(24, found.size());
		assertEquals(20, found.get(0));
		assertTrue(similar.parameters.containsAll(List.of("Img_Intensity", "Img_Area", "SSC-A")));
		assertEquals("KNN", similar.model);
	}
}
