package com.fensaza.plugins.bdrc;

import com.bdrc.BDRC_API;
import com.bdrc.BDRC_State;
import com.fensaza.plugins.util.LensTestData;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import testsupport.Gui;

/**
 * Lays out a cloud folder for the cloud tests and points the cloud stand-in, the image cache and
 * the download folder into a fresh temporary folder. The project "Lab/Proj1" holds in "run1" the
 * sample "A1.txt" (events as CSV), its images "A1.cvw" (a ZIP of one TIFF per event, named by the
 * event number, drawn as in {@link LensTestData}), the index sort CSV "A1_sort.csv" for events 0..7,
 * and an empty folder "exports".
 */
public class CloudTestData {
	/**
	 * Events 0..11; the sort CSV covers only 0..7, so events 8..11 have images but no well.
	 */
	public static final int NUM_EVENTS = 12;

	public final File root;
	public final File cloud;
	public final File cache;
	public final File run1;

	public CloudTestData() throws IOException {
		root = LensTestData.tempDir();
		cloud = new File(root, "cloud");
		cache = new File(root, "cache");
		cache.mkdirs();
		run1 = new File(cloud, "Lab/Proj1/run1");
		run1.mkdirs();
		new File(cloud, "Lab/Proj1/exports").mkdirs();
		// These are JVM-wide system properties, so each new instance repoints every later reader
		// to its own folders.
		System.setProperty(BDRC_API.CloudFolderProperty, cloud.getAbsolutePath());
		System.setProperty("bdrc.download.folder", new File(root, "downloads").getAbsolutePath());
		// Starts every instance with no user set, whatever an earlier test left behind.
		BDRC_State.setUser(null);
		// The CellViewLens node is created when absent so that the cache folder setting has
		// somewhere to go.
		SElement prefs = FJPrefs.getPrefs().getChild("CellViewLens");
		if (prefs == null) {
			prefs = new SElement("CellViewLens");
			FJPrefs.getPrefs().addContent(prefs);
		}
		prefs.setString("bdrcCacheFolder", cache.getAbsolutePath());

		try (PrintWriter w = new PrintWriter(new File(run1, "A1.txt"), "UTF-8")) {
			w.println("FSC-A,SSC-A");
			for (int e = 0; e < NUM_EVENTS; e++) {
				// Every event gets its own values, e.g. event 11 is "2100,907", so a row can be
				// matched to its event.
				w.println((1000 + 100 * e) + "," + (500 + 37 * e));
			}
		}
		File tiff = new File(root, "image.tiff");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(run1, "A1.cvw").toPath()))) {
			for (int e = 0; e < NUM_EVENTS; e++) {
				// One scratch file is rewritten for each event and then copied into the ZIP entry.
				LensTestData.writeTiff(tiff, e);
				// Zero-padded event number, e.g. event 3 is "00000003.tiff".
				zip.putNextEntry(new ZipEntry(String.format("%08d.tiff", e)));
				zip.write(Files.readAllBytes(tiff.toPath()));
				zip.closeEntry();
			}
		}
		try (PrintWriter w = new PrintWriter(new File(run1, "A1_sort.csv"), "UTF-8")) {
			w.println("Experiment Name,Exp1");
			w.println("Sort Record Name,Rec1");
			w.println("Well,Sort Population,EventIndex");
			for (int e = 0; e < 8; e++) {
				// Event 0 gives "A1,P1,0", event 5 gives "B2,P2,5": wells A1..A4 hold P1 and
				// B1..B4 hold P2.
				w.println((e < 4 ? "A" : "B") + (e % 4 + 1) + "," + (e < 4 ? "P1" : "P2") + "," + e);
			}
		}
	}

	/** The sample file in the cloud. */
	public File sampleFile() {
		return new File(run1, "A1.txt");
	}

	/** Waits until the value, read on the Swing thread, is neither null nor false, and returns it; fails otherwise. */
	public static <T> T waitFor(Callable<T> what) throws Exception {
		return Gui.waitFor(() -> onEDT(what));
	}

	/** Runs the call on the Swing thread and returns its value. */
	public static <T> T onEDT(Callable<T> what) throws Exception {
		// The lambda can only capture effectively final locals, so its value and error travel back
		// through one-slot arrays.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		// invokeAndWait returns only after the call has run, so both slots are filled when it
		// returns. It throws if called on the Swing thread itself, so onEDT must not be called
		// from there.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = what.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		// Checked and runtime exceptions from the call are rethrown unwrapped on the calling
		// thread.
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The first showing window of the class, or null. */
	public static <W extends Window> W showing(Class<W> type) {
		// getWindows also lists hidden and disposed windows, so only showing ones count.
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		}
		return null;
	}

	/** The first showing modal dialog, or null. */
	public static JDialog modalDialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal())
				return (JDialog) w;
		}
		return null;
	}

	/** The first showing component of the class in the container that passes the test, or null. */
	public static <C extends Component> C find(Container c, Class<C> type, Predicate<C> test) {
		return Gui.find(c, type, x -> x.isShowing() && test.test(x));
	}

	/** Presses (later, on the Swing thread) the showing button with the text. */
	public static void press(Container c, String text) throws Exception {
		AbstractButton b = waitFor(() -> find(c, AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled()));
		// doClick runs synchronously. If the click opens a modal dialog it would block until that
		// dialog closed, so the click is queued and press returns at once.
		SwingUtilities.invokeLater(b::doClick);
	}
}
