package com.fensaza.plugins.util.ml;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static testsupport.Gui.find;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.actions.ImageBrowserAction;
import com.fensaza.plugins.gui.actions.ImageBrowserActionName;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetTrainingPanel;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.data.Range;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.text.FJTextField;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.FloatProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import testsupport.DialogAnswerer;
import testsupport.StandIn;

/**
 * The ML test data and set-up: a sample whose events have images of two kinds, a filled disc
 * ("Kind" 1) or a ring ("Kind" 2), split into training events ("Set" 0) and test events ("Set" 1).
 * Populations Train/Discs, Train/Rings, Test, Test/Discs and Test/Rings; the lens is run on the
 * sample (its mapping dialog finds the images), on Train/Discs, Train/Rings and Test, and the ML
 * tool is opened from the image browser. A model "shapes" is trained once on Discs and Rings.
 */
public class MLTestData {
	/**
	 * Events 0 to 39 are Set 0 (training); 40 to 63 are Set 1 (test).
	 */
	public static final int NUM_TRAIN = 40;
	public static final int NUM_TEST = 24;
	public static final int SIZE = 32;
	/**
	 * ML jobs run their scripts with this interpreter, so it must exist on the test machine.
	 */
	public static final String PYTHON = "/usr/bin/python3";

	public Workspace ws;
	public Sample sample;
	public PopNode train, test, discs, rings, testDiscs, testRings;
	public BD_CellView_Lens discsLens, ringsLens, testLens;
	public ImageBrowser2 browser;
	public ML_Tool tool;
	public ML_Mgr mgr;
	public ML_TrainingRun model;

	/**
	 * Shared by all tests in the JVM. get() is synchronized so the set-up and training happen
	 * once.
	 */
	private static MLTestData sData;

	/** The set-up, made once, with the model "shapes" trained. */
	public static synchronized MLTestData get() throws Exception {
		if (sData == null) {
			sData = new MLTestData();
			sData.open();
			sData.model = sData.train("shapes");
		}
		return sData;
	}

	/** Kind of the event: 1 = disc, 2 = ring. */
	public static int kind(int event) {
		// Even events are discs and odd events rings, e.g. kind(40) = 1 and kind(41) = 2.
		return 1 + event % 2;
	}

	private void open() throws Exception {
		File dir = Files.createTempDirectory("ml").toFile();
		File csv = new File(dir, "shapes.csv");
		File folder = new File(new File(dir, "shapes"), "00000000");
		folder.mkdirs();
		// A fixed seed makes the same images on every run, so the accuracy thresholds stay
		// reproducible.
		Random rnd = new Random(1);
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("FSC-A,Kind,Set");
			for (int e = 0; e < NUM_TRAIN + NUM_TEST; e++) {
				// FSC-A is distinct per event, e.g. event 41 gets 1410. The Kind and Set columns
				// drive the range gates.
				w.println((1000 + 10 * e) + "," + kind(e) + "," + (e < NUM_TRAIN ? 0 : 1));
				// The eight-digit event index ties each image to its CSV row, e.g.
				// cell_00000041.tiff.
				writeImage(new File(folder, String.format("cell_%08d.tiff", e)), kind(e), rnd);
			}
		}
		ws = StandIn.openWorkspace(csv);
		sample = ws.getSampleMgr().getSamples().get(0);
		PopNode root = sample.getSampleNode();
		train = gate(root, "Train", "Set", 0);
		test = gate(root, "Test", "Set", 1);
		discs = gate(train, "Discs", "Kind", 1);
		rings = gate(train, "Rings", "Kind", 2);
		testDiscs = gate(test, "Discs", "Kind", 1);
		testRings = gate(test, "Rings", "Kind", 2);
		ML_Mgr.setPythonCommand(PYTHON);

		// With auto-accept off the mapping dialog is shown, and the DialogAnswerer answers it with
		// OK.
		ML_GUI_Mgr.autoAcceptMappings = false;
		try (DialogAnswerer a = new DialogAnswerer(null, "OK")) {
			// The sample's lens must run first, because the later lens() runs take their mapping
			// from it.
			StandIn.run(new BD_CellView_Lens(), root, true);
		}
		browser = ML_GUI_Mgr.getInstance(ws).findGUIForNode(root);
		assertNotNull(browser);
		discsLens = lens(discs);
		ringsLens = lens(rings);
		testLens = lens(test);

