/*
 * Holds the results of one named regression: r-squared, standard deviation, slope, intercept, two
 * formula strings, the median and concentration arrays, and an observable list of analytes. The
 * setters for the numeric and formula values create a new property object each time instead of
 * setting the existing one, so a property reference taken earlier keeps its old value. Those
 * fields start null, so each getter needs its setter to have been called first.
 */
package com.fensaza.plugins.cba.classes;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RegressionCBA {
	private final StringProperty name;
	private DoubleProperty rSquared;
	private DoubleProperty standardDeviation;
	private DoubleProperty slope;
	private DoubleProperty intercept;
	private StringProperty formula;
	private StringProperty formulaFJML;
	private double[] medians;
	private double[] concentrations;

	
	private ObservableList<AnalyteCBA> analytes = FXCollections.observableArrayList();
	
	public RegressionCBA(String _name) {
		name = new SimpleStringProperty(_name);
	}
	
	public ObservableList<AnalyteCBA> getAnalytes() {
		return analytes;
	}
	
	/**
	 * Replaces the list reference itself, so listeners attached to the previous list see no
	 * change.
	 */
	public void setAnalytes(ObservableList<AnalyteCBA> _value) {
		analytes = _value;
	}

	
	public void addAnalyte(AnalyteCBA _analyteCBA) {
		analytes.add(_analyteCBA);
	}
	
	/**
	 * Removal happens only when the analyte is present; an absent analyte leaves the list
	 * unchanged.
	 */
	public void removeAnalyte(AnalyteCBA _analyteCBA) {
		if (analytes.contains(_analyteCBA)) {
			analytes.remove(_analyteCBA);
		}
	}
	
	public StringProperty getNameProperty() {
		return name;
	}
	
	public String getName() {
		return name.get();
	}
	
	public DoubleProperty getRSquaredProperty() {
		return rSquared;
	}
	
	public void setRSquared(double _rSquared) {
		rSquared = new SimpleDoubleProperty(_rSquared);
	}
	
	public double getRSquared() {
		return rSquared.get();
	}
	
	public double getStandardDeviation() {
		return standardDeviation.get();
	}
	
	public DoubleProperty getStandardDeviationProperty() {
		return standardDeviation;
	}
	
	public void setStandardDeviation(double _standardDeviation) {
		standardDeviation = new SimpleDoubleProperty(_standardDeviation);
	}
	
	/**
	 * Stores the caller's array directly, so later changes to that array show through getMedians.
	 */
	public void setMedians(double[] _medians) {
		medians = _medians;
	}
	
	public double[] getMedians() {
		return medians;
	}

	public void setConcentrations(double[] _concentrations) {
		concentrations = _concentrations;
	}
	
	public double[] getConcentrations() {
		return concentrations;
	}
	
	public double getSlope() {
		return slope.get();
	}
	
	public void setSlope(double _slope) {
		slope = new SimpleDoubleProperty(_slope);
	}
	
	public double getIntercept() {
		return intercept.get();
	}
	
	public void setIntercept(double _intercept) {
		intercept = new SimpleDoubleProperty(_intercept);
	}
	
	public String getFormula() {
		return formula.get();
	}
	
	public void setFormula(String _formula) {
		formula = new SimpleStringProperty(_formula);
	}
	
	
	public String getFormulaFJML() {
		return formulaFJML.get();
	}
	
	public void setFormulaFJML(String _formula) {
		formulaFJML = new SimpleStringProperty(_formula);
	}
	
	
	/**
	 * String conversion shows the regression name.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
