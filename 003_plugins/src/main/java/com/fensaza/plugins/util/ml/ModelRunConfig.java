/*
 * Holds the settings and file locations for one machine-learning model run and converts them to
 * and from an SElement named ModelRunConfig, so a run can be saved and restored. getElement writes
 * numbers, names and folder paths, and setElement reads the same attribute names back onto the
 * fields, keeping the declared defaults when it is given null. The class also derives prediction
 * output paths from the input test file and builds comma-joined lists from a chain of linked
 * EventToFileMapping entries. Cancelling is two-step: cancel raises a flag, and the next
 * checkForCancel kills the attached process and deletes the script folder.
 */
package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.model.EventToFileMapping;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.io.File;

public class ModelRunConfig {
    public File scriptFolder;
    public File runFolder;
    public File modelFolder;
    public File trainingImagesFolder;
    public File existingTrainingInputsFolder;
    public File imagesFolder;
    public File scriptTemplateFile;
    public File inputTestFile;
    public File outputPredictionFile;
    public File denseFeaturesOutFile;

    public boolean doDenseFeatures = false;
    public File neuralNetworkCreationFile;
    public int numEpochs = 10;
    public int imageWidth = 128;
    public int imageHeight = 128;
    public String imageFilePrefix = "";
    public String imageFileSuffix = "";
    public String imageFileExtension = "png";
    public String classNames = "";
    public int eventFieldLength = 8;
    public boolean outputMultiChannelData = false;
    public boolean outputMultiChannelDataInterleaved = false;
    public boolean outputRawMultiChannelData = false;
    public boolean randomPaddingPixels = false;
    public Color paddingColor = Color.black;
    public long timestamp = 0;
    public int numTrainingImages = 0;
    /**
     * Set by cancel and read by checkForCancel, which does the actual cleanup.
     */
    public boolean isCancelled = false;
    public boolean isSort = false;
    /**
     * External process for the run; checkForCancel destroys it and sets this back to null once the
     * run is cancelled.
     */
    public Process process = null;

    /**
     * A null element leaves every field at its declared default, which is how
     * PredictionModelRunConfig starts.
     */
    public ModelRunConfig(SElement elem) {
        setElement(elem);
    }

    /**
     * The run name is the run folder's last path segment, or empty when no run folder is set.
     */
    public String getRunName() {
        return runFolder == null ? "" : runFolder.getName();
    }

    /**
     * Prints the serialized element, so the text shows only what getElement saves.
     */
    public String toString() {
        return getElement().toString();
    }

    /**
     * Boolean flags are written only when true, and null folders and a null padding colour are
     * left out. Besides the files named in the note below, trainingImagesFolder,
     * denseFeaturesOutFile, classNames, doDenseFeatures and isSort are not saved either.
     */
    public SElement getElement() {
        SElement result = new SElement("ModelRunConfig");

        result.setInt("numEpochs", numEpochs);
        result.setInt("imageWidth", imageWidth);
        result.setInt("imageHeight", imageHeight);
        if (outputMultiChannelData) {
            result.setBool("outputMultiChannelData", outputMultiChannelData);
        }
        if (outputMultiChannelDataInterleaved) {
            result.setBool("outputMultiChannelDataInterleaved", outputMultiChannelDataInterleaved);
        }
        if (outputRawMultiChannelData) {
            result.setBool("outputRawMultiChannelData", outputRawMultiChannelData);
        }
        if (randomPaddingPixels) {
            result.setBool("randomPaddingPixels", randomPaddingPixels);
        }
        result.setLong("timestamp", timestamp);
        result.setInt("numTrainingImages", numTrainingImages);
        if (paddingColor != null) {
            result.setString("paddingColor", ColorUtil.colorToString(paddingColor));
        }

        result.setString("imageFilePrefix", imageFilePrefix);
        result.setString("imageFileSuffix", imageFileSuffix);
        result.setString("imageFileExtension", imageFileExtension);

        result.setInt("eventFieldLength", eventFieldLength);

        // Note that the scriptTemplateFile and inputTestFile, and outputPredictionFile are not saved in the config element.

        if (scriptFolder != null)
            result.setString("scriptFolder", scriptFolder.getAbsolutePath());

        if (runFolder != null)
            result.setString("runFolder", runFolder.getAbsolutePath());

        if (modelFolder != null)
            result.setString("modelFolder", modelFolder.getAbsolutePath());

        if (imagesFolder != null)
            result.setString("imagesFolder", imagesFolder.getAbsolutePath());

        // Saved under the key modelCreationFile, which setElement reads back into
        // neuralNetworkCreationFile, so the two must change together.
        if (neuralNetworkCreationFile != null)
            result.setString("modelCreationFile", neuralNetworkCreationFile.getAbsolutePath());

        if (existingTrainingInputsFolder != null) {
            result.setString("existingTrainingInputsFolder", existingTrainingInputsFolder.getAbsolutePath());
        }

        return result;
    }

    /**
     * A null or empty path maps to null, so a folder that getElement left out comes back as null
     * rather than as a File with an empty path.
     */
    private static File toFolder(String path) {
        return path == null || path.isEmpty() ? null : new File(path);
    }