		// open the ML tool from the image browser
		SwingUtilities.invokeAndWait(() -> new ImageBrowserAction(ImageBrowserActionName.OpenMLTool, browser)
				.doAction(new ActionEvent(browser, 0, "")));
		mgr = ML_Mgr.getInstance(ws);
		tool = ML_GUI_Mgr.getInstance(ws).getMLTool(mgr);
		assertNotNull(tool);
	}

	/** Trains a model on Train/Discs and Train/Rings with the tool's first network: "Do Training" pressed. */
	public ML_TrainingRun train(String name) throws Exception {
		// Called from get() and again by tests, so the selection is cleared before the two rows
		// are added.
		NeuralNetTrainingPanel panel = tool.trainingPanel;
		SwingUtilities.invokeAndWait(() -> {
			// the user selects the two populations' rows
			panel.pluginsTable.clearSelection();
			List<BD_CellView_Lens> rows = panel.getAllPluginNodes();
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).popId.equals(discsLens.popId) || rows.get(i).popId.equals(ringsLens.popId))
					panel.pluginsTable.addRowSelectionInterval(i, i);
			}
			// The first text field of the panel is taken as the model name.
			find(panel, FJTextField.class, f -> true).setText(name);		// step 1, the model name
			find(panel, JButton.class, b -> "Do Training".equals(b.getText())).doClick();
		});
		// Training runs as a background task, so "Do Training" returns at once. Runs are reloaded
		// before the name is looked up.
		waitFor(() -> mgr.numberOfTasks() == 0);
		mgr.updateTrainingRuns();
		return mgr.findModelRun(name);
	}

	/**
	 * On the "Classify Subpopulations" tab (tool shown again, so it reads the populations anew):
	 * selects the Test population and the model, enters the threshold (percent) and presses "Run
	 * Model", with Shift for all models.
	 */
	public void runModel(ML_TrainingRun m, double threshold, boolean allModels) throws Exception {
		NeuralNetPredictionPanel panel = tool.predictionPanel;
		SwingUtilities.invokeAndWait(() -> {
			// Showing the tool again makes it list populations whose lens ran after it opened,
			// such as Test.
			tool.setVisible(true);
			List<BD_CellView_Lens> rows = panel.getAllPluginNodes();
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).popId.equals(testLens.popId))
					panel.pluginsTable.setRowSelectionInterval(i, i);
			}
			List<ML_TrainingRun> models = panel.getAllTrainingRuns();
			for (int i = 0; i < models.size(); i++) {
				if (models.get(i).getName().equals(m.getName()))
					panel.chooseModelPanel.mlModelTable.setRowSelectionInterval(i, i);
			}
			find(panel, RangedDoubleTextField.class, f -> true).setDouble(threshold);
			JButton run = find(panel, JButton.class, b -> "Run Model".equals(b.getText()));
			// Listeners are called directly so the event carries the Shift modifier. The call
			// returns without waiting for the run.
			ActionEvent e = new ActionEvent(run, ActionEvent.ACTION_PERFORMED, "", allModels ? ActionEvent.SHIFT_MASK : 0);
			for (ActionListener l : run.getActionListeners())
				l.actionPerformed(e);
		});
	}

	private PopNode[] predictionGates;

	/** Classifies the Test population with "shapes" (threshold 50%) once; returns its Discs and Rings gates. */
	public synchronized PopNode[] predicted() throws Exception {
		if (predictionGates == null) {
			runModel(model, 50, false);
			// Gate names follow "Probability <model> <population> <class>".
			String name = "Probability shapes Test ";
			waitFor(() -> StandIn.child(test, name + "Discs") != null && StandIn.child(test, name + "Rings") != null);
			// the run is done once the lens node holds it as done
			waitFor(() -> ML_Mgr.findExternalPopNode(ws, testLens.popId).getElement().toString().contains("PredictionRun done=\"true\""));
			predictionGates = new PopNode[] { StandIn.child(test, name + "Discs"), StandIn.child(test, name + "Rings") };
		}
		return predictionGates;
	}

	/** Runs the lens on the population (mapping known from the sample's lens); returns the population's lens. */
	private BD_CellView_Lens lens(PopNode pop) throws Exception {
		StandIn.run(new BD_CellView_Lens(), pop, true);
		for (BD_CellView_Lens p : com.fensaza.plugins.util.PluginUtility.allCellViewPlugins(ws, null)) {
			if (p.popId.equals(BD_CellView_Lens.getID(pop)))
				return p;
		}
		throw new AssertionError("no lens on " + pop.getName());
	}

	private PopNode gate(PopNode parent, String name, String param, double value) {
		// The window is value ± 0.5, e.g. Kind 2 gives 1.5..2.5, so each integer column value
		// falls in exactly one gate.
		PopNode pop = new PopNode(name, new RangeGate(param, new Range(value - 0.5, value + 0.5), 0), null, ws, sample);
		parent.addNodeAndUpdate(pop);
		return pop;
	}

	/** A 32-bit image, a bright disc or ring near the centre on a noisy dark background. */
	private static void writeImage(File file, int kind, Random rnd) {
		FloatProcessor fp = new FloatProcessor(SIZE, SIZE);
		// The centre is 16 ± 2 and the radius 5..8. At most 18 + 8 + 1 = 27 < 32, so a shape
		// always fits the image.
		int cx = SIZE / 2 + rnd.nextInt(5) - 2, cy = SIZE / 2 + rnd.nextInt(5) - 2;
		int r = 5 + rnd.nextInt(4), value = 150 + rnd.nextInt(100);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				double d = Math.hypot(x - cx, y - cy);
				boolean on = kind == 1 ? d <= r : Math.abs(d - r) <= 1;
				// Gaussian noise with SD 10, clamped at 0 so no pixel is negative.
				fp.setf(x, y, (float) Math.max(0, (on ? value : 0) + rnd.nextGaussian() * 10));
			}
		}
		new FileSaver(new ImagePlus("", fp)).saveAsTiff(file.getAbsolutePath());
	}
}
