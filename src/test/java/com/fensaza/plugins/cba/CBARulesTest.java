package com.fensaza.plugins.cba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fensaza.plugins.cba.regression.CurveFit;

import ij.measure.CurveFitter;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Rules the curve fit step rests on: empty (0,0) slots stay out of the fit and the formula is
 * written in the reporter's name.
 */
public class CBARulesTest {

	@Test
	void fitLeavesEmptySlotsOutAndNamesTheReporter() {
		// log10 medians and concentrations of three standards on y = 2x - 1, then a blank and a test
		double[] x = {1, 2, 3, 0, 0};
		double[] y = {1, 3, 5, 0, 0};
		CurveFit fit = new CurveFit(x, y);
		fit.doFit(CurveFitter.STRAIGHT_LINE);
		assertEquals(1.0, fit.getRSquared(), 1e-9);
		String formula = fit.getFormula("PE-A", CurveFitter.STRAIGHT_LINE).replace("PE-A", "Reporter");
		double at = new ExpressionBuilder(formula).variables("Reporter").build().setVariable("Reporter", 2.5).evaluate();
		assertEquals(4.0, at, 1e-9);
		assertTrue(fit.getFJMLFormula("PE-A", CurveFitter.STRAIGHT_LINE).contains("<Param name=\"PE-A\" />"));
	}
}
