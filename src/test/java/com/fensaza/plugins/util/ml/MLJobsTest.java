/*
 * Checks the lens's ML jobs end to end on the shared disc-and-ring set-up from MLTestData. Every
 * test starts from MLTestData.get(), which builds the workspace and trains the model "shapes" only
 * on first use, and most call predicted(), which classifies the Test population once. So all tests
 * share one workspace and their effects add up: the second model "shapes2" from
 * predictsWithAllModels stays for any test run after it. Results are read back from populations,
 * the ML manager's prediction runs and the layouts the report jobs build, with the private helpers
 * collecting a layout's figures, texts and images by layout name.
 */
package com.fensaza.plugins.util.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Gui.waitFor;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.fensaza.application.leditor.Layout;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigImage;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.StandIn;

/**
 * ML jobs of the lens, from the image browser's ML tool, on images of two kinds of events
 * (see MLTestData): train, predict, predict with all models, precision/recall, explain one
 * event's prediction, and the reports in the layout editor.
 */
public class MLJobsTest {

	@Test
	void trainsNetworkOnTwoPopulations() throws Exception {
		MLTestData d = MLTestData.get();
		// the tool opened from the browser lists the networks unpacked from the plug-in's scripts
		assertTrue(d.tool.isVisible());
		assertTrue(d.tool.controller.getAllNeuralNets().containsKey("Conv2D 3 kernels - Dense 32"));
		ML_TrainingRun run = d.model;
		assertNotNull(run);
		assertTrue(run.isRunSaved());
		assertEquals(Arrays.asList("Discs", "Rings"), run.getClassNames());
		// The training run's info must hold ten Epoch entries under EpochInfo.
		assertEquals(10, run.runInfo.getChild("EpochInfo").getChildren("Epoch").size());
		// Index 1 of the accuracy stats is what the message calls validation accuracy; at least
		// 0.75 is required.
		assertTrue(run.getAccuracyStats()[1] >= 0.75, "validation accuracy " + run.getAccuracyStats()[1]);
		assertTrue(run.getRunOutput().contains("Conv2D"));
		assertNotNull(run.getLossCurvesFile());
	}

	@Test
	void predictionGatesHoldTheEventsOfTheirKind() throws Exception {
		MLTestData d = MLTestData.get();
		PopNode[] gates = d.predicted();
		// the Test events were not used in training
		for (int kind = 1; kind <= 2; kind++) {
			// gates[0] is the Discs gate, matched against kind 1, and gates[1] the Rings gate,
			// kind 2.
			int[] events = gates[kind - 1].getEvents();
			int same = 0;
			for (int e : events) {
				// With NUM_TRAIN at 40 the Test events are 40..63, so no training event may appear
				// in a prediction gate.
				assertTrue(e >= MLTestData.NUM_TRAIN);
				same += MLTestData.kind(e) == kind ? 1 : 0;
			}
			// Each gate needs at least NUM_TEST / 4 = 6 events, and at least 80% of them of its
			// kind; kind(e) = 1 + e % 2, so even events are discs and odd ones rings.
			assertTrue(events.length >= MLTestData.NUM_TEST / 4, gates[kind - 1].getName() + " " + events.length);
			assertTrue(same >= 0.8 * events.length, gates[kind - 1].getName() + " " + same + " of " + events.length);
		}
	}

	@Test
	void predictsWithAllModels() throws Exception {
		MLTestData d = MLTestData.get();
		d.train("shapes2");
		// predicted() makes sure the "shapes" prediction exists first, so both model names can be
		// found in the list read below.
		d.predicted();
		// With allModels true the button gets Shift, which runs every model on Test at threshold
		// 50.
		d.runModel(d.model, 50, true);
		// Waits for the shapes2 gate and for the lens node's element to mark the shapes2 run done
		// before the manager's prediction list is read.
		waitFor(() -> StandIn.child(d.test, "Probability shapes2 Test Rings") != null && ML_Mgr.findExternalPopNode(d.ws,
				d.testLens.popId).getElement().toString().contains("done=\"true\" modelRun=\"shapes2\""));
		List<String> models = new ArrayList<>();
		for (ML_PredictionRun r : d.mgr.getAllPredictions())
			models.add(r.modelRun.getName());
		assertTrue(models.containsAll(Arrays.asList("shapes", "shapes2")), models.toString());
	}

