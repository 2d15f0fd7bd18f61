/*
 * Takes the per-event output of the current prediction run and adds it to the sample as imported
 * derived parameters. checkProbabilitiesFile drives the flow: for the probabilities file, and for
 * a matching features file if one exists, generateFinalProbabilitiesFile writes a CSV with one row
 * per sample event, padding unscored events with zeros. importProbabilitiesFile then sends that
 * CSV as a derived-parameter query. The query callback registers each returned parameter with a
 * linear scale and, for probabilities, adds a range gate under popNode that starts at the run's
 * threshold. predictionRun is set by checkProbabilitiesFile and must be set before an import can
 * run.
 */
package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.model.ml.PredictionRun;
import com.treestar.fensaza.application.derivedparameters.DerivedParameterNode;
import com.treestar.fensaza.application.engine.FlowDxDerivedParameterRequest;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.ImportedParameter;
import com.treestar.fensaza.core.LinearTransform;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.fensaza.engine.Query;
import com.treestar.lib.data.Range;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

public class ProbabilitiesImporter {

    public BD_CellView_Lens cellViewPlugin;
    public PopNode popNode;
    public PredictionRun predictionRun;

    public ProbabilitiesImporter(BD_CellView_Lens plugin, PopNode node) {
        cellViewPlugin = plugin;
        popNode = node;
    }

