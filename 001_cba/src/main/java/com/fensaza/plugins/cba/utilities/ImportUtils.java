/*
 * Brings external per-event results back into the workspace. generateDerivedParameterCSVFile
 * aligns a plugin result CSV with a sample CSV by its EventNumberDP column and pads gaps with zero
 * rows. mergeCSVFile passes that file through RFlowCalculator and registers the result as a
 * cluster parameter. writePopulationCSV marks cell IDs as inside or outside a population with two
 * fixed values, extractUniqueValuesForParameter collects rounded first-column values, and the
 * rangeGatePopulation overloads create child gate nodes under a parent PopNode.
 */
package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.data.Range;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class ImportUtils {

    /**
     * Writes a header of EventNumberDP plus the plugin header, then one row per event. Each row is
     * either a plugin row prefixed by its event number, or zeros for events the sample file skips.
     * Plugin and sample rows are paired by position, so both files must list events in the same
     * order. Returns null when either file is missing, the sample is an .fcs file, or the query
     * has no external population node.
     */
    private static File generateDerivedParameterCSVFile(SElement fcmlElem, File pluginCSVFile, File sampleCSVFile, String outputFolder)
            throws IOException {
        if ((!pluginCSVFile.exists()) || (!sampleCSVFile.exists())) {
            return null;
        }

        if (sampleCSVFile.getName().endsWith(".fcs")) {
            return null;
        }

        SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
        if (externalPopNodeElement == null) {
            return null;
        }

        int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

        BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
        String sampleCSVLine = sampleCSVFileReader.readLine();
        // Stays -1 when no header token contains EventNumberDP; eventNum then keeps 0 and every
        // plugin row is written without an event-number prefix.
        int eventNumColumnIndex = -1;
        int colCt = 0;
        StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
        String token;


        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            if (token.contains("EventNumberDP")) {
                eventNumColumnIndex = colCt;
            }
            colCt++;
        }

        BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile));
        String pluginCSVLine = pluginCSVFileReader.readLine();

        colCt = 0;
        tokenizer = new StringTokenizer(pluginCSVLine, ",");
        // The filler row has one 0.0 for the event-number column plus one per plugin header
        // column; e.g. a header a,b gives " 0.0,0.0,0.0" once the trailing comma is cut.
        String noEventLine = " 0.0,";

        while (tokenizer.hasMoreTokens()) {
            noEventLine += "0.0,";
            token = tokenizer.nextToken();
            colCt++;
        }

        if (noEventLine.endsWith(",")) {
            noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
        }
        noEventLine += "\n";

        String pathString = externalPopNodeElement.getString("path");
        List<String> paths = StringUtil.stringToPath(pathString);
        paths = new ArrayList(paths);
        // Drops the last path element before building the file-name prefix, e.g. a path A, B, C
        // gives " A.B.".
        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
        }
        pathString = " ";
        for (String p : paths) {
            pathString = pathString + p + ".";
        }

        String sampleName = FJPluginHelper.getSampleName(fcmlElem);
        if (sampleName.endsWith(".fcs")) {
            sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
        }
        // ".csv" and ".txt" have the same length, so one subtraction strips either.
        if ((sampleName.endsWith(".csv")) || (sampleName.endsWith(".txt"))) {
            sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
        }

        String outFileName = pathString + sampleName + ".EPA" + ".csv";

        File outFile = new File(outputFolder, outFileName);

        Writer output = new BufferedWriter(new FileWriter(outFile));
        int eventNum = 0;


        int ct = 0;
        output.write("EventNumberDP," + pluginCSVLine + "\n");

        // Stops at the end of the shorter file; sample rows beyond the plugin rows are ignored.
        while (((sampleCSVLine = sampleCSVFileReader.readLine()) != null) && ((pluginCSVLine = pluginCSVFileReader.readLine()) != null)) {
            tokenizer = new StringTokenizer(sampleCSVLine, ",");
            colCt = 0;
            String line = " ";
            while (tokenizer.hasMoreTokens()) {

                token = tokenizer.nextToken();
                if (colCt == eventNumColumnIndex) {

                    eventNum = (int) ParseUtil.getDouble(token);

                    line += eventNum + ",";
                }
                colCt++;
            }
            // A negative event number ends the merge, but the remaining events are still padded
            // below.
            if (eventNum < 0) {
                break;
            }
            // Event numbers are treated as 1-based: before event 5, zero rows are written until
            // four rows exist, so the matched row lands fifth; padding never passes numEvents.
            while ((ct < eventNum - 1) && (ct < numEvents)) {
                output.write(noEventLine);
                ct++;
            }

            line += pluginCSVLine;

            output.write(line);
            output.write("\n");


            ct++;
        }

        // Pads the tail so the output holds at least numEvents data rows.
        while (ct < numEvents) {
            output.write(noEventLine);
            ct++;
        }

        pluginCSVFileReader.close();
        sampleCSVFileReader.close();
        output.close();

        return outFile;
    }

    /**
     * Writes a CellId column and a parameter column in which each sample cell gets 6000 if it
     * appears in popCellIDs and 2000 otherwise. Each match is removed from the caller's
     * popCellIDs, so a duplicate sample ID matches only once. Returns null for a null or empty
     * population list.
     */
    public static File writePopulationCSV(File popCSV, List<String> sampleCellIDs, List<String> popCellIDs, String parameterName) {

        List<String[]> exportArray = new ArrayList();
        exportArray.add(new String[]{"CellId", parameterName});

        System.out.println("sampleCellIDs size: " + sampleCellIDs.size());

        if(popCellIDs == null) {
            return null;
        }

        if(popCellIDs.size() < 1) {
            return null;
        }

        for (String currentBarcode : sampleCellIDs) {
            if (popCellIDs.contains(currentBarcode)) {
                exportArray.add(new String[]{currentBarcode, "6000"});
                popCellIDs.remove(currentBarcode);
            } else {
                exportArray.add(new String[]{currentBarcode, "2000"});
            }
        }


        return FileUtils.writeCSV(exportArray, popCSV);
    }

    /**
     * Tries every gate in order, continuing after failures, and returns true if at least one child
     * population was created.
     */
    public static boolean rangeGatePopulations(PopNode parentNode, String parameter, List<SimpleRangeGate> rangeGates) {
        int merged = 0;
        for (SimpleRangeGate rangeGate : rangeGates) {
            boolean success = rangeGatePopulation(parentNode, parameter, rangeGate);
            if (success) {
                merged++;
            }
        }
        if (merged > 0) {
            return true;
        }
        return false;
    }

    /**
     * Skips the header line, reads the first comma-separated token of each later line and rounds
     * it to the nearest 0.1, e.g. 3.14 becomes 3.1. The set drops duplicates, so the returned list
     * has no defined order. Non-numeric tokens are skipped, and read errors are printed, returning
     * whatever was collected so far.
     */
    public static List<Float> extractUniqueValuesForParameter(File sampleFile) {
        HashSet<Float> uniqueValues = new HashSet<>();
        BufferedReader sampleFileReader = null;
        StringTokenizer tokenizer = null;
        String line;
        boolean firstCol = false;
        try {
            sampleFileReader = new BufferedReader(new FileReader(sampleFile.getAbsolutePath()));

            while ((line = sampleFileReader.readLine()) != null) {
                tokenizer = new StringTokenizer(line, ",");
                if (!firstCol) {
                    firstCol = true;
                } else {
                    String valStr = tokenizer.nextToken(); // Get the first token
                    try {
                        float val = Float.parseFloat(valStr);
                        val = (float) (0.1 * Math.round(val / 0.1));
                        uniqueValues.add(val);
                    } catch (NumberFormatException e) {
                        // Non-numeric values are skipped
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sampleFileReader != null) {
                try {
                    sampleFileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new ArrayList(uniqueValues);
    }

    public static boolean rangeGatePopulation(PopNode parentNode, String parameter, String populationName, double min, double max) {
        Range range = new Range(min, max);
        return rangeGatePopulation(parentNode, parameter, populationName, range);
    }

    public static boolean rangeGatePopulation(PopNode parentNode, String parameter, SimpleRangeGate rangeGate) {
        return rangeGatePopulation(parentNode, parameter, rangeGate.getGateName(), rangeGate.getRange());
    }

    /**
     * Builds a RangeGate on the parameter with a fixed offset of 0.3, wraps it in a new PopNode
     * under parentNode and recomputes it at once through setDirty and updateIfDirty. Returns false
     * when the sample or workspace is missing, the parameter is absent from the sample, or any
     * exception is thrown.
     */
    public static boolean rangeGatePopulation(PopNode parentNode, String parameter, String populationName, Range range) {
        try {
            System.out.println("Creating range gate for " + parentNode.getName() + " parameter " + populationName);
            double offset = 0.3;
            RangeGate rangeGate = new RangeGate(parameter, range, offset);
            rangeGate.setUserDefined(false);

            System.out.println("Created range gate");
            GraphSpec spec = new GraphSpec(parameter);
            Workspace ws = parentNode.getWorkspace();
            System.out.println("Got graph spec");
            Sample sample = parentNode.getSample();
            if (sample == null || ws == null) {
                System.out.println("Sample, spec or ws were null");
                return false;
            }

            System.out.println("Creating pop: " + populationName + " in sample: " + sample.getName() +
                    " param: " + parameter);

            if (ParameterUtils.checkParameterExists(sample, parameter)) {
                // The node is added to the parent and given its parent before updateIfDirty, so
                // the update runs with the child already in the tree.
                PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);
                parentNode.addAnalysisNode(subrangeNode);

                System.out.println("Got parent node");
                subrangeNode.setDirty();
                subrangeNode.setParent(parentNode);
                subrangeNode.updateIfDirty();
                return true;
            } else {
                System.out.println("Failed to find the parameter " + parameter);
            }
            return false;
        } catch (Exception e) {
            System.out.println("Failed to create a range gate population");
            return false;
        }
    }

    /**
     * Merges the plugin result CSV with the sample CSV and adds it as a cluster parameter
     */
    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File umapResults, File sampleFile, File outputFolder) {
        File restFile = null;
        try {
            restFile = generateDerivedParameterCSVFile(fcmlQueryElement, umapResults, sampleFile, outputFolder.getAbsolutePath());
        } catch (IOException e) {
        }

        FJFileRef csvFile = null;
        try {
            csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
        } catch (IOException e) {
        }

        int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
        // The aligned CSV goes, with the total event count and sample name, to RFlowCalculator,
        // whose output file is registered as a cluster parameter named plugin.
        RFlowCalculator cal = new RFlowCalculator();
        FJFileRef retFile = null;
        try {
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
        } catch (IOException e) {
        }

        PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());
    }
}
