/*
 * Holds the settings for training a model from one or more cell-view plugins and writes them into
 * the script properties file. The constructor sets defaults and then overlays values read from a
 * stored element, and getElement writes the same attributes back. Image-file prefixes, suffixes
 * and offsets come from the first trainer only. writeScriptProperties adds the run and training
 * folders, the epoch count, the model-creation script and the run-info path to the base
 * properties.
 */
package com.fensaza.plugins.config;

import com.fensaza.plugins.BD_CellView_Lens;
import com.treestar.lib.xml.SElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/*
 * Configuration for training run
 */
public	class TrainingModelRunConfig extends ModelRunConfig
{
	public String	runName;
	/**
	 * Only the first entry supplies the event-to-file mapping used for prefixes, suffixes and
	 * offsets.
	 */
	public List<BD_CellView_Lens>	trainers;
	public boolean		deleteTrainingFolder;
	public int			numEpochs;
	public int			numTrainingImages;
	public File existingTrainingInputsFolder;
	public File neuralNetworkCreationFile;

	public TrainingModelRunConfig(SElement elem){
		super(elem);
		runName = "";
		trainers = new ArrayList<BD_CellView_Lens>();
		deleteTrainingFolder = true;
		numEpochs = 10;
		numTrainingImages = 0;
		// Runs after the defaults so that stored values replace them; a null element leaves the
		// defaults in place.
		this.setElement(elem);
	}

	@Override
	public String getConcatenationOffsets(){
		// An empty trainer list yields an empty string instead of a mapping lookup.
		return  trainers.isEmpty() ? "" : getConcatenationOffsets(trainers.get(0).eventToFileMapping);
	}

	@Override
	public String getImageFilePrefixes(){
		return  trainers.isEmpty() ? "" : getImageFilePrefixes(trainers.get(0).eventToFileMapping);
	}

	@Override
	public String getImageFileSuffixes(){
		return trainers.isEmpty() ? "" : getImageFileSuffixes(trainers.get(0).eventToFileMapping);
	}

	@Override
	public SElement getElement(){
		SElement result = super.getElement();
		result.setInt("numEpochs", numEpochs);
		result.setInt("numTrainingImages", numTrainingImages);
		// Paths are stored only when set, and setElement mirrors this by ignoring empty strings.
		if (existingTrainingInputsFolder != null){
			result.setString("existingTrainingInputsFolder", existingTrainingInputsFolder.getAbsolutePath());
		}
		if (neuralNetworkCreationFile != null){
			result.setString("modelCreationFile", neuralNetworkCreationFile.getAbsolutePath());
		}
		return result;
	}
	@Override
	public void setElement(SElement elem){
		if (elem == null){
			return;
		}
		super.setElement(elem);
		// A missing epochs attribute keeps the constructor default of 10; images read as 0 when missing.
		String epochs = elem.getString("numEpochs");
		if (!epochs.isEmpty()){
			// A non-numeric value makes parseInt throw NumberFormatException.
			numEpochs = Integer.parseInt(epochs);
		}
		numTrainingImages = elem.getInt("numTrainingImages");
		String folder = elem.getString("existingTrainingInputsFolder");
		if (!folder.isEmpty()){
			existingTrainingInputsFolder = new File(folder);
		}
		// Like the inputs folder above, this is left unset when the string is empty.
		String creationFile = elem.getString("modelCreationFile");
		if (!creationFile.isEmpty()){
			neuralNetworkCreationFile = new File(creationFile);
		}
	}
	@Override
	public void writeScriptProperties(BufferedWriter scriptFileWriter, String task) throws IOException{
		super.writeScriptProperties(scriptFileWriter, task);
		String runModelFolder = runFolder == null ? "" : runFolder.getAbsolutePath();
		// The trailing separator is appended before escaping, so a Windows backslash separator is
		// escaped too.
		if (!runModelFolder.endsWith(File.separator)){
			runModelFolder += File.separator;
		}
		runModelFolder = Matcher.quoteReplacement(runModelFolder);
		runModelFolder = checkWindowsFilePath(runModelFolder);
		writeProperty("RUN_DIR", runModelFolder, scriptFileWriter);
		String trainingPath = trainingImagesFolder == null ? "" : trainingImagesFolder.getAbsolutePath();
		if (!trainingPath.endsWith(File.separator)){
			trainingPath += File.separator;
		}
		trainingPath = Matcher.quoteReplacement(trainingPath);
		trainingPath = checkWindowsFilePath(trainingPath);
		writeProperty("TRAINING_DIR", trainingPath, scriptFileWriter);
		// The model name is the run folder's last path element; for example, runs/alpha gives
		// alpha.
		String modelName = runFolder.getName();
		writeProperty("MODEL_NAME", modelName, scriptFileWriter);
		String numEpochsVal = Integer.toString(numEpochs);
		writeProperty("NUM_EPOCHS", numEpochsVal, scriptFileWriter);
		// When no creation file is set, MODEL_CREATION is written as an empty value.
		String modelCreationScript = neuralNetworkCreationFile == null ? "" : neuralNetworkCreationFile.getAbsolutePath();
		modelCreationScript = Matcher.quoteReplacement(modelCreationScript);
		modelCreationScript = checkWindowsFilePath(modelCreationScript);
		writeProperty("MODEL_CREATION", modelCreationScript, scriptFileWriter);
		// Points the script at runInfo.xml inside the run folder.
		File modelRunInfoFile = new File(runFolder, "runInfo.xml");
		String modelRunInfoPath = Matcher.quoteReplacement(modelRunInfoFile.getAbsolutePath());
		modelRunInfoPath = checkWindowsFilePath(modelRunInfoPath);
		writeProperty("MODEL_RUN_INFO", modelRunInfoPath, scriptFileWriter);
	}

	@Override
	protected File getPropertiesFile(){
		// Unlike the prediction config, this creates a properties file on every call rather than
		// caching one.
		return createPropertiesFile("train");
	}
}
