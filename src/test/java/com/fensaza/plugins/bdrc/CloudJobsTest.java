/*
 * Tests of the lens plug-in's cloud jobs, each run on a fresh folder tree from CloudTestData that
 * holds the cloud, the run1 folder and the local cache. Most tests open the sample's workspace
 * through StandIn and start the lens on its own thread, which keeps the test thread free to drive
 * the lens's modal dialogs with press, waitFor and onEDT. After that they check the
 * BDRCEventToFileMapping the lens built, the cache or the files written into the cloud folder.
 * mapInCloud is the common path from an opened sample to a mapped lens, and browser waits for the
 * image wall that follows. setUp and tearDown set and clear the shared system properties and
 * dispose every window, so one test's dialogs and sign-in state cannot reach the next.
 */
package com.fensaza.plugins.bdrc;

import static com.fensaza.plugins.bdrc.CloudTestData.find;
import static com.fensaza.plugins.bdrc.CloudTestData.modalDialog;
import static com.fensaza.plugins.bdrc.CloudTestData.onEDT;
import static com.fensaza.plugins.bdrc.CloudTestData.press;
import static com.fensaza.plugins.bdrc.CloudTestData.showing;
import static com.fensaza.plugins.bdrc.CloudTestData.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_State;
import com.bdrc.model.AbstractBDRC_Object;
import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.dialogs.DoEventToFileMappingWithBDRCDialog;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.util.LensTestData;
import com.fensaza.plugins.util.PluginExportUtility;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import testsupport.StandIn;

