/*
 * Drives HyperFinder end to end. gatedSample builds a four-cluster CSV sample with CD4T and CD8T
 * gates. run then starts the plug-in through StandIn.run on a pool thread, while answerOptions
 * polls for the options dialog and fills it on the FX thread. The two futures must run side by
 * side, because StandIn.run blocks while the dialog is open. checkGates parses the run's workspace
 * string and compares the innermost HyFi_ population with CD4T, event by event. Frames titled
 * "HyperFinder of" are disposed after each test so that result windows do not carry over into the
 * next test.
 */
package com.fensaza.plugins.hyperfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.hyperfinder.gui.options.OptionsViewFX;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RectGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.data.Range;

import testsupport.DialogAnswerer;
import testsupport.Gui;
import testsupport.StandIn;

/**
 * HyperFinder's jobs from the host stand-in: options dialog, convex-polygon and hyper-rectangle
 * runs (Gating-ML turned into populations), and the polytope hand-off to a child JVM.
 */
public class HyperFinderJobsTest {

	/**
	 * Column order of the generated CSV; each cluster centre in gatedSample gives one value per
	 * entry, in this order.
	 */
	static final String[] PARAMS = { "FSC-A", "SSC-A", "CD3", "CD4", "CD8", "CD19" };

	/**
	 * JUnit gives each test a fresh directory; the sample CSV goes here, and the polytope test
	 * later finds the plug-in's data files under it.
	 */
	@TempDir
	Path dir;

