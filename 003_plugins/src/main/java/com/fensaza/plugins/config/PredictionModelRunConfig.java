/*
 * Configures a run that applies an already-trained model to one cell-view plugin's events file.
 * updateConfig copies the image size, channel options, padding and class names from the selected
 * training run, points runFolder at that run's folder under the models area, and calls
 * setPredictionOutputFile to place the scripts folder and output files beside the events CSV.
 * writeScriptProperties then adds the image folder, the test events file and the dense-feature
 * settings to the base properties. When a run is cancelled, the cancel check removes the plugin's
 * current prediction run.
 */
package com.fensaza.plugins.config;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.model.ml.PredictionRun;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.xml.SElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public	class PredictionModelRunConfig extends ModelRunConfig
{
	protected File		predictionPropertiesFile; // properties file for the predictor script

	public BD_CellView_Lens	cellViewPlugin;
	public ML_TrainingRun	selectedModel;
	public PopNode			popNode;
	/**
	 * The only setting beyond the base ones that getElement and setElement persist.
	 */
	public double			probabilityThresholdValue	= 0.5;
	public boolean			deletePredictionFolder		= false;

	/**
	 * Set from the events file name by setPredictionOutputFile; its path is passed to the script
	 * as DENSE_FEATURES_OUT_FILE whether or not doDenseFeatures is set.
	 */
	public File	denseFeaturesOutFile; // output file for the dense features
	public boolean doDenseFeatures = false;

	public PredictionModelRunConfig(){
		// No stored element is passed to the base, so the settings come from updateConfig or
		// setElement.
		super(null);
	}
	@Override
	public SElement getElement(){
		// The plugin, selected model and population node are not written here, so after a restore
		// from an element they stay null until updateConfig runs.
		SElement result = super.getElement();
		result.setDouble("probabilityThresholdValue", probabilityThresholdValue);
		return result;
	}
	@Override
	public void setElement(SElement elem){
		if (elem == null){
			return;
		}
		super.setElement(elem);
		probabilityThresholdValue = elem.getDouble("probabilityThresholdValue", probabilityThresholdValue);
	}

	/**
	 * Created on the first call and cached in the field, so every later call, including
	 * getPropertiesFile, returns the same file.
	 */
	public File getPredictionPropertiesFile(){
		if (predictionPropertiesFile == null){
			predictionPropertiesFile = createPropertiesFile("predict");
		}
		return predictionPropertiesFile;
	}

	@Override
	public String getConcatenationOffsets(){
		// All three overrides read the plugin's event-to-file mapping, so cellViewPlugin must be
		// set by updateConfig before any of them is called.
		return getConcatenationOffsets(cellViewPlugin.eventToFileMapping);
	}

	@Override
	public String getImageFilePrefixes(){
		return getImageFilePrefixes(cellViewPlugin.eventToFileMapping);
	}

	@Override
	public String getImageFileSuffixes(){
		return getImageFileSuffixes(cellViewPlugin.eventToFileMapping);
	}

	/*
	 * Update this run configuration with information about the run we selected to predict against from
	 * the model section of the configure panel.
	 */
	public void updateConfig(ML_TrainingRun model, BD_CellView_Lens plugin, Workspace ws, boolean keep,
			boolean isPredict){
		cellViewPlugin = plugin;
		String imagesFolderPath = cellViewPlugin.eventToFileMapping.getRootImagesFolderPath();
		imagesFolder = imagesFolderPath == null ? null : new File(imagesFolderPath);

		// Point to the model's run folder in the models folder
		String runName = model.getName();
		// runFolder must be set before setPredictionOutputFile, which falls back to its name when
		// the model has no run folder.
		runFolder = new File(ML_Mgr.getInstance(ws).getModelsFolder(true), runName);
		trainingImagesFolder = new File(runFolder, "training");

		// modelFolder and inputTestFile are both read by setPredictionOutputFile, so they must be
		// assigned before that call.
		modelFolder = model.runConfig.runFolder; // folder of the trained model
		inputTestFile = new File(cellViewPlugin.csvFilePath);
		setPredictionOutputFile(cellViewPlugin, isPredict);
		imageWidth = model.runConfig.imageWidth;
		imageHeight = model.runConfig.imageHeight;
		outputMultiChannelData = model.runConfig.outputMultiChannelData;
		outputMultiChannelDataInterleaved = model.runConfig.outputMultiChannelDataInterleaved;
		outputRawMultiChannelData = model.runConfig.outputRawMultiChannelData;
		randomPaddingPixels = model.runConfig.randomPaddingPixels;
		paddingColor = model.runConfig.paddingColor;

		timestamp = System.currentTimeMillis();
		// Replaces the value set from the mapping root above and uses scriptFolder, which
		// setPredictionOutputFile assigns; with a CSV in /data this gives
		// /data/predictions/<popId>/<model>/images.
		imagesFolder = new File(scriptFolder, "images");
		imageFilePrefix = cellViewPlugin.eventToFileMapping.prefix;
		imageFileSuffix = cellViewPlugin.eventToFileMapping.suffix;
		imageFileExtension = cellViewPlugin.eventToFileMapping.extension;
		if (imageFileExtension.equals("tiff")){
			imageFileExtension = "png"; // tiff images are handled as png
		}

		classNames = model.getSortedClassNamesString();
		selectedModel = model;

		// When no external population node matches the plugin's popId, popNode keeps whatever it
		// held before.
		ExternalPopNode eNode = ML_Mgr.findExternalPopNode(ws, cellViewPlugin.popId);
		if (eNode != null){
			popNode = eNode.getParentPop();
		}

		// Folders are created only when keep is true; otherwise the paths are computed but nothing
		// is created on disk here.
		if (keep){
			imagesFolder.mkdirs();
			scriptFolder.mkdirs();
		}
	}

	@Override
	public synchronized boolean checkForCancel(){
		// drop the current prediction run when cancelled
		if (isCancelled){
			// The run is removed before the base check, so the cancelled run is already gone from
			// the plugin's list when the caller sees the result.
			PredictionRun predRun = cellViewPlugin.getPredictionInfo().getCurrentPrediction();
			if (predRun != null){
				cellViewPlugin.getPredictionInfo().predictionRuns.remove(predRun);
			}
		}
		return super.checkForCancel();
	}

	protected String	getPredictionOutputFilePrefix()	{ return "prediction."; }

	/**
	 * Decide where this prediction folder is and where the scripts will go and everything else about where the file is
	 * that will hold the predictions.
	 * 
	 * @param cellViewPlugin plugin whose population the output belongs to
	 * @param isPredict true for predictions, false for explanations
	 */
	protected void setPredictionOutputFile(BD_CellView_Lens cellViewPlugin, boolean isPredict){
		// Example: with events at /data/events.csv, popId P1 and model folder m1, a prediction
		// puts the scripts in /data/predictions/P1/m1 with output prediction.events.csv and dense
		// features feature.events.csv; an explanation uses explanations and explain.events.csv
		// instead.
		File predictorPluginFolder = new File(inputTestFile.getParent());
		predictorPluginFolder = new File(predictorPluginFolder, isPredict ? "predictions" : "explanations");
		predictorPluginFolder = new File(predictorPluginFolder, cellViewPlugin.popId);
		String name = modelFolder == null ? runFolder.getName() : modelFolder.getName();
		predictorPluginFolder = new File(predictorPluginFolder, name);
		scriptFolder = predictorPluginFolder; // folder for the scripts and their output
		String outName = (isPredict ? getPredictionOutputFilePrefix() : "explain.") + inputTestFile.getName();
		outputPredictionFile = new File(scriptFolder, outName); // file where predictions are written
		// The dense-features name depends only on the events file name, not on isPredict.
		String denseName = "feature." + inputTestFile.getName(); 
		denseFeaturesOutFile = new File(scriptFolder, denseName);
	}

	@Override
	public void writeScriptProperties(BufferedWriter scriptFileWriter, String task) throws IOException{
		super.writeScriptProperties(scriptFileWriter, task);
		writeProperty("CLASS_NAMES", classNames, scriptFileWriter);
		// quoteReplacement escapes backslashes and dollar signs, and a trailing separator marks
		// the value as a directory; a null folder gives an empty value.
		String imagePath = imagesFolder == null ? "" : Matcher.quoteReplacement(imagesFolder.getAbsolutePath()
			+ File.separator);
		imagePath = checkWindowsFilePath(imagePath);
		writeProperty("IMAGE_DIR", imagePath, scriptFileWriter);
		String testPath = inputTestFile == null ? "" : Matcher.quoteReplacement(inputTestFile.getAbsolutePath());
		testPath = checkWindowsFilePath(testPath);
		writeProperty("TEST_EVENTS_FILE", testPath, scriptFileWriter); // events file to run the model on

		// Dense Features 
		String denseOutFile = (denseFeaturesOutFile == null) 
				? "" 
				: Matcher.quoteReplacement(denseFeaturesOutFile.getAbsolutePath());
		denseOutFile = checkWindowsFilePath(denseOutFile);		
		writeProperty("DENSE_FEATURES_OUT_FILE", denseOutFile, scriptFileWriter);
		// Written as capitalised True or False rather than Java's lowercase boolean text.
		String doDenseFeaturesVal = doDenseFeatures 
				? "True" 
				: "False";
		writeProperty("DO_DENSE_FEATURES", doDenseFeaturesVal, scriptFileWriter);
	}

	public List<String>	getClassNames()
	{
		return new ArrayList<String>();
	}
	@Override
	protected File getPropertiesFile(){
		// Routes the base class's properties-file lookup to the cached prediction file.
		return getPredictionPropertiesFile();
	}
}