    /**
     * Returns true once the probabilities import has been started; a later failure on the features
     * file is printed and the result stays true. Work is done only when the raw file exists and
     * its final CSV does not, so repeating the call after a success does nothing and returns
     * false.
     */
    public boolean checkProbabilitiesFile() {
        boolean result = false;
        try {
            Sample sample = popNode.getSample();
            File csvFile = new File(cellViewPlugin.csvFilePath);
            predictionRun = cellViewPlugin.getPredictionInfo().getCurrentPrediction(); //note that this could be unspecified
            if (predictionRun == null) {
                System.out.println("ProbabilitiesImporter.checkProbabilitiesFile did not find predictionRun ");
                return false;
            }
            File probabilitiesFile = new File(predictionRun.predictionFilePath);
            File finalProbabilitiesFile = getFinalProbabilitiesFile(probabilitiesFile, "probabilities");
            if (probabilitiesFile.exists() && !finalProbabilitiesFile.exists()) {
                finalProbabilitiesFile =
                        generateFinalProbabilitiesFile(probabilitiesFile, csvFile, sample.getTotal(), "probabilities"); //creates a file with zero lines for events that were not sampled
                importProbabilitiesFile(finalProbabilitiesFile);

                result = true;

                // Builds the features name from the prediction name: prediction.cells.csv loses
                // its prediction prefix and gains feature, giving feature.cells.csv in the same
                // folder, which is the name setPredictionOutputFile uses.
                String name = probabilitiesFile.getName();
                if (name.startsWith("prediction")) {
                    name = name.substring("prediction".length());
                }
                File featuresFile = new File(probabilitiesFile.getParentFile(), "feature" + name);
                File finalFeaturesFile = getFinalProbabilitiesFile(featuresFile, "features");

                if (featuresFile.exists() && !finalFeaturesFile.exists()) {
                    finalFeaturesFile = generateFinalProbabilitiesFile(featuresFile, csvFile, sample.getTotal(), "features"); //creates a file with zero lines for events that were not sampled
                    importProbabilitiesFile(finalFeaturesFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The name is popId.runName.suffix.csv in the plugin folder, so each population and prediction
     * run gets its own final files. The import later tells probabilities from features by the
     * probabilities.csv ending.
     */
    private File getFinalProbabilitiesFile(File probabilitiesFile, String suffix) {
        String fileName = cellViewPlugin.popId + "." + cellViewPlugin.getPredictionInfo().getCurrentPredictionRunName() + "." + suffix + ".csv";
        return new File(cellViewPlugin.getCellViewPluginFolder(), fileName);
    }

    /**
     * Returns null unless both input files exist. Raw rows are matched to events through the
     * EventNumberDP column of the original CSV, read line by line alongside, so both files must
     * list the scored events in the same order. After an IOException the trace is printed and the
     * same path is returned.
     */
    private File generateFinalProbabilitiesFile(File probabilitiesFile, File origEventNumFile, int numEvents, String suffix) {
        if (probabilitiesFile.exists() && origEventNumFile.exists()) {
            Sample sample = cellViewPlugin.getSample(popNode.getWorkspace());
            String dpNameRoot = cellViewPlugin.getPredictionInfo().getCurrentPredictionRunName() + " " + cellViewPlugin.popName;
            File outFile = getFinalProbabilitiesFile(probabilitiesFile, suffix);
            try {
                Writer output = new BufferedWriter(new FileWriter(outFile));
                BufferedReader probabilitiesFileReader = new BufferedReader(new FileReader(probabilitiesFile));
                BufferedReader origEventNumFileReader = new BufferedReader(new FileReader(origEventNumFile));

                //write header
                String probabilitiesFileLine = probabilitiesFileReader.readLine();
                if (probabilitiesFileLine.endsWith(", ")) { // remove trailing comma space so it will not get an empty token at the end.
                    probabilitiesFileLine = probabilitiesFileLine.substring(0, probabilitiesFileLine.length() - 2);
                }
                int numProbabilities = 0;
                // Each raw column header gives one output header. All of them share the same
                // generated name root, because no parameter is added inside this loop.
                StringTokenizer tokenizer = new StringTokenizer(probabilitiesFileLine, ",");
                //Peel off the probabilities file info.
                String header = "";
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    token = StringUtil.trim(false, token)[0];

                    String dpName = "Probability " + dpNameRoot;
                    GParameter dParm = sample.getParameter(dpName);

                    // Appends the counter to the name built so far until the sample has no
                    // parameter by that name, so a taken name X becomes X1 and then X12.
                    int ct = 1;
                    while (dParm != null) {
                        dpName = dpName + Integer.toString(ct);
                        dParm = sample.getParameter(dpName);
                        ct++;
                    }
                    dpName = dpName.replaceAll(",", " "); // commas would break the csv columns

                    header = header + dpName + " " + token + ", ";

                    numProbabilities++;
                }

                // Drops the final comma and space so the header ends without an empty column.
                header = header.isEmpty() ? "" : header.substring(0, header.length() - 2);
                output.write(header);
                output.write("\n");

                // A filler row with one zero per column, for events the model did not score; with
                // three columns it reads 0.0, 0.0, 0.0.
                String noProbLine = "";
                for (int i = 0; i < numProbabilities; i++) {
                    noProbLine = noProbLine + "0.0, ";
                }
                noProbLine = noProbLine.substring(0, noProbLine.length() - 2);
                noProbLine = noProbLine + "\n";

                // fill in all rows
                String origEventNumVal = origEventNumFileReader.readLine(); //header
                int colCt = 0;
                int columnIndex = 0;
                tokenizer = new StringTokenizer(origEventNumVal, ","); //Find the number of the column with EventNumberDP. This is fragile, if the field is changed, this will break.
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.contains("EventNumberDP")) {
                        break;
                    }
                    colCt++;
                }
                // The column index is counted from zero over the header tokens.
                columnIndex = colCt;

                int ct = 0; //point to the eventNumber in the originalEventNumFileReader
                while ((probabilitiesFileLine = probabilitiesFileReader.readLine()) != null) {
                    if (probabilitiesFileLine.endsWith(", ")) { // remove trailing comma space so it will not get an empty token at the end.
                        probabilitiesFileLine = probabilitiesFileLine.substring(0, probabilitiesFileLine.length() - 2);
                    }

                    // Get the offset, which has to be one less to match the probabilities file.
                    origEventNumVal = origEventNumFileReader.readLine();
                    colCt = 0;
                    tokenizer = new StringTokenizer(origEventNumVal, ",");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextToken();
                        if (colCt == columnIndex) {
                            origEventNumVal = token;
                            break;
                        }
                        colCt++;
                    }

                    // Event numbers are treated as one-based: ct must reach origEventNum - 1
                    // before the row is written. For example, events 2 and 5 out of 6 give a zero
                    // row, event 2, two zero rows, event 5, and then one trailing zero row from
                    // the loop below.
                    int origEventNum = (int) ParseUtil.getDouble(origEventNumVal);

                    //write out appropriate number of null lines
                    for (; ct < (origEventNum - 1); ct++) {
                        output.write(noProbLine);
                    }
                    //write out probability data
                    output.write(probabilitiesFileLine);
                    output.write("\n");
                    ct++;
                }
                // Pads with zero rows after the last scored event until numEvents rows are
                // written, one per sample event.
                for (; ct < numEvents; ct++) {
                    output.write(noProbLine);
                }
                //clean up
                probabilitiesFileReader.close();
                origEventNumFileReader.close();
                output.close();
                return outFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return outFile;
        }
        return null;
    }

    private void importProbabilitiesFile(File probabilitiesFile) {
        // Skips the import when checkProbabilitiesFile has not set a prediction run, since the
        // gates need its threshold and must be recorded on it.
        if (predictionRun == null) {
            System.out.println("ProbabilitiesImporter.importProbabilitiesFile did not have a predictionRun");
            return;
        }
        Sample sample = popNode.getSample();
        String importType = "importCsv";

        sample.setNoFastPreview();

        // The population name is the file name without its four-character .csv ending, with the
        // sample's short file name and one separator character removed if they lead the name.
        String popName = probabilitiesFile.getName();
        popName = popName.substring(0, popName.length() - 4);
        String sampleName = sample.getShortFilename();
        if (popName.startsWith(sampleName)) {
            popName = popName.substring(sampleName.length() + 1);
        }
        SElement queryElement = new FlowDxDerivedParameterRequest(sample, popName, probabilitiesFile.getAbsolutePath(), importType, false);
        AbstractQueryCallback callback = new AbstractQueryCallback(sample, true) {
            public void doCallback(SElement responseElement) {
                // The callback reads the FcmlQuery child of the response; a null response or a
                // missing child ends it without changes.
                SElement elem = responseElement == null ? null : responseElement.getChild("FcmlQuery");
                if (elem == null) return;
                // Probabilities and features files are told apart only by this name ending, which
                // picks both the display scale and whether gates are made.
                boolean isPrediction = probabilitiesFile.getName().endsWith("probabilities.csv");

                for (SElement paramElem : elem.getChildren("DerivedParameter")) {
                    String pName = paramElem.getString("name");
                    String filePath = paramElem.getString("file");
                    int range = paramElem.getInt("range", -1);
                    int columnIndex = paramElem.getInt("columnIndex", 1);
                    // A parameter with no range but with a lineCt attribute ends the whole
                    // callback, so later parameters in the same response are skipped too.
                    if (range == -1 && paramElem.hasAttribute("lineCt"))
                        return; //the import was probably not completed

                    if (!filePath.isEmpty()) {
                        ImportedParameter newParm = new ImportedParameter(pName, filePath,
                                importType, columnIndex, range, sample.getWorkspace());

                        int maxRange = isPrediction ? 110 : 1500; // probabilities use a smaller scale than features

                        // Probabilities get a linear scale from 0 to 110 and features one from 0
                        // to 1500.
                        Transform dpTransform = new LinearTransform(0, maxRange);
                        sample.addParameter(newParm);
                        newParm.setTransform(dpTransform, false, false);

                        SElement dpElem = newParm.getElement(false);
                        DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), dpElem);
                        sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
                        node.postAdd();

                        // The workspace is invalidated and repainted after each added parameter.
                        sample.getWorkspace().inval();
                        sample.getWorkspace().repaint();
                    }
                    if (isPrediction) {
                        //gate: startingAt the chosen threshold
                        PopNode newNode = createRangeGate(pName, pName, new Range(predictionRun.probabilityThresholdValue, 100));
                        predictionRun.addPredictionGate(pName, newNode.getAnalysisPathString());
                    }
                }
            }
        };
        Query query = new Query(queryElement, callback);
        query.executeQuery();
    }

    /**
     * Builds a RangeGate on one parameter, adds it as a child of popNode, sets the parent's graph
     * foreground to black and returns the new node so its path can be recorded.
     */
    private PopNode createRangeGate(String paramName, String gateName, Range rng) {

        RangeGate rangeGate = new RangeGate(paramName, rng, .3);
        GraphSpec spec = new GraphSpec(paramName);
        PopNode node = new PopNode(gateName, rangeGate, spec, popNode.getWorkspace(), popNode.getSample());
        popNode.addNodeAndUpdate(node);
        popNode.getGraphSpec().setForeColor(Color.black);
        return node;
    }

}