	/**
	 * A sample of 3000 events in four clusters; "CD4T" is the gate on the CD3+CD4+ cluster.
	 */
	static PopNode gatedSample(Path dir) throws Exception {
		// The fixed seed keeps the 3000 events identical from run to run, so the recall and
		// precision thresholds checked later always meet the same data.
		Random r = new Random(7);
		List<String> lines = new ArrayList<>();
		lines.add(String.join(",", PARAMS));
		// One centre per row: CD3+CD4+, CD3+CD8+, CD19+ with low CD3, and a low-marker cluster
		// with higher SSC-A.
		double[][] centres = { { 500, 200, 800, 700, 100, 100 }, { 480, 210, 780, 100, 700, 100 },
				{ 520, 220, 120, 100, 100, 750 }, { 400, 500, 150, 150, 150, 150 } };
		for (int i = 0; i < 3000; i++) {
			// Events cycle through the centres by i % 4, which gives exactly 750 events per
			// cluster.
			double[] c = centres[i % 4];
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < c.length; j++) {
				// Each value is the centre plus Gaussian noise with spread 50, floored at 1 and
				// written with one decimal; for example, centre 800 with a draw of -0.4 gives
				// 780.0.
				sb.append(j == 0 ? "" : ",").append(String.format("%.1f", Math.max(1, c[j] + 50 * r.nextGaussian())));
			}
			lines.add(sb.toString());
		}
		Sample s = StandIn.openSample(dir, "cells.csv", lines.toArray(new String[0]));
		PopNode root = s.getSampleNode();
		// CD4T keeps CD3 in 500..1200 and CD4 in 450..1100. That takes in the first cluster (CD3
		// 800, CD4 700) but not the second, whose CD4 centre is 100.
		root.addNodeAndUpdate(new PopNode("CD4T", new RectGate(Arrays.asList("CD3", "CD4"),
				Arrays.asList(new Range(500, 1200), new Range(450, 1100))), null, s.getWorkspace(), s));
		// Same ranges on CD3 and CD8, so the population tree holds a sibling of CD4T that the
		// target search must pass over.
		root.addNodeAndUpdate(new PopNode("CD8T", new RectGate(Arrays.asList("CD3", "CD8"),
				Arrays.asList(new Range(500, 1200), new Range(450, 1100))), null, s.getWorkspace(), s));
		return root;
	}

	/**
	 * Fills the open options dialog on the FX thread the way a user does: parameters, method radio
	 * button, target population, then OK. Returns the view once OK was pressed.
	 */
	static CompletableFuture<OptionsViewFX> answerOptions(String method, String target, String... params) {
		// Runs on the common pool so the caller can start the plug-in at the same time; the dialog
		// only appears once that run shows it.
		return CompletableFuture.supplyAsync(() -> {
			try {
				// Polls every 100 ms, at most 600 times (about 60 s), then throws
				// IllegalStateException if no dialog with a scene has appeared.
				for (int i = 0; i < 600; i++) {
					Thread.sleep(100);
					JDialog dlg = findDialog();
					// The dialog can be showing before its JFXPanel has a scene; such a dialog is
					// skipped until a later poll.
					if (dlg == null || ((JFXPanel) dlg.getContentPane()).getScene() == null) continue;
					CompletableFuture<OptionsViewFX> done = new CompletableFuture<>();
					// The FX controls are only touched on the FX application thread; done carries
					// the view back to this pool thread.
					Platform.runLater(() -> {
						VBox box = (VBox) ((JFXPanel) dlg.getContentPane()).getScene().getRoot();
						OptionsViewFX view = (OptionsViewFX) box.getChildren().get(0);
						// Clearing first makes the selection exactly the given parameters rather
						// than those plus any preselected ones.
						view.getLstParameterNames().getSelectionModel().clearSelection();
						for (String p : params) view.getLstParameterNames().getSelectionModel().select(p);
						// Radio buttons are matched by label among the children of the view's
						// first child; a label that matches none fires nothing.
						for (Node n : ((Parent) view.getChildren().get(0)).getChildrenUnmodifiable())
							if (n instanceof RadioButton && ((RadioButton) n).getText().equals(method)) ((RadioButton) n).fire();
						// Searches the whole population tree by name; see select.
						select(view, view.getPopulationCBTree().getRoot(), target);
						// The second child of the root box holds the buttons, and only the one
						// labelled OK is fired.
						for (Node n : ((HBox) box.getChildren().get(1)).getChildren())
							if (((Button) n).getText().equals("OK")) ((Button) n).fire();
						done.complete(view);
					});
					// Waits at most 30 s for the FX work; a timeout is rethrown as the
					// RuntimeException below.
					return done.get(30, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			throw new IllegalStateException("options dialog did not open");
		});
	}

	/**
	 * Depth-first walk that selects every item whose population name equals name, not just the
	 * first one found.
	 */
	private static void select(OptionsViewFX view, TreeItem<PopNode> item, String name) {
		if (item.getValue().getName().equals(name)) view.getPopulationCBTree().getSelectionModel().select(item);
		for (TreeItem<PopNode> c : item.getChildren()) select(view, c, name);
	}

	/**
	 * Returns the first showing JDialog with the options dialog's title, or null; used both to
	 * poll for the dialog and to check it is still open.
	 */
	static JDialog findDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "HyperFinder parameter selection".equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/**
	 * Runs HyperFinder on the sample node as the host does, with the options dialog answered (the
	 * parameters given, else five); message boxes shown after it are closed.
	 */
	static ExternalAlgorithmResults run(PopNode root, String method, String... params) throws Exception {
		// CD4T is always the target; with no params given, SSC-A and the four markers are chosen.
		CompletableFuture<OptionsViewFX> answer = answerOptions(method, "CD4T",
				params.length > 0 ? params : new String[] { "CD3", "CD4", "CD8", "CD19", "SSC-A" });
		// StandIn.run blocks while the options dialog is open, so it runs on its own thread while
		// answer fills the dialog.
		CompletableFuture<ExternalAlgorithmResults> run = CompletableFuture.supplyAsync(() -> {
			try {
				return StandIn.run(new HyperFinder(), root, true);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// The options dialog is answered before the DialogAnswerer below is set up, so the
		// answerer only covers the part of the run after OK.
		answer.get(60, TimeUnit.SECONDS);
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			// The run may take minutes; the answerer stays open until the run returns or the
			// 10-minute wait times out.
			return run.get(10, TimeUnit.MINUTES);
		}
	}

	/**
	 * Closes an open message box; returns whether there was one.
	 */
	static boolean closeMessage() throws Exception {
		// One-element array so that the lambda run on the Swing thread can report back.
		boolean[] closed = { false };
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every showing dialog whose content starts with a JOptionPane, so one call
			// can close more than one box.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					w.dispose();
					closed[0] = true;
				}
		});
		return closed[0];
	}

	/**
	 * Checks the workspace string and that the innermost HyperFinder population holds the target.
	 */
	static void checkGates(PopNode root, ExternalAlgorithmResults res) {
		// The whole workspace string must match, e.g. "Done: Final Recall=0.97 Prec=0.95
		// Fmeas=0.96"; any other text fails the next assert and is shown as its message.
		Matcher m = Pattern.compile("Done: Final Recall=([0-9.]+) Prec=([0-9.]+) Fmeas=([0-9.]+)").matcher(res.getWorkspaceString());
		assertTrue(m.matches(), res.getWorkspaceString());
		// Recall and precision must both exceed 0.9; the F-measure group is captured but not
		// checked.
		assertTrue(Double.parseDouble(m.group(1)) > 0.9 && Double.parseDouble(m.group(2)) > 0.9, res.getWorkspaceString());
		PopNode inner = null;
		// The last childless HyFi_ population in collectPopNodes order is the one kept as
		// innermost.
		for (PopNode p : root.collectPopNodes())
			if (p.getName().startsWith("HyFi_") && p.getChildCount() == 0) inner = p;
		assertNotNull(inner, "no HyperFinder population");
		int[] target = StandIn.child(root, "CD4T").getEvents();
		int[] found = inner.getEvents();
		// Counts the found events that are also in target; Arrays.binarySearch needs target in
		// ascending order.
		long both = IntStream.of(found).filter(e -> Arrays.binarySearch(target, e) >= 0).count();
		// The overlap must exceed 90% of both sizes: for example, a target of 750 and a found set
		// of 800 need both above 720.
		assertTrue(both > 0.9 * target.length && both > 0.9 * found.length,
				"target " + target.length + ", found " + found.length + ", both " + both);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Runs on the Swing thread, which the AWT frame calls here are made on.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				if (f.getTitle().startsWith("HyperFinder of")) f.dispose();
		});
	}

	@Test
	void optionsDialogRefusesTooFewParametersAndTheRootAndCancels() throws Exception {
		PopNode root = gatedSample(dir);
		CompletableFuture<ExternalAlgorithmResults> run = CompletableFuture.supplyAsync(() -> {
			try {
				return StandIn.run(new HyperFinder(), root, true);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// A single parameter is refused: the run shows a message, and the options dialog stays up
		// for another try.
		answerOptions("Hyper-rectangle", "CD4T", "CD3").get(60, TimeUnit.SECONDS);
		Gui.waitFor(HyperFinderJobsTest::closeMessage, "the message on one parameter");
		// Two parameters now, but the root as target, which is the second refusal.
		answerOptions("Hyper-rectangle", root.getName(), "CD3", "CD4").get(60, TimeUnit.SECONDS);
		Gui.waitFor(HyperFinderJobsTest::closeMessage, "the message on the root population");
		JDialog dlg = findDialog();
		assertNotNull(dlg, "the dialog closed");
		// Hiding the dialog acts as cancel, and the run then returns null instead of results.
		SwingUtilities.invokeAndWait(() -> dlg.setVisible(false));
		assertNull(run.get(60, TimeUnit.SECONDS));
	}

	@Test
	void convexPolygonRunGatesTheTarget() throws Exception {
		PopNode root = gatedSample(dir);
		checkGates(root, run(root, "Convex polygons"));
	}

	@Test
	void hyperRectangleRunGatesTheTarget() throws Exception {
		PopNode root = gatedSample(dir);
		checkGates(root, run(root, "Hyper-rectangle"));
	}

	@Test
	void polytopeRunWritesTheDataAndReportsTheChildOutcome() throws Exception {
		PopNode root = gatedSample(dir);
		ExternalAlgorithmResults res = run(root, "Polytope");
		// on this OS ProcessSpawner refuses to start the child, and the run says so
		assertEquals(HyperFinder.Failed, res.getWorkspaceString());
		assertTrue(res.getErrorMessage().startsWith("Unsupported OS"), res.getErrorMessage());
		// The data files are located by walking the temp dir; the assignments and scales files
		// must sit in the same folder as the binned file.
		File binned = Files.walk(dir).map(Path::toFile).filter(f -> f.getName().endsWith("_binned.csv")).findFirst().get();
		assertTrue(new File(binned.getParentFile(), "cells.csv_popAssignments.csv").isFile()
				&& new File(binned.getParentFile(), "cells.csv_binningScales.csv").isFile());
	}
}