	@Test
	void precisionRecallAgainstTheTruePopulations() throws Exception {
		MLTestData d = MLTestData.get();
		d.predicted();
		ML_PredictionRun run = null;
		// If "shapes" has several runs, the loop keeps the last one that has a predictionRun.
		for (ML_PredictionRun r : d.mgr.getAllPredictions())
			if (r.modelRun.getName().equals("shapes") && r.predictionRun != null)
				run = r;
		assertNotNull(run);
		List<PopNode> predictions = run.getChildPopulations();
		assertEquals(2, predictions.size());
		// Compares the two predicted gates with the true Test/Discs and Test/Rings populations;
		// the next line reads the result from the layout "Prediction Statistics".
		ML_PluginUtility.calcPrecisionRecall(predictions, Arrays.asList(d.testDiscs, d.testRings));
		String table = String.join("\n", texts(d, "Prediction Statistics"));
		assertTrue(table.contains("Precision"), table);
		// the intersections with the true populations: almost all discs in the Discs gate
		PopNode both = StandIn.child(predictions.get(0).getParent(), predictions.get(0).getName() + ".Discs");
		assertNotNull(both);
		// At least 80% of the first prediction gate's events must also be true discs.
		assertTrue(both.getCount() >= 0.8 * predictions.get(0).getCount());
	}

	@Test
	void explainsOneEventsPrediction() throws Exception {
		MLTestData d = MLTestData.get();
		int event = MLTestData.NUM_TRAIN + 1;					// a ring of the Test population
		ExplanationModelRunConfig config = new ExplanationModelRunConfig();
		// The config is filled from the model, the Test lens and the workspace before eventNum
		// picks the one event to explain.
		config.updateConfig(d.model, d.testLens, d.ws, true);
		config.eventNum = event;
		FileWithEvent fwe = d.testLens.getFileWithEvent(new int[] { event, event }, d.ws);
		// reportExplanationRun returns the name of the layout it builds, which images() then
		// searches.
		String layout = ML_GUI_Mgr.getInstance(d.ws).reportExplanationRun(fwe, config, d.browser.controller);
		assertEquals("Explanation for " + fwe.getFileName(), layout);
		assertTrue(config.getPlotFiles(fwe).size() >= 2);
		List<Pair<String, Double>> p = config.getPredictionProbabilities(fwe);
		assertEquals(2, p.size());
		// Index 1 is what the message names the ring probability; for event 41, a ring, it must be
		// above 0.5.
		assertTrue(p.get(1).getValue() > 0.5, "ring probability " + p.get(1).getValue());
		assertTrue(images(d, layout) >= 3);
	}

	@Test
	void reportsTrainingAndPredictionInLayout() throws Exception {
		MLTestData d = MLTestData.get();
		d.predicted();
		String layout = ML_GUI_Mgr.getInstance(d.ws).reportTrainingRun(d.model, d.ws);
		String text = String.join("\n", texts(d, layout));
		assertTrue(text.contains("Neural Net Model: shapes") && text.contains("Conv2D"), text);
		assertTrue(images(d, layout) >= 2);						// example images and curves
		ML_PredictionRun prediction = null;
		for (ML_PredictionRun r : d.mgr.getAllPredictions())
			if (r.modelRun.getName().equals("shapes") && r.predictionRun != null)
				prediction = r;
		assertNotNull(prediction);
		ML_GUI_Mgr.getInstance(d.ws).reportPredictionRun(prediction);
		// The prediction report's layout is found by its name, built from the run's path and the
		// model; "Gating Threshold: 50.0" matches the 50 that predicted() gave runModel.
		text = String.join("\n", texts(d, "Prediction for " + prediction.pathString + " with shapes"));
		assertTrue(text.contains("Probability gated subpopulations") && text.contains("Gating Threshold: 50.0"), text);
	}

	/**
	 * Gathers the figures of every layout with this name, walking into groups; if no layout has
	 * the name, the list is empty, so texts finds nothing and images counts 0.
	 */
	private static List<Fig> figs(MLTestData d, String layoutName) {
		List<Fig> result = new ArrayList<>();
		for (Layout l : d.ws.getLayoutEditor().getLayouts())
			if (l.getName().equals(layoutName))
				addDeep(l.getEditor().getFigLayerContents(), result);
		return result;
	}

	/**
	 * Depth first: a group is added before its members, so nested figures are counted too.
	 */
	private static void addDeep(List<Fig> figs, List<Fig> result) {
		for (Fig f : figs) {
			result.add(f);
			if (f instanceof FigGroup)
				addDeep(((FigGroup) f).getFigs(), result);
		}
	}

	private static List<String> texts(MLTestData d, String layoutName) {
		List<String> result = new ArrayList<>();
		for (Fig f : figs(d, layoutName))
			if (f instanceof FigStyledText)
				result.add(((FigStyledText) f).getText());
		return result;
	}

	/**
	 * Counts only FigImage figures, at any depth of grouping.
	 */
	private static int images(MLTestData d, String layoutName) {
		int n = 0;
		for (Fig f : figs(d, layoutName))
			n += f instanceof FigImage ? 1 : 0;
		return n;
	}
}
