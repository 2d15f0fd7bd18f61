package com.fensaza.plugins.model.ml;

import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is meant to hold info about several predictions for a single ML_TrainingRun.
 * It is basically an XML wrapper around a list of PredictionRun (which have their own XML).
 *
 */
public class ML_PredictionInfo 
{
	/** Default probability threshold  */
	static public double DEFAULT_PROBABILITY_THRESHOLD = 90;
	/** Stores info about each prediction run.  */
	public List<PredictionRun> predictionRuns = new ArrayList<PredictionRun>();
	
	
	/**
	 * Constructor 
	 */
	public ML_PredictionInfo() 
	{
		
	}
	
	/** Returns true if any probability predictions have been run */
	public boolean hasPredictions()
	{
		return !predictionRuns.isEmpty();
	}

	/**
	 * Builds a new prediction run obj from the input params, adds it to the list of predictions and returns the new obj
	 */
	public PredictionRun addPredictionRun(String name, double threshold, String filePath)
	{
		PredictionRun predRun = new PredictionRun();
		predRun.modelRun = name;
		predRun.probabilityThresholdValue = threshold;
		predRun.predictionFilePath = filePath;
		predictionRuns.add(predRun);
		return predRun;
	}
	
	/**
	 * Gets the ML_PredictionInfo section XElement for the ML file tag
	 */
	public SElement getElement()
	{
		SElement result = new SElement("PredictionInfo");
		for(PredictionRun run : predictionRuns)
		{
			result.addContent(run.getElement());
		}
		return result;
	}

	
	/**
	 * Expects to get the ML_PredictionInfo section XElement for the ML file tag and rebuilds the data members from it.
	 */
	public void setElement(SElement element)
	{
		// Every child is read as a PredictionRun regardless of its tag, and runs are appended to
		// any already held.
		for(SElement child : element.getChildren())
		{
			PredictionRun predRun = new PredictionRun();
			predRun.setElement(child);
			predictionRuns.add(predRun);
		}
	}

	/**
	 * This function attempts to find a PredictionRun by the specified name and threshold. 
	 * @param name   name a model run name.
	 * @param threshold  the threshold that will be used.
	 * @return the PredictionRun, if found.  null otherwise.
	 */
	public PredictionRun findPredictionRun(String name, double threshold)
	{
		for(PredictionRun predRun : predictionRuns)
		{
			// Exact double equality: a threshold must match bit for bit, so 90 and 90.0000001 are
			// different runs.
			if(predRun.modelRun.equals(name) && predRun.probabilityThresholdValue == threshold)
				return predRun;
		}
		return null;
	}
	
	/**return the first PredictionRun with done = false */
	public PredictionRun getCurrentPrediction()
	{
		// Runs are scanned in insertion order, so the earliest unfinished run counts as current.
		for(PredictionRun predRun : predictionRuns)
		{
			if(!predRun.done)
				return predRun;
		}
		return null;
	}
	
	/**
	 * Returns the current prediction run modelRunName, or empty string
	 * 
	 * @return modelRunName of ongoing prediction run
	 */
	public String getCurrentPredictionRunName()
	{
		PredictionRun current = getCurrentPrediction();
		return (current == null) ? "" : current.modelRun;
	}
}
