package com.fensaza.plugins.cba.regression;

import ij.measure.CurveFitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Fits a standard curve y = f(x) through ImageJ's CurveFitter and writes the fitted function as an
 * expression of the reporter parameter, both for exp4j and for a FensaZa algebraic derived
 * parameter. Points where x and y are both 0.0 are slots the caller left empty (blanks, tests
 * without a concentration, values without a logarithm) and are kept out of the fit.
 */
public class CurveFit {

    /**
     * This is kept as a field so getRodbard returns the very instance held in the list.
     */
    private static final CurveFitFunction RODBARD = function(CurveFitter.RODBARD, "Rodbard");
    private static final List<CurveFitFunction> FUNCTIONS = Arrays.asList(
            RODBARD,
            function(CurveFitter.STRAIGHT_LINE, "Linear"),
            function(CurveFitter.POLY2, "Poly2"),
            function(CurveFitter.POLY3, "Poly3"),
            function(CurveFitter.POLY4, "Poly4"),
            function(CurveFitter.EXPONENTIAL, "Exp"),
            function(CurveFitter.POWER, "Power"),
            function(CurveFitter.LOG, "Log"),
            function(CurveFitter.INV_RODBARD, "InvRodbard"));

    /**
     * The FensaZa formula uses log as base 10 and E^ in place of exp. ln(v) is therefore written
     * as LN10*log(v), which is exact since ln v = ln 10 · log10 v.
     */
    private static final String LN10 = "2.302585092994046";
    private static final String E = "2.718281828459045";

    private final double[] xData;
    private final double[] yData;
    private CurveFitter curveFitter;

    /**
     * Keeps the points of the two arrays for the fit, leaving out the (0,0) slots.
     */
    public CurveFit(double[] x, double[] y) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < x.length; i++) {
            // Only points with both coordinates exactly 0.0 are dropped. A point with just one
            // zero is kept, and duplicate points are kept. x and y must be at least as long as x.
            if (x[i] != 0.0 || y[i] != 0.0) {
                points.add(new double[]{x[i], y[i]});
            }
        }
        xData = points.stream().mapToDouble(point -> point[0]).toArray();
        yData = points.stream().mapToDouble(point -> point[1]).toArray();
    }

    private static CurveFitFunction function(int fitType, String shortName) {
        return new CurveFitFunction(fitType, CurveFitter.fitList[fitType], shortName, CurveFitter.fList[fitType]);
    }

    /**
     * The fit functions offered to the user, Rodbard first.
     */
    public static ObservableList<CurveFitFunction> getFunctions() {
        return FXCollections.observableArrayList(FUNCTIONS);
    }

    /**
     * The default fit function.
     */
    public static CurveFitFunction getRodbard() {
        return RODBARD;
    }

    /**
     * Fits the points with the given CurveFitter function type.
     */
    public void doFit(int fitType) {
        // Each fit makes a new CurveFitter, and only the last one is kept. The fitType given to
        // getFormula must match the last doFit, or the parameters are read under the wrong
        // function.
        curveFitter = new CurveFitter(xData, yData);
        curveFitter.doFit(fitType);
    }

    /**
     * The coefficient of determination of the last fit, NaN before any fit.
     */
    public double getRSquared() {
        return curveFitter == null ? Double.NaN : curveFitter.getRSquared();
    }

    /**
     * The standard deviation of the residuals of the last fit, NaN before any fit.
     */
    public double getSD() {
        return curveFitter == null ? Double.NaN : curveFitter.getSD();
    }

    /**
     * The fitted function as an exp4j expression whose variable is spelled as the reporter name.
     */
    public String getFormula(String reporterName, int fitType) {
        return buildFormula(reporterName, fitType, false);
    }

    /**
     * The fitted function as a FensaZa algebraic formula of the reporter parameter, where log is
     * the base 10 logarithm.
     */
    public String getFJMLFormula(String reporterName, int fitType) {
        return buildFormula("<Param name=\"" + reporterName + "\" />", fitType, true);
    }

    private String buildFormula(String variable, int fitType, boolean fjml) {
        // Before any fit every parameter is 0, so the formula still parses. The array length comes
        // from the function type.
        double[] params = curveFitter != null ? curveFitter.getParams() : new double[CurveFitter.getNumParams(fitType)];
        String x = "(" + variable + ")";
        // Indexes past the parameter count give (0). For a straight line, c and d are (0) and are
        // not used.
        String a = number(params, 0), b = number(params, 1), c = number(params, 2), d = number(params, 3);
        switch (fitType) {
            case CurveFitter.STRAIGHT_LINE:
                return a + "+" + b + "*" + x;
            case CurveFitter.POLY2:
                return a + "+" + b + "*" + x + "+" + c + "*" + x + "^2";
            case CurveFitter.POLY3:
                return a + "+" + b + "*" + x + "+" + c + "*" + x + "^2+" + d + "*" + x + "^3";
            case CurveFitter.POLY4:
                return a + "+" + b + "*" + x + "+" + c + "*" + x + "^2+" + d + "*" + x + "^3+" + number(params, 4) + "*" + x + "^4";
            case CurveFitter.EXPONENTIAL:
                return fjml ? a + "*" + E + "^(" + b + "*" + x + ")" : a + "*exp(" + b + "*" + x + ")";
            case CurveFitter.POWER:
                return a + "*" + x + "^" + b;
            case CurveFitter.LOG:
                return fjml ? a + "*" + LN10 + "*log(" + b + "*" + x + ")" : a + "*log(" + b + "*" + x + ")";
            case CurveFitter.INV_RODBARD:
                return c + "*((" + x + "-" + a + ")/(" + d + "-" + x + "))^(1/" + b + ")";
            default:
                // Rodbard: d + (a - d) / (1 + (x/c)^b). Any fit type not listed above is also
                // written this way.
                return d + "+(" + a + "-" + d + ")/(1+(" + x + "/" + c + ")^" + b + ")";
        }
    }

    private static String number(double[] params, int index) {
        double value = index < params.length ? params[index] : 0.0;
        // NaN or infinite parameters are written as (0), so the formula always parses.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "(0)";
        }
        // The parentheses let a negative value follow + or *. toPlainString avoids exponent
        // notation: 1.0E-7 becomes 0.00000010.
        return "(" + BigDecimal.valueOf(value).toPlainString() + ")";
    }
}