/**
 * The lens's cloud jobs from the start, on a cloud folder laid out by {@link CloudTestData}: sign-in,
 * choosing the CVW and CSV files in the cloud browser, fetching each event's image on demand,
 * downloading all images into the cache, and the concatenated export uploaded to the cloud.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CloudJobsTest {

	/**
	 * Rebuilt before each test; the tests read its folders (cloud, run1, cache) and its sample
	 * file.
	 */
	private CloudTestData data;

	@BeforeEach
	void setUp() throws Exception {
		data = new CloudTestData();
		// A signed-in user for every test; signsInWhenTheSampleIsInTheCloud clears it to get the
		// sign-in dialog.
		System.setProperty("bdrc.user", "tester");
		// Kept false because mapInCloud waits for the mapping dialog and accepts it itself.
		ML_GUI_Mgr.autoAcceptMappings = false;
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty("bdrc.user");
		// Global properties outlive the test, so any left set here would change how the next
		// test's lens finds the cloud and its download folder.
		System.clearProperty(BDRC_API.CloudFolderProperty);
		System.clearProperty("bdrc.download.folder");
		// Windows are disposed on the event thread; onEDT needs a result, hence the true.
		onEDT(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return true;
		});
	}

	/**
	 * Runs the lens on the population; in its mapping dialog the cloud browser picks the named files
	 * of folder run1, then the mapping is accepted. Returns the lens.
	 */
	static BD_CellView_Lens mapInCloud(PopNode pop, String... names) throws Exception {
		BD_CellView_Lens lens = new BD_CellView_Lens();
		// StandIn.run does not return while the lens's modal dialogs are open, so it runs here and
		// the test thread presses their buttons. An exception is only printed, so it shows up
		// later as a wait or assertion that fails.
		Thread run = new Thread(() -> {
			try {
				StandIn.run(lens, pop, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		run.start();
		DoEventToFileMappingWithBDRCDialog dialog = waitFor(() -> showing(DoEventToFileMappingWithBDRCDialog.class));
		press(dialog, "Cloud CVW File...");
		// The cloud browser's tree is found by its component name, bdrcTree.
		JTree tree = waitFor(() -> find(dialog, JTree.class, t -> "bdrcTree".equals(t.getName())));
		List<String> wanted = Arrays.asList(names);
		onEDT(() -> {
			// Expanding a row inserts its children after it, and getRowCount is read again on each
			// pass, so the loop also reaches and expands the rows it has just added. Selection
			// runs as a second pass over the fully expanded tree.
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount(); i++) {
				TreePath path = tree.getPathForRow(i);
				Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				// Files are matched by name alone, not by folder path.
				if (obj instanceof AbstractBDRC_Object && wanted.contains(((AbstractBDRC_Object) obj).getName()))
					tree.addSelectionPath(path);
			}
			return true;
		});
		// The first OK closes the cloud browser; the wait below holds until its tree has left the
		// dialog, and only then does the second OK accept the mapping.
		press(dialog, "OK");
		waitFor(() -> find(dialog, JTree.class, t -> true) == null);
		press(dialog, "OK");
		// Waits at most 60 seconds and returns the lens whether or not the run has ended.
		run.join(60000);
		return lens;
	}

	/** The image of the event in the cloud's CVW file. */
	byte[] cvwImage(int event) throws Exception {
		// The CVW file is a zip whose entries are named by the 8-digit event number, so event 7
		// reads entry 00000007.tiff.
		try (ZipFile zip = new ZipFile(new File(data.run1, "A1.cvw"))) {
			return zip.getInputStream(zip.getEntry(String.format("%08d.tiff", event))).readAllBytes();
		}
	}

	/** The lens's image browser, once it shows images. */
	static ImageBrowser2 browser(Workspace ws, PopNode pop) throws Exception {
		// Waits first for the GUI tied to the node, then until it lists at least one image file.
		ImageBrowser2 browser = waitFor(() -> ML_GUI_Mgr.getInstance(ws).findGUIForNode(pop));
		waitFor(() -> browser.imagesPanel.getNumImageFiles() > 0);
		return browser;
	}

	@Test
	void signsInWhenTheSampleIsInTheCloud() throws Exception {
		// With no user set, the lens has to ask for sign-in.
		System.clearProperty("bdrc.user");
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		Sample sample = ws.getSampleMgr().getSamples().get(0);
		assertFalse(BDRC_API.hasBDRCToken());
		Thread run = new Thread(() -> {
			try {
				StandIn.run(new BD_CellView_Lens(), sample.getSampleNode(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		run.start();
		// the lens asks to sign in before the mapping dialog shows; then the mapping is cancelled
		while (waitFor(() -> showing(DoEventToFileMappingWithBDRCDialog.class) != null || modalDialog() != null)) {
			JDialog d = onEDT(() -> modalDialog());
			if (d instanceof DoEventToFileMappingWithBDRCDialog) {
				press(d, "Cancel");
				break;
			} else if (d != null && "Sign in to the cloud".equals(d.getTitle())) {
				press(d, "OK");
				waitFor(() -> !d.isShowing());
			}
		}
		run.join(30000);
		assertTrue(BDRC_API.hasBDRCToken());
		// After sign-in the token exists and the user is the one named by the JVM's user.name
		// property.
		assertEquals(System.getProperty("user.name"), BDRC_State.getUser().getUsername());
	}

	@Test
	void cloudBrowserSelectsTheCVWAndIndexSortFiles() throws Exception {
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		Sample sample = ws.getSampleMgr().getSamples().get(0);
		// Picks both the CVW file and the index-sort CSV, so both ids get set.
		BD_CellView_Lens lens = mapInCloud(sample.getSampleNode(), "A1.cvw", "A1_sort.csv");

		BDRCEventToFileMapping etf = (BDRCEventToFileMapping) lens.eventToFileMapping;
		// Each cloud id is a path from the organisation down, e.g. Lab, then Lab/Proj1, then
		// Lab/Proj1/run1/A1.cvw.
		assertEquals("Lab", etf.orgId);
		assertEquals("Lab/Proj1", etf.parentId);
		assertEquals("Lab/Proj1/run1/A1.cvw", etf.getCVWFileId());
		assertEquals("Lab/Proj1/run1/A1_sort.csv", etf.getBDRC_IndexSortFileId());
		File sortFile = new File(etf.indexSortInfoFilePath);
		// The index-sort file is copied into the cache, line for line as it is in the cloud.
		assertTrue(sortFile.getAbsolutePath().startsWith(data.cache.getAbsolutePath()));
		assertEquals(Files.readAllLines(new File(data.run1, "A1_sort.csv").toPath()), Files.readAllLines(sortFile.toPath()));
		// The index-sort file holds 8 events.
		assertEquals(8, lens.getIndexSortInfo().getEvents().size());
		assertEquals("Rec1", etf.prefix);
	}

	@Test
	void browserFetchesEachEventsOwnImageFromTheCloud() throws Exception {
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		PopNode pop = ws.getSampleMgr().getSamples().get(0).getSampleNode();
		// Only the CVW file is picked, so the images come out of the CVW.
		mapInCloud(pop, "A1.cvw");
		ImageBrowser2 browser = browser(ws, pop);

		int n = browser.imagesPanel.getNumImageFiles();
		for (int i = 0; i < n; i++) {
			FileWithEvent fwe = browser.imagesPanel.getFileAtIndex(i);
			// Each image on the wall was fetched into the cache and named by its 8-digit event
			// number, with the same bytes as that event's entry in the CVW.
			assertTrue(fwe.getFile().getAbsolutePath().startsWith(data.cache.getAbsolutePath()));
			assertEquals(String.format("%08d.tiff", fwe.event), fwe.getFileName());
			assertArrayEquals(cvwImage(fwe.event), Files.readAllBytes(fwe.getFile().toPath()));
			// the image shows the event's own square (as the browser filters it)
			int side = LensTestData.squareSide(fwe.event);
			// LensTestData.squareSide gives the side of the event's square, so on channel 1 the
			// pixel at (side-1, side-1) lies inside the square and (side, side) just outside it.
			assertTrue(fwe.getProcessor(1).getf(side - 1, side - 1) > fwe.getProcessor(1).getf(side, side));
		}
	}

	@Test
	void downloadAllFillsTheCacheWithEveryImage() throws Exception {
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		PopNode pop = ws.getSampleMgr().getSamples().get(0).getSampleNode();
		BD_CellView_Lens lens = mapInCloud(pop, "A1.cvw");
		ImageBrowser2 browser = browser(ws, pop);

		// the images shown so far were fetched on demand; a cleared cache is filled again
		File folder = new File(lens.eventToFileMapping.getRootImagesFolderPath(), "00000000");
		for (File f : folder.listFiles())
			f.delete();
		// The download action is fired directly, not through a button.
		browser.controller.actionMgr.downloadImageFilesAction.actionPerformed(new ActionEvent(browser, ActionEvent.ACTION_PERFORMED, ""));
		// Waits for a modal dialog that holds a JOptionPane and returns that dialog, i.e. the
		// notice the download shows when done.
		JDialog notice = waitFor(() -> modalDialog() != null && find(modalDialog(), JOptionPane.class, p -> true) != null ? modalDialog() : null);
		String msg = onEDT(() -> (String) find(notice, JOptionPane.class, p -> true).getMessage());
		press(notice, "OK");

		for (int e = 0; e < CloudTestData.NUM_EVENTS; e++) {
			File image = new File(folder, String.format("%08d.tiff", e));
			assertTrue(image.exists(), image.getName());
		}
		// The notice starts with the count of files downloaded, one per event.
		assertTrue(msg.startsWith("Downloaded " + CloudTestData.NUM_EVENTS + " files"), msg);
	}

	@Test
	void shiftExportUploadsTheConcatenatedPopulationsToTheCloud() throws Exception {
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		Sample sample = ws.getSampleMgr().getSamples().get(0);
		// events 5..11 have FSC-A >= 1500
		PopNode pop = new PopNode("Big", new RangeGate("FSC-A", new Range(1500, 1e6), 0), null, ws, sample);
		sample.getSampleNode().addNodeAndUpdate(pop);
		mapInCloud(pop, "A1.cvw");
		ImageBrowser2 browser = browser(ws, pop);
		// Once mapped, the lens's node is the first child of the gated population.
		AppNode lensNode = pop.getActualChildren().get(0);
		// the lens node is selected in the workspace window
		onEDT(() -> {
			// The workspace window is made visible so that its tree exists and can be searched.
			ws.getJFrame().setVisible(true);
			return true;
		});
		JTree tree = waitFor(() -> find(ws.getJFrame(), JTree.class, t -> true));
		onEDT(() -> {
			// Refreshed first so that the tree has a row for the new lens node.
			ws.getJFrame().refresh();
			for (int i = 0; i < tree.getRowCount(); i++) {
				Object obj = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
				if (obj == lensNode)
					tree.setSelectionRow(i);
			}
			return true;
		});

		// The action runs on its own thread because the save dialog it opens is modal. With
		// SHIFT_MASK set, the test expects the cloud export dialog (CellViewBDRC_ExportDialog).
		Thread export = new Thread(() -> browser.controller.actionMgr.concatenateImageSamplesAction.actionPerformed(
				new ActionEvent(browser, ActionEvent.ACTION_PERFORMED, "", ActionEvent.SHIFT_MASK)));
		export.start();
		JDialog saveDialog = waitFor(() -> showing(CellViewBDRC_ExportDialog.class));
		JTree cloudTree = waitFor(() -> find(saveDialog, JTree.class, t -> "bdrcTree".equals(t.getName())));
		onEDT(() -> {
			for (int i = 0; i < cloudTree.getRowCount(); i++) {
				Object obj = ((DefaultMutableTreeNode) cloudTree.getPathForRow(i).getLastPathComponent()).getUserObject();
				// Selects the cloud folder named exports as the target and sets the file name to
				// Concat; the dialog adds the .fcs ending checked below.
				if (obj instanceof AbstractBDRC_Object && "exports".equals(((AbstractBDRC_Object) obj).getName()))
					cloudTree.setSelectionRow(i);
			}
			find(saveDialog, JTextField.class, f -> "bdrcFileName".equals(f.getName())).setText("Concat");
			return true;
		});
		press(saveDialog, "Save");
		JDialog notice = waitFor(() -> modalDialog() != null && find(modalDialog(), JOptionPane.class, p -> true) != null ? modalDialog() : null);
		press(notice, "OK");
		// The export thread is given at most 30 seconds after the notice is closed.
		export.join(30000);

		File uploaded = new File(data.cloud, "Lab/Proj1/exports/Concat.fcs");
		assertTrue(uploaded.exists());
		List<String> lines = Files.readAllLines(uploaded.toPath());
		// The keyword line starts with $, the mapping keyword, 1 and a comma. Joining the matches
		// gives a single string, empty if no line matched.
		String mappingLine = lines.stream().filter(l -> l.startsWith("$" + PluginExportUtility.CellView_EventToFileMapping + "1,")).collect(Collectors.joining());
		// The value after the first comma is URL-encoded; decoded, it is the mapping's XML
		// element.
		SElement mapping = SElement.parse(java.net.URLDecoder.decode(mappingLine.substring(mappingLine.indexOf(',') + 1), "UTF-8"));
		assertEquals("Lab/Proj1/run1/A1.cvw", mapping.getString("cvwFileId"));
		// the population's event list went up beside it, and the mapping names it by its cloud id
		File remapCsv = new File(data.cloud, mapping.getString("bdrcRemappingFileId"));
		// The remapping CSV's cloud id is resolved against the cloud folder and must sit in the
		// same exports folder as the upload.
		assertEquals(new File(data.cloud, "Lab/Proj1/exports"), remapCsv.getParentFile());
		assertTrue(remapCsv.exists());
		// The first line not starting with $ is the header, with comma-separated column names that
		// must include the sample ID column.
		List<String> header = Arrays.asList(lines.stream().filter(l -> !l.startsWith("$")).findFirst().get().split(","));
		assertTrue(header.contains(PluginExportUtility.CellView_SampleID));
		// Lines without $ are the header plus one per exported event, so 7 data rows for the 7
		// gated events.
		assertEquals(7, lines.stream().filter(l -> !l.startsWith("$")).count() - 1);
	}

	@Test
	void imagesInACloudFolderAreFoundThroughItsPagedFileList() throws Exception {
		// 100 other files come first, so the images are on the second page of the folder's list
		File images = new File(data.cloud, "Lab/Proj1/images");
		images.mkdirs();
		// The names a_000.txt to a_099.txt sort before cell_..., which is what pushes the images
		// onto the second page.
		for (int i = 0; i < 100; i++)
			Files.write(new File(images, String.format("a_%03d.txt", i)).toPath(), new byte[] { 1 });
		for (int e = 0; e < CloudTestData.NUM_EVENTS; e++)
			LensTestData.writeTiff(new File(images, String.format("cell_%08d.tiff", e)), e);
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		Sample sample = ws.getSampleMgr().getSamples().get(0);
		// Signs in through the API directly; no lens runs in this test.
		assertTrue(CellViewBDRC_CloudAuthInfo.makeBDRC_API().openLoginDialogIfNeeded());
		// The mapping is built by hand: the folder path is relative to parentId, and prefix is the
		// start of each image file name.
		BDRCEventToFileMapping etf = new BDRCEventToFileMapping();
		etf.orgId = "Lab";
		etf.parentId = "Lab/Proj1";
		etf.folderPath = "/images";
		etf.prefix = "cell_";

		BD_CellView_Lens lens = new BD_CellView_Lens();
		for (int e = 0; e < CloudTestData.NUM_EVENTS; e++) {
			File file = etf.getImageFile(new int[] { e, e }, true, sample, lens).file;
			// The cached file must be byte for byte the cloud file of the same name.
			assertArrayEquals(Files.readAllBytes(new File(images, file.getName()).toPath()), Files.readAllBytes(file.toPath()));
		}
		// an event without an image is marked, so that it is not asked for again
		File missing = etf.getImageFile(new int[] { 99, 99 }, true, sample, lens).file;
		assertFalse(missing.exists());
		assertTrue(BDRC_ImageHandler.getMarkerFile(missing.getParentFile(), missing.getName()).exists());
	}

	@Test
	void aFailedPageLeavesNoPartOfTheFileListAndAPageWithoutDataIsPassed() throws Exception {
		// images 0..5 are on the first page of the folder's list, 6..11 on the second
		File images = new File(data.cloud, "Lab/Proj1/images");
		images.mkdirs();
		for (int e = 0; e < CloudTestData.NUM_EVENTS; e++)
			LensTestData.writeTiff(new File(images, String.format("cell_%08d.tiff", e)), e);
		// The filler names cell_<NUM_EVENTS/2-1>_NNN.txt sort just after that event's image and
		// before the next one. With 12 events, images 0..5 and 94 text files make the first 100
		// entries, so images 6..11 fall on the second page.
		for (int i = 0; i < 100 - CloudTestData.NUM_EVENTS / 2; i++)
			Files.write(new File(images, String.format("cell_%08d_%03d.txt", CloudTestData.NUM_EVENTS / 2 - 1, i)).toPath(), new byte[] { 1 });
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		Sample sample = ws.getSampleMgr().getSamples().get(0);
		assertTrue(CellViewBDRC_CloudAuthInfo.makeBDRC_API().openLoginDialogIfNeeded());
		// A one-element array so that the anonymous class can count requests.
		int[] requests = { 0 };
		// the second page request fails; from then on the first page comes without its data
		BDRCEventToFileMapping etf = new BDRCEventToFileMapping() {
			@Override
			public JSONObject sendHttpsGET(String url, BDRC_API api, BDRC_API.RequestTypes requestType) {
				// The second request returns null as a failed request would.
				if (++requests[0] == 2)
					return null;
				JSONObject page = super.sendHttpsGET(url, api, requestType);
				// Later requests for page 1 come back without their data key.
				if (requests[0] > 2 && url.endsWith("page=1"))
					page.remove("data");
				return page;
			}
		};
		etf.orgId = "Lab";
		etf.parentId = "Lab/Proj1";
		etf.folderPath = "/images";
		etf.prefix = "cell_";

		BD_CellView_Lens lens = new BD_CellView_Lens();
		int last = CloudTestData.NUM_EVENTS - 1;
		// The last event's image is on the failing second page. The file is not there and no
		// marker is left, so the event is not recorded as missing and can be asked for again.
		File file = etf.getImageFile(new int[] { last, last }, true, sample, lens).file;
		assertFalse(file.exists());
		assertFalse(BDRC_ImageHandler.getMarkerFile(file.getParentFile(), file.getName()).exists());
		// The second call must end within 30 seconds even though page 1 now has no data, and must
		// fetch the image from page 2.
		File again = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> etf.getImageFile(new int[] { last, last }, true, sample, lens).file);
		assertArrayEquals(Files.readAllBytes(new File(images, again.getName()).toPath()), Files.readAllBytes(again.toPath()));
	}

	@Test
	void savedLensKnowsItsImagesAreInTheCloud() throws Exception {
		Workspace ws = StandIn.openWorkspace(data.sampleFile());
		PopNode pop = ws.getSampleMgr().getSamples().get(0).getSampleNode();
		BD_CellView_Lens lens = mapInCloud(pop, "A1.cvw", "A1_sort.csv");

		BD_CellView_Lens reopened = new BD_CellView_Lens();
		// The lens is saved to its XML element and read back from that text into a new lens.
		reopened.setElement(SElement.parse(lens.getElement().toString()));
		assertTrue(reopened.isBDRCImages);
		BDRCEventToFileMapping etf = (BDRCEventToFileMapping) reopened.eventToFileMapping;
		assertEquals("Lab/Proj1", etf.parentId);
		assertEquals("Lab/Proj1/run1/A1.cvw", etf.cvwFileId);
		assertEquals("Lab/Proj1/run1/A1_sort.csv", etf.bdrcIndexSortFileId);
		// The reopened mapping points to the same root images folder, so the cache already filled
		// is found again.
		assertEquals(lens.eventToFileMapping.getRootImagesFolderPath(), etf.getRootImagesFolderPath());
	}
}
