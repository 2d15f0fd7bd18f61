package com.fensaza.plugins.cba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fensaza.plugins.cba.clustering.FensaZaPeakFinderClustering;
import com.fensaza.plugins.cba.regression.CurveFit;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import ij.measure.CurveFitter;
import javafx.collections.ObservableList;
import net.objecthunter.exp4j.ExpressionBuilder;
import testsupport.StandIn;

/**
 * Rules the curve fit step rests on: empty (0,0) slots stay out of the fit and the formula is
 * written in the reporter's name; and the 1-D clustering of a single bead population.
 */
public class CBARulesTest {

	@Test
	void fitLeavesEmptySlotsOutAndNamesTheReporter() {
		// log10 medians and concentrations of three standards on y = 2x - 1, then a blank and a test
		double[] x = {1, 2, 3, 0, 0};
		// The two (0,0) slots are not on y = 2x - 1, which gives -1 at 0. R² can be exactly 1 only
		// if they stay out of the fit.
		double[] y = {1, 3, 5, 0, 0};
		CurveFit fit = new CurveFit(x, y);
		fit.doFit(CurveFitter.STRAIGHT_LINE);
		assertEquals(1.0, fit.getRSquared(), 1e-9);
		// exp4j would read "PE-A" as PE minus A, so the reporter name is swapped for a plain
		// variable name before evaluating.
		String formula = fit.getFormula("PE-A", CurveFitter.STRAIGHT_LINE).replace("PE-A", "Reporter");
		double at = new ExpressionBuilder(formula).variables("Reporter").build().setVariable("Reporter", 2.5).evaluate();
		// 2 * 2.5 - 1 = 4.
		assertEquals(4.0, at, 1e-9);
		assertTrue(fit.getFJMLFormula("PE-A", CurveFitter.STRAIGHT_LINE).contains("<Param name=\"PE-A\" />"));
	}

	@Test
	void onePeakGetsAGateAroundIt(@TempDir Path dir) throws Exception {
		// a single bead population on APC-A, and the ends of the scale
		Random r = new Random(1);
		// One header, the two scale ends, and 1000 beads.
		String[] lines = new String[1003];
		lines[0] = "APC-A";
		lines[1] = "1";
		lines[2] = "262143";
		for (int i = 3; i < lines.length; i++) {
			// Locale.ROOT keeps the point as decimal separator; a comma would split the CSV field.
			// The beads spread about 5% around 80000, and seed 1 makes the run repeatable.
			lines[i] = String.format(Locale.ROOT, "%.1f", 80000 * Math.exp(0.05 * r.nextGaussian()));
		}
		Sample sample = StandIn.openSample(dir, "beads.csv", lines);
		ObservableList<PopNode> clusters = FensaZaPeakFinderClustering.runClustering(sample.getSampleNode(), sample.getParameter("APC-A"));
		assertEquals(1, clusters.size());
		// All 1000 beads must fall in the single gate. The two end values may land in it or not.
		assertTrue(clusters.get(0).getCount() >= 1000, "beads in the gate " + clusters.get(0).getCount());
	}
}
