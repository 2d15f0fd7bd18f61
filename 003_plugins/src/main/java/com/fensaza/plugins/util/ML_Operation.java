package com.fensaza.plugins.util;

import java.beans.PropertyChangeEvent;

/**
 * Machine learning related operations and events, matched against property change event names.
 */
public enum ML_Operation {
	PluginAdded, 
	PluginRemoved, 
	NeuralNetModelAdded, 
	NeuralNetModelRemoved, 
	PredictionAdded, 
	PredictionRemoved, 
	ML_ToolOpened, 
	CreatingTrainingImages,
	StartTraining, 
	FinishTraining,
	CreatingPredictionImages,
	StartPredicting, 
	FinishPrediction,
	Calculation;
	
	/**
	 * The match is exact and case-sensitive against the constant's name. A null property name
	 * never matches.
	 */
	public boolean matches(PropertyChangeEvent evt) {
		return toString().equals(evt.getPropertyName());
	}

}