    /**
     * Folders that getElement left out because they were null are restored as null, and so is a
     * missing model creation file; a missing epochs attribute keeps the default.
     */
    public void setElement(SElement elem) {
        if (elem == null)
            return;  // Leave default values as they are.

        // These four folders are always reassigned, which clears any value set before the call
        // when the attribute is absent.
        scriptFolder = toFolder(elem.getString("scriptFolder"));
        runFolder = toFolder(elem.getString("runFolder"));
        modelFolder = toFolder(elem.getString("modelFolder"));
        imagesFolder = toFolder(elem.getString("imagesFolder"));

        // Unlike the folders above, these two keep their previous value when the attribute is
        // empty.
        String folder = elem.getString("existingTrainingInputsFolder");
        if (!folder.isEmpty()) {
            existingTrainingInputsFolder = new File(folder);
        }
        String creationFile = elem.getString("modelCreationFile");
        if (!creationFile.isEmpty()) {
            neuralNetworkCreationFile = new File(creationFile);
        }

        // Epochs are read as a string so that an empty attribute can keep the default of 10; a
        // non-numeric value throws NumberFormatException.
        String epochs = elem.getString("numEpochs");
        if (!epochs.isEmpty()) {
            numEpochs = Integer.parseInt(epochs);
        }
        imageWidth = elem.getInt("imageWidth");
        imageHeight = elem.getInt("imageHeight");
        imageFilePrefix = elem.getString("imageFilePrefix");
        imageFileSuffix = elem.getString("imageFileSuffix");
        imageFileExtension = elem.getString("imageFileExtension");
        eventFieldLength = elem.getInt("eventFieldLength");
        outputMultiChannelData = elem.getBool("outputMultiChannelData");
        outputMultiChannelDataInterleaved = elem.getBool("outputMultiChannelDataInterleaved");
        outputRawMultiChannelData = elem.getBool("outputRawMultiChannelData");
        randomPaddingPixels = elem.getBool("randomPaddingPixels");
        String color = elem.getString("paddingColor");
        if (!color.isEmpty()) {
            paddingColor = ColorUtil.colorFromString(color);
        }
        // The current timestamp is passed as the fallback for a missing attribute.
        timestamp = elem.getLong("timestamp", timestamp);
        numTrainingImages = elem.getInt("numTrainingImages");
    }

    /**
     * Needs inputTestFile and modelFolder set first, and replaces scriptFolder. For example, input
     * /data/cells.csv, popId P1 and model folder m1 give
     * /data/predictions/P1/m1/prediction.cells.csv and feature.cells.csv beside it. No folders are
     * created here.
     */
    public void setPredictionOutputFile(BD_CellView_Lens cellViewPlugin) {
        // The output files go in a folder unique to the population and model, laid out like this:
        // (input file folder)/predictions/popId/(model folder name)/prediction.inputName

        File predictorPluginFolder = new File(inputTestFile.getParent());
        predictorPluginFolder = new File(predictorPluginFolder, "predictions");
        predictorPluginFolder = new File(predictorPluginFolder, cellViewPlugin.popId);
        predictorPluginFolder = new File(predictorPluginFolder, modelFolder.getName());

        scriptFolder = predictorPluginFolder;

        String outName = "prediction." + inputTestFile.getName();
        outputPredictionFile = new File(scriptFolder, outName);
        String denseName = "feature." + inputTestFile.getName();
        denseFeaturesOutFile = new File(scriptFolder, denseName);
    }

    /**
     * The base version has no mapping to read and returns an empty list; PredictionModelRunConfig
     * overrides it to pass the plugin's mapping.
     */
    public String getConcatenationOffsets() {
        return "";
    }

    /**
     * Walks the linked chain and skips offsets of zero or less, so offsets 0, 1000 and 2500 along
     * the chain give "999,2499". The trailing comma is cut off, and a null chain or one with no
     * positive offsets gives an empty string.
     */
    public String getConcatenationOffsets(EventToFileMapping etf) {
        // Concatenation offsets are one less than the offset in EventToFileMapping.
        String result = "";
        while (etf != null) {
            if (etf.concatenatedEventOffset > 0) {
                result += (etf.concatenatedEventOffset - 1) + ",";
            }
            etf = etf.linkedMapping;
        }
        return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }

    public String getImageFilePrefixes() {
        return "";
    }

    /**
     * Each link's prefix is single-quoted and comma-joined, so prefixes a and b give 'a','b'; a
     * null chain gives an empty string.
     */
    public String getImageFilePrefixes(EventToFileMapping etf) {
        String result = "";
        while (etf != null) {
            result += "'" + etf.prefix + "'" + ",";
            etf = etf.linkedMapping;
        }
        return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }

    public String getImageFileSuffixes() {
        return "";
    }

    public int getExplainEventNumber() {
        return -1;
    }

    public boolean isSort() {
        return isSort;
    }

    /**
     * Same layout as the prefix list, built from each link's suffix.
     */
    public String getImageFileSuffixes(EventToFileMapping etf) {
        String result = "";
        while (etf != null) {
            result += "'" + etf.suffix + "'" + ",";
            etf = etf.linkedMapping;
        }
        return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }


    /**
     * Only sets the flag; the process is stopped and the files removed on the next checkForCancel
     * call.
     */
    public void cancel() {
        isCancelled = true;
    }

    /**
     * Synchronized so that concurrent calls cannot both destroy the process or delete the folder.
     * Cleanup runs only while a process is attached, and because process is then cleared, later
     * calls just return true. scriptFolder is set to null only when deleteDir reports success, so
     * a failed delete leaves it set.
     */
    public synchronized boolean checkForCancel() {
        final boolean debug = true;
        if (isCancelled && process != null) {
            try {
                if (debug)
                    System.out.println("Destroy process for " + getRunName());
                process.destroyForcibly();
                process = null;
            } catch (Exception e) {
                System.out.println("FAILED TO CANCEL " + getRunName());
            }

            if (scriptFolder != null && scriptFolder.exists()) {
                if (FileUtil.deleteDir(scriptFolder)) {
                    if (debug)
                        System.out.println("Deleted folder " + scriptFolder.getAbsolutePath());
                    scriptFolder = null;
                }
            }


        }
        return isCancelled;
    }

}
