package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the values and parameters for a model run that is to perform training.
 * In particular, it contains a list of trainers that describe training inputs. 
 *
 */
public class TrainingModelRunConfig extends ModelRunConfig
{
	public String runName = "";
	
	public List<BD_CellView_Lens> trainers = new ArrayList<BD_CellView_Lens>();
	
	public boolean deleteTrainingFolder = true;

	
	public TrainingModelRunConfig(SElement root)
	{
		super(root);
	}
	

	/**
	 * Get concatenation offsets, if any, for the images to be passed to the model.
	 * Only the first trainer is used.
	 * @return concatenation offsets (comma delimited), if any, for the images to be passed to the model.
	 */
	@Override
	public String getConcatenationOffsets()
	{
		// Returns an empty string when there are no trainers; any trainers after the first are
		// ignored.
		return trainers.isEmpty() ? "" : super.getConcatenationOffsets(trainers.get(0).eventToFileMapping);
	}
	
	
	/**
	 * Get the prefixes given to each image component, taken from the first trainer
	 */
	@Override
	public String getImageFilePrefixes()
	{
		// Returns an empty string with no trainers, matching getConcatenationOffsets.
		return trainers.isEmpty() ? "" : super.getImageFilePrefixes(trainers.get(0).eventToFileMapping);
	}
			
	
	/**
	 * Get the suffixes given to each image component, taken from the first trainer
	 */
	@Override
	public String getImageFileSuffixes()
	{
		// Returns an empty string with no trainers, matching getConcatenationOffsets.
		return trainers.isEmpty() ? "" : super.getImageFileSuffixes(trainers.get(0).eventToFileMapping);
	}
}
