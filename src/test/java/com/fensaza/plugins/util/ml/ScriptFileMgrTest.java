package com.fensaza.plugins.util.ml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.treestar.lib.file.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The python scripts are made from the templates as the ML jobs run them: every placeholder on a
 * line after "# REPLACE NEXT" gets its value, and the network definition is inlined.
 */
public class ScriptFileMgrTest {

	@Test
	void fillsTemplatePlaceholdersAndInlinesNetwork() throws Exception {
		File dir = Files.createTempDirectory("scripts").toFile();
		ScriptFileMgr mgr = new ScriptFileMgr();
		ModelRunConfig config = new ModelRunConfig(null);
		config.runFolder = new File(dir, "run1");
		config.scriptFolder = dir;
		// The run folder doubles as the model folder. The script's modelName is expected to be its
		// name, 'run1'.
		config.modelFolder = config.runFolder;
		config.trainingImagesFolder = new File(dir, "training");
		config.numEpochs = 7;
		config.imageFilePrefix = "cell_";
		// This network file replaces MODEL_CREATION in the training script.
		config.neuralNetworkCreationFile = mgr.getScriptFile(dir, "CNN.1.py");

		String training = FileUtil.readFile(mgr.createTensorFlowScript(config, mgr.getTrainingScriptFile(dir), "train.py"));
		// A separator is appended to the training folder path.
		assertTrue(training.contains("trainingDir = '" + config.trainingImagesFolder.getAbsolutePath() + File.separator + "'"));
		assertTrue(training.contains("numEpochs = 7\n") && training.contains("modelName = 'run1'"));
		assertTrue(training.contains("convKernels = [") && !training.contains("MODEL_CREATION"));

		String prediction = FileUtil.readFile(mgr.createTensorFlowScript(config, mgr.getPredictionScriptFile(dir), "predict.py"));
		// the longer names are replaced first, so no "ES" is left of IMAGE_PREFIXES
		assertTrue(prediction.contains("imagePrefixes, imageSuffixes = [], []"));
		// The image prefix gets a leading separator.
		assertTrue(prediction.contains("imagePrefix, imageSuffix = '" + File.separator + "cell_', ''"));
		assertFalse(prediction.contains("SAVED_MODEL") || prediction.contains("IMAGE_DIR"));
	}
}
