package com.fensaza.plugins.config.dfly;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.config.PredictionModelRunConfig;
import com.fensaza.plugins.model.ml.dfly.ML_DragonflyTrainingRun;
import com.fensaza.plugins.util.CommandsRunner;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration for a prediction run.
 *
 */
public class DragonflyPredictionModelRunConfig extends PredictionModelRunConfig {

    // Properties specific to a Dragonfly prediction run.
    public File dragonflyModelFile; // ml_model file.
    public File cvwFile; // The associated CVW file of the FCS data file - used to compute extracted features.
    public String dragonflyTask = ""; // prediction task name, e.g., "Cell_Subsets" or "Custom".
    public int taskId = -1;  // prediction task id, associated with the task name.

    /**
     * Update this prediction run configuration from the selected trained model.
     *
     */
    public void updateConfig(List<ML_DragonflyTrainingRun> models, BD_CellView_Lens plugin, Workspace workspace, boolean keep, boolean isPredict) {
        cellViewPlugin = plugin;

        // The ML algorithm model selected by the user.
        ML_DragonflyTrainingRun model = models.get(0);

        // The first model is the only one used; an empty list throws IndexOutOfBoundsException
        // before any field is set.
        String runName = model.getName();

        // The run folder lives in the models folder; the model folder is the one of the run that created the model.
        runFolder  = new File(ML_Mgr.getInstance(workspace).getModelsFolder(true), runName);
        // Prediction writes into its own run folder but reads the trained model from the training
        // run's folder.
        modelFolder = model.runConfig.runFolder;

        // For Dragonflies, the prediction input file is the plugin's CSV file (i.e., the file to use for prediction input).
        inputTestFile = new File(cellViewPlugin.csvFilePath);
        setPredictionOutputFile(cellViewPlugin, isPredict);
        timestamp = System.currentTimeMillis();

        // Get the class names from the model.
        classNames = model.getSortedClassNamesString();

        // The selected trained model
        selectedModel = model;

        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(workspace, cellViewPlugin.popId);
        if (eNode != null) {
            popNode = eNode.getParentPop();
        }

        // Locate the sample's CVW file, if one exists next to the FCS file.
        String sampleFilePath = cellViewPlugin.getSample(workspace).getFileRef().getLocalFile().getAbsolutePath();
        // Only a lowercase ".fcs" suffix is stripped, so "sample.fcs" becomes "sample.cvw" while
        // "sample.FCS" becomes "sample.FCS.cvw".
        if (sampleFilePath.endsWith(".fcs")) {
            sampleFilePath = sampleFilePath.substring(0, sampleFilePath.length() - ".fcs".length());
        }
        sampleFilePath = sampleFilePath + ".cvw";
        cvwFile = new File(sampleFilePath);
        // A missing CVW file leaves the field null; the script writers then emit an empty path for
        // it.
        cvwFile = cvwFile.exists() ? cvwFile : null;
        ML_DragonflyTrainingRun tRun = models.get(0);
        // The cast throws ClassCastException if the run was not created with a Dragonfly training
        // config.
        DragonflyTrainingModelRunConfig tConfig = (DragonflyTrainingModelRunConfig)tRun.runConfig;

        dragonflyTask = tRun.taskName;
        taskId = models.get(0).taskId;

        // The .ml_model file of the Dragonfly training run selected for the prediction.
        ML_DragonflyTrainingRun dModel = model;
        dragonflyModelFile = dModel.dragonflyModelFile;

        // The script folder is created only when generated files are to be kept.
        if (keep) {
            scriptFolder.mkdirs();
        }
    }

    @Override
    public SElement getElement() {
        SElement result = super.getElement();
        // A null cvwFile (no CVW next to the sample) is stored as an empty path.
        result.setString("dragonflyModelFile", dragonflyModelFile.getAbsolutePath());
        result.setString("cvwFile", cvwFile == null ? "" : cvwFile.getAbsolutePath());
        // An empty task name is not stored, so setElement reads it back as whatever getString
        // returns for a missing attribute.
        if (!dragonflyTask.isEmpty()) {
            result.setString("dragonflyTask", dragonflyTask);
        }
        return result;
    }

    @Override
    public void setElement(SElement elem) {
        if (elem == null) {
            return;
        }
        super.setElement(elem);
        dragonflyModelFile = new File(elem.getString("dragonflyModelFile"));
        String cvwPath = elem.getString("cvwFile");
        cvwFile = cvwPath == null || cvwPath.isEmpty() ? null : new File(cvwPath);
        // taskId is not persisted, so after restoring it stays at -1 unless set elsewhere.
        dragonflyTask = elem.getString("dragonflyTask");
    }

    @Override
    public boolean isDragonfly() {
        return true;
    }

