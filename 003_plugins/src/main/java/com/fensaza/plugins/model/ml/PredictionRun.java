/*
 * Records one prediction pass, holding its model run name, probability threshold, output file
 * path, a done flag and its gates. It is saved to and restored from a PredictionRun XML element
 * whose children are the gate elements.
 */
package com.fensaza.plugins.model.ml;

import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class PredictionRun {
	public String predictionFilePath = "";
	public String modelRun = "";
	
	public double probabilityThresholdValue = ML_PredictionInfo.DEFAULT_PROBABILITY_THRESHOLD;
	
	public boolean done = false;
	public List<PredictionGate> predictionGates = new ArrayList<>();
	
	
	public PredictionRun() {}
	
	public void addPredictionGate(String parameterName, String path) {
		PredictionGate newPrediction = new PredictionGate();
		newPrediction.derivedParameterName = parameterName;
		newPrediction.gatingNodePath = path;
		predictionGates.add(newPrediction);
	}
	
	public SElement getElement() {
		SElement result = new SElement("PredictionRun");
		result.setBool("done", done);
		result.setString("modelRun", modelRun);
		result.setDouble("probabilityThresholdValue", probabilityThresholdValue);
		result.setString("predictionFilePath", predictionFilePath);
		for(PredictionGate g : predictionGates) {
			result.addContent(g.getElement());
		}
		return result;
	}
	/**
	 * The gate list is cleared first, so repeated loads do not pile up gates; modelRun and the
	 * threshold keep their current values when their attributes are absent.
	 */
	public void setElement(SElement run) {
		done = run.getBool("done");
		predictionFilePath = run.getString("predictionFilePath");
		modelRun = run.getString("modelRun",modelRun);
		probabilityThresholdValue = run.getDouble("probabilityThresholdValue",probabilityThresholdValue);
		predictionGates.clear();
		// Every child element is read as a gate, whatever its tag.
		for(SElement g : run.getChildren()) {
			PredictionGate gate = new PredictionGate();
			gate.setElement(g);
			predictionGates.add(gate);
		}
	}
	/**
	 * Names in gate order, duplicates kept.
	 */
	public List<String> getParameterNames(){
		List<String> parameters = new ArrayList<>();
		for(PredictionGate g : predictionGates) {
			parameters.add(g.derivedParameterName);
		}
		return parameters;
	}

	@Override
	public String toString() {
		return "PredictionRun " + modelRun + ":" + probabilityThresholdValue + " (" + predictionGates.size() +  ")";
	}
}
