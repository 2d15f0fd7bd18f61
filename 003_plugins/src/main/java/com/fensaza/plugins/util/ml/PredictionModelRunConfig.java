/*
 * Configures a run that applies an already trained model to a cell-view plugin's events.
 * updateConfig must be called before use: it copies the image settings from the chosen model's run
 * config, points the run at the plugin's CSV and its per-population prediction folder, and looks
 * up the population node. The saved element also carries the probability threshold, the prediction
 * script is created on first request, and cancelling also drops the plugin's current prediction
 * run.
 */
package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.model.ml.PredictionRun;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;

public class PredictionModelRunConfig extends ModelRunConfig {
    public BD_CellView_Lens cellViewPlugin;
    public PopNode popNode;
    public ML_TrainingRun selectedModel;
    public boolean deletePredictionFolder = false;
    public double probabilityThresholdValue = .5;
    protected File predictionScriptFile;


    /**
     * Passing null keeps every base default until updateConfig or setElement fills the fields.
     */
    public PredictionModelRunConfig() {
        super(null);
    }

    @Override
    public SElement getElement() {
        SElement result = super.getElement();
        result.setDouble("probabilityThresholdValue", probabilityThresholdValue);
        return result;
    }

    @Override
    public void setElement(SElement elem) {
        if (elem == null) {
            return;
        }
        super.setElement(elem);
        // The current threshold, 0.5 unless changed, is passed as the fallback when the attribute
        // is absent.
        probabilityThresholdValue = elem.getDouble("probabilityThresholdValue", probabilityThresholdValue);
    }

    /**
     * Created once through ML_Mgr and then reused. popNode must be set, and updateConfig sets it
     * only when it finds the external pop node.
     */
    public File getPredictionScriptFile() {
        if (predictionScriptFile == null) {
            predictionScriptFile = ML_Mgr.getInstance(popNode.getWorkspace()).createPredictScript(this);
        }
        return predictionScriptFile;
    }

    /**
     * These overrides feed the base helpers the plugin's mapping chain, so cellViewPlugin must be
     * set first, as updateConfig does.
     */
    public String getConcatenationOffsets() {
        return getConcatenationOffsets(cellViewPlugin.eventToFileMapping);
    }

    public String getImageFilePrefixes() {
        return getImageFilePrefixes(cellViewPlugin.eventToFileMapping);
    }


    public String getImageFileSuffixes() {
        return getImageFileSuffixes(cellViewPlugin.eventToFileMapping);
    }

    /**
     * Order matters: setPredictionOutputFile sets scriptFolder, and the images folder and the
     * mkdirs calls below depend on it. With keep false no folders are created.
     */
    public void updateConfig(ML_TrainingRun model, BD_CellView_Lens plugin, Workspace ws, boolean keep) {
        cellViewPlugin = plugin;
        String imagesFolderPath = cellViewPlugin.eventToFileMapping.getRootImagesFolderPath();

        imagesFolder = imagesFolderPath == null ? null : new File(imagesFolderPath);

        String runName = model.getName();
        runFolder = new File(ML_Mgr.getInstance(ws).getModelsFolder(), runName);
        trainingImagesFolder = new File(runFolder, "training");

        // The model folder is the trained model's own run folder, and its name becomes a path
        // segment of the prediction folder.
        modelFolder = model.runConfig.runFolder;

        inputTestFile = new File(cellViewPlugin.csvFilePath);
        setPredictionOutputFile(cellViewPlugin);
        imageWidth = model.runConfig.imageWidth;
        imageHeight = model.runConfig.imageHeight;
        outputMultiChannelData = model.runConfig.outputMultiChannelData;
        outputMultiChannelDataInterleaved = model.runConfig.outputMultiChannelDataInterleaved;
        outputRawMultiChannelData = model.runConfig.outputRawMultiChannelData;
        randomPaddingPixels = model.runConfig.randomPaddingPixels;
        paddingColor = model.runConfig.paddingColor;

        timestamp = System.currentTimeMillis();

        // scriptFolder now holds predictions/popId/modelName, so the run's images go in an images
        // folder beneath it.
        imagesFolder = new File(scriptFolder, "images");

        imageFilePrefix = cellViewPlugin.eventToFileMapping.prefix;

        imageFileSuffix = cellViewPlugin.eventToFileMapping.suffix;

        imageFileExtension = cellViewPlugin.eventToFileMapping.extension;

        // A tiff source is recorded with png as the run's image extension.
        if (imageFileExtension.equals("tiff"))
            imageFileExtension = "png";

        classNames = model.getSortedClassNamesString();

        selectedModel = model;

        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(ws, cellViewPlugin.popId);

        // If no external pop node is found, popNode keeps whatever value it had before.
        if (eNode != null)
            popNode = eNode.getParentPop();

        if (keep) {
            imagesFolder.mkdirs();
            scriptFolder.mkdirs();
        }
    }


    /**
     * The current prediction run is removed on every call while cancelled, before the base class
     * destroys the process.
     */
    public synchronized boolean checkForCancel() {

        if (isCancelled) // If cancelled, remove the current prediction run.
        {
            PredictionRun predRun = cellViewPlugin.getPredictionInfo().getCurrentPrediction();
            if (predRun != null)
                cellViewPlugin.getPredictionInfo().predictionRuns.remove(predRun);
        }

        return super.checkForCancel();
    }

}