    @Override
    public void writeScriptProperties(BufferedWriter scriptFileWriter, String scriptFileName) throws IOException {
        super.writeScriptProperties(scriptFileWriter, scriptFileName);

        // Paths are passed through checkWindowsFilePath so the script receives them in the form it
        // expects on each platform.
        String cvwFilePath = cvwFile == null ? "" : cvwFile.getAbsolutePath();
        cvwFilePath = checkWindowsFilePath(cvwFilePath);
        writeProperty("CVW_FILE", cvwFilePath, scriptFileWriter);

        String dragonflyModelPath = dragonflyModelFile == null ? "" : dragonflyModelFile.getAbsolutePath();
        dragonflyModelPath = checkWindowsFilePath(dragonflyModelPath);
        writeProperty("DRAGONFLY_MODEL", dragonflyModelPath, scriptFileWriter);

        // Task and task id are written as a pair, and only when a task name is set.
        if (!dragonflyTask.isEmpty()) {
            writeProperty("DRAGONFLY_TASK", dragonflyTask, scriptFileWriter);
            writeProperty("DRAGONFLY_TASK_ID", taskId + "", scriptFileWriter);
        }

        // The parent path is quoted for regex replacement, presumably because the property text is
        // later substituted into a template; backslashes and dollar signs would otherwise be lost.
        String outPath = outputPredictionFile == null ? "" : Matcher.quoteReplacement(outputPredictionFile.getParentFile().getAbsolutePath());
        // RUN_DIR always ends with the platform separator, including the empty case, which yields
        // just the separator.
        if (!outPath.endsWith(File.separator)) {
            outPath = outPath + File.separator;
        }
        outPath = checkWindowsFilePath(outPath);
        writeProperty("RUN_DIR", outPath, scriptFileWriter);

        // The number of events in the filtered population N - used in labeling the class for each of the N lines in the file_probs text file.
        String numEvents = Integer.toString(popNode == null ? 0 : popNode.getCount());
        writeProperty("NUM_EVENTS", numEvents, scriptFileWriter);
    }

    /**
     * Builds one dataset entry for the JSON config. The tag defaults to the prediction output file
     * name, or, when that is empty, the sample name without ".fcs" (for example "A01.fcs" gives
     * "A01").
     */
    protected JSONObject makeDatasetObject(String dTask, int tId) throws JSONException {
        JSONObject datasetObj = new JSONObject();
        String testPath = inputTestFile == null ? "" : inputTestFile.getAbsolutePath();
        datasetObj.put("cell_indexes_path", testPath);
        datasetObj.put("type", "CellViewDatasetCvwInference");
        JSONObject argsObj = new JSONObject();
        datasetObj.put("args", argsObj);
        String cvwFilePath = cvwFile == null ? "" : cvwFile.getAbsolutePath();
        argsObj.put("dataset_path", cvwFilePath);
        argsObj.put("task_name", dTask);
        argsObj.put("task_id", tId + "");
        String tag = outputPredictionFile == null ? "" : outputPredictionFile.getName();
        // A null popNode gives an empty sample name, as other writers tolerate a null popNode.
        String sampleName = popNode == null ? "" : popNode.getSample().getShortFilename();
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - 4);
        }
        tag = tag.isEmpty() ? sampleName : tag;
        argsObj.put("tag", tag);
        return datasetObj;
    }

    /**
     * JSON errors are printed and swallowed, so the returned object may be only partly filled.
     */
    public JSONObject writeJSONScriptProperties(String scriptFileName) throws IOException {
        // Use JSONObject
        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.put("name", dragonflyTask);

            String runDir = outputPredictionFile == null ? "" : outputPredictionFile.getParentFile().getAbsolutePath();
            jsonObj.put("save_dir", runDir);

            jsonObj.put("extract_features", doDenseFeatures);

            JSONArray datasets = new JSONArray();
            jsonObj.put("datasets", datasets);

            // With no task name, the datasets array stays empty; subclasses append their own
            // entries to it.
            if (!dragonflyTask.isEmpty()) {

                JSONObject datasetObj = makeDatasetObject(dragonflyTask, taskId);
                datasets.put(datasetObj);
            }

            String outPath = outputPredictionFile == null ? "" : outputPredictionFile.getAbsolutePath();
            jsonObj.put("output_probabilities_file", outPath);

            String dragonflyModelPath = dragonflyModelFile == null ? "" : dragonflyModelFile.getAbsolutePath();
            jsonObj.put("model_file", dragonflyModelPath);

            // The number of events in the filtered population N - used in labeling the class for each of the N lines in the file_probs text file.
            String numEvents = Integer.toString(popNode == null ? 0 : popNode.getCount());
            // num_events and class_names are written as strings, not as JSON numbers or arrays.
            jsonObj.put("num_events", numEvents + "");

            jsonObj.put("class_names", classNames + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    @Override
    public List<String> getClassNames() {
        // Use the class labels of the known training run with the same task name, if any.
        Map<String, ML_DragonflyTrainingRun> map = ML_DragonflyTrainingRun.getModelsMap();
        // The first training run whose task name matches wins; map iteration order decides among
        // duplicates.
        for (ML_DragonflyTrainingRun run : map.values()) {
            if (run.taskName.equals(dragonflyTask)) {
                return run.classLabels;
            }
        }
        return super.getClassNames();
    }

    @Override
    protected boolean needsImageProperties() {
        return false;
    }

    public File createJSONPropertiesFile(String scriptFileName) {
        String scriptName = scriptFileName + ".json";
        File scriptFile = new File(scriptFolder, scriptName);
        BufferedWriter scriptFileWriter = null;
        try {
            // The file is overwritten on each call; on an I/O error the partly written file is
            // still returned.
            scriptFileWriter = new BufferedWriter(new FileWriter(scriptFile));
            JSONObject json = writeJSONScriptProperties(scriptFileName);
            String jsonString = json.toString();
            scriptFileWriter.append(jsonString);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scriptFileWriter != null) {
                try {
                    scriptFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return scriptFile;
    }

    @Override
    public File getPredictionPropertiesFile() {
        if (predictionPropertiesFile == null) {
            predictionPropertiesFile = createPropertiesFile("dragonfly");
        }
        return predictionPropertiesFile;
    }

    @Override
    public CommandsRunner executePythonScriptWithProperties(ML_Mgr mgr) {
        String dragonflyExecutable = PluginPrefs.getPythonCommand(PluginPrefs.pyinstaller, PluginPrefs.dragonfly);
        // An empty command means no packaged executable is configured, so the base class's Python
        // script path is used instead.
        boolean invokingPyinstallerExec = !dragonflyExecutable.isEmpty();

        // Invoke the pyinstaller-packaged executable when one is configured.
        if (invokingPyinstallerExec) {
            // Keep only the last column of the input test file.
            inputTestFile = reduceInputTestFile();

            File propsFile = createJSONPropertiesFile("dragonfly");
            // Quote paths with double quotes on Windows and single quotes elsewhere so paths
            // containing spaces stay a single argument.
            String delim = RFlowCalculator.isWindows()? "\"" : "'";

            List<String> args = new ArrayList<>();

            args.add(delim + dragonflyExecutable + delim);
            args.add("classify");
            args.add("-c");
            args.add(delim + propsFile.getAbsolutePath() + delim);

            try {
                CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
                runner.executeShellCommand(args, true, this);
                return runner;
         }
         finally {
                // The ".done" marker beside the output file is written whether the command
                // succeeds or throws.
                try {
                    if (outputPredictionFile != null) {
                        File doneFile = new File(outputPredictionFile.getParentFile(), outputPredictionFile.getName() + ".done");
                        Writer output;
                        output = new BufferedWriter(new FileWriter(doneFile));
                        output.write("Done");
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return  super.executePythonScriptWithProperties(mgr);
     }

    protected File reduceInputTestFile() {
        // Returns a file derived from the inputTestFile that holds only the last column of each row, without the header line.
        File newInputTestFile = new File(outputPredictionFile.getParentFile(), "Z" + inputTestFile.getName());
        BufferedReader inputTestFileReader;

        try {
            Writer output;
            output = new BufferedWriter(new FileWriter(newInputTestFile));
            inputTestFileReader = new BufferedReader(new FileReader(inputTestFile));

            // Skip past the header line.
            String inputTestFileLine = inputTestFileReader.readLine();
            // Each data row produces one line holding its last comma-separated field; an empty row
            // yields "" and Integer.valueOf throws NumberFormatException.
            while ((inputTestFileLine = inputTestFileReader.readLine()) != null) {
                String lastToken = "";

                // Find the last token in each row.
                StringTokenizer tokenizer = new StringTokenizer(inputTestFileLine, ",");
                while (tokenizer.hasMoreTokens()) {
                    lastToken = tokenizer.nextToken();
                }
                // Parsing and reprinting normalises the value, for example "007" becomes "7";
                // non-integer values throw and end the run.
                Integer val = Integer.valueOf(lastToken);
                lastToken = Integer.toString(val);
                output.append(lastToken).append('\n');
            }

            // Readers are closed only on success; an exception leaves both streams open.
            inputTestFileReader.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newInputTestFile;
    }

    @Override
    public String getConfigName() {
        return PluginPrefs.dragonfly;
    }

    @Override
    protected String getPredictionOutputFilePrefix() { return ""; }

}
