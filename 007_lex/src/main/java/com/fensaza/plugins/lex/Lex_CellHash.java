package com.fensaza.plugins.lex;

import com.fensaza.plugins.lex.Lex_BDSMK.ML;
import com.fensaza.plugins.lex.Utils.FileUtils;
import com.fensaza.plugins.lex.Utils.FensaZaUtils;
import com.fensaza.plugins.lex.Utils.StringUtils;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Sample multiplexing (SMK or CellHash)
 *
 */

public class Lex_CellHash implements PopulationPluginInterface {

    /**
     * Debug Flag
     */
    private final boolean debug = false;

    /**
     * Debug print
     */
    private final void syso(String string) {
        if (debug) {
            System.out.println(string);
        }
    }

    private String pluginName = "";
    /**
     * Holds the random part used for state keys and the CSV file name; getName makes its own salt
     * and never fills this field.
     */
    private String CellHashParam_RunID = "";
    private List<String> parameters = new ArrayList<>();
    private boolean runAgain = false;
    private boolean runFinish = false;
    private boolean nameSet = false;
    private final String gVersion = FileUtils.gVersion;
    private final String CellHash = "Lex_CellHash";
    private final String icon = "/images/Lex.png";

    private boolean invokeFlag = false;
    public PopNode theNode;

    /**
     * Returns the name of the external population plugin instance.
     */
    public String getName() {
        if(!nameSet){
            // The salt in the name is not stored, so the state keys and the output file name keep
            // whatever CellHashParam_RunID holds.
            pluginName = StringUtils.concatStrings('_', this.CellHash, ML.ID, StringUtils.getSaltString());
            nameSet = true;
            return pluginName;
        }
        return pluginName;
    }

    /**
     * Returns the version of the external population plugin.
     */
    public String getVersion() {
        return gVersion;
    }

    /**
     * Return null or an icon unique to the plugin. Return null if the plugin is a statistic since
     * the FensaZa will provide an icon.
     */

    public Icon getIcon() {

        URL url = Lex_CellHash.class.getResource(icon);

        if (url != null) {
            return new ImageIcon(url);
        }
        return null;
    }

    /**
     * Implementers define how state is saved into XML and used as input to the various methods
     * defined in the PopulationPluginInterface interface.
     *
     * Returns an XML element which holds the state of the plugin.
     */

    public SElement getElement() {
        SElement result = new SElement(getName());
        // Keys take the CellHashParam_RunID suffix, which stays as restored or empty unless
        // setElement reads a value.
        result.setBool("runAgain"+CellHashParam_RunID, runAgain);
        result.setBool("nameSet"+CellHashParam_RunID, nameSet);
        result.setBool("runFinish"+CellHashParam_RunID, runFinish);
        result.setString("pluginName"+CellHashParam_RunID, pluginName);
        result.setString("CellHashParam_RunID", CellHashParam_RunID);
        if (!parameters.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            parameters.stream().map((pName) -> {
                SElement e1 = new SElement("P");
                e1.setString("name", pName);
                return e1;
            }).forEachOrdered((e1) -> {
                elem.addContent(e1); });
        }
        // Set only by a finished invokeAlgorithm and cleared here, so the node removal is queued
        // at most once per run.
        if(this.invokeFlag){
            this.invokeFlag = false;
            // A new single-thread pool is made on each such save and never shut down.
            final ExecutorService threadPool = Executors.newFixedThreadPool(1);
            final Sample sample = FJPluginHelper.getSample(result);

            try {

                threadPool.submit(new Runnable() {
                    public void run() {
                        FensaZaUtils.removePInode(pluginName, sample, theNode);
                    }
                });
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return result;
    }

    /**
     *
     * @param element
     */

    public void setElement(SElement element) {
        // This key must be read first, because every key read after it includes its value.
        CellHashParam_RunID = element.getString("CellHashParam_RunID", CellHashParam_RunID);
        nameSet = element.getBool("nameSet"+CellHashParam_RunID, nameSet);
        pluginName = element.getString("pluginName"+CellHashParam_RunID, pluginName);
        runAgain = element.getBool("runAgain"+CellHashParam_RunID, runAgain);
        runFinish = element.getBool("runFinish"+CellHashParam_RunID, runFinish);
        SElement params = element.getChild("Parameters");
        if (params != null) {
            parameters.clear();
            params.getChildren().forEach((elem) -> {
                parameters.add(elem.getString("name"));
            });
        }
    }

    /**
     * Implementers may prompt the user for any options which affects the plugin. The host will
     * lookup an xml element by using the plugin instance's name in order to retrieve the element
     * inserted in setElement(), restore the plugin state, show dialog, and restore element again.
     *
     * In case the CSV File has not yet been chosen / used with the algorithm we run with
     * the algorithm immediately adding the SMK plugin.
     *
     * Always returns true.
     */

    public boolean promptForOptions(SElement sElement, List<String> pNames) {
        // Appends without clearing; a repeat prompt adds duplicates, and an empty pNames throws.
        parameters.add(ML.CELL_ID);
        parameters.add(pNames.get(0));

        // Arms one run for invokeAlgorithm, which otherwise returns empty results.
        runAgain = true;
        runFinish = false;

        return true;
    }

    /**
     *@return tha parameters chosen
     *
     */

    public List<String> getParameters() {
        return parameters;
    }

    /**
     * CSV File generated by the algorithm
     */

    public ExportFileTypes useExportFileType() {
        return ExportFileTypes.CSV_SCALE;
    }

    /**
     *
     * The purpose of this function is to get a map of the unique samples (handles a sample id of
     * the form XXXXX-XXXXX).
     *
     * @param cellIds
     * @return
     *
     */

    private HashMap<String,List<String>> getUniqueCellIds(List<String> cellIds){
        HashMap<String,List<String>> map = new HashMap<>();

        for (String cellId : cellIds) {

            // Cells are grouped by the part StringUtils.splitString takes from the cell ID around
            // the dash.
            String sample = StringUtils.splitString(cellId, ML.DASH);

            if (map.containsKey(sample)) {

                // When an existing sampleName is found, append the new Id to the list:
                List<String> currentList = map.get(sample);
                currentList.add(cellId);
                map.put(sample, currentList);
            } else {

                // sampleName doesn't exist create a new list:
                List<String> newList = new ArrayList<>();
                newList.add(cellId);
                map.put(sample, newList);
            }
        }
        return map;
    }

    /**
     * Takes a hash map with sample as a key and string[] of cellIds,
     * and constructs a list of strings
     * with an increment of sample index and cellId
     *
     * @param map
     * @return
     */

    private List<String[]> createCellIdSampleColumn(HashMap<String,List<String>> map){

        List<String[]> cellIdSampleColumns = new ArrayList<>();
        // Header First:
        cellIdSampleColumns.add(new String[]{ML.CELL_ID,this.pluginName});

        // Map keys are unique, so every key gets a new code from 1 up; order follows HashMap
        // iteration, not cell order.
        int categoricalCount = 0;
        String currentSample = "";
        for(String sample : map.keySet()){

            if(!currentSample.equalsIgnoreCase(sample)){
                categoricalCount++;
                currentSample = sample;
            }
            List<String> currentList = map.get(sample);

            for(String cellId : currentList){
                cellIdSampleColumns.add(new String[]{cellId, categoricalCount+""});
            }
        }
        return cellIdSampleColumns;
    }

    /**
     *
     * @param samples set of samples
     * @return
     */

    private List<String[]> createSampleCodeColumn(Set<String> samples){

        List<String[]> sampleCodeColumns = new ArrayList<>();
        // Header First:
        sampleCodeColumns.add(new String[]{ML.SAMPLE,this.getName()});

        // Codes count from 1 in the set's iteration order; with three samples they are 1, 2, 3.
        int currentSampleCode = 1;
        for(String sample : samples){

            sampleCodeColumns.add(new String[]{sample, currentSampleCode+""});
            currentSampleCode++;
        }
        return sampleCodeColumns;
    }

    /**
     * Check if the user chose our Algorithm,
     * Automatically add a column of SMK sample ids of the CellHash sampleIds
     * Algorithm:
     *      get all cellIds
     *      get parse for sample ids
     *      get unique samples
     *
     * @param sElement
     * @param sampleFile
     * @param work_dir
     * @return
     */
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File work_dir) {

        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // check is the user chose the algorithm and if we have not finished already:
        if (!runAgain || runFinish) {
            // After a finish, more host calls return empty results until promptForOptions arms a
            // new run.
            return results;
        }

        // Get the Fcs file used for the CellHash plugin:
        if (sampleFile == null || !sampleFile.exists()) {return results;}

        //      get all cellIds
        List<String> cellIds = FensaZaUtils.getFileCellIdColumn(sampleFile);
        syso("CellIds parsed: " + cellIds.size());

        //      parse and get unique samples
        HashMap<String,List<String>> cellIdMap = getUniqueCellIds(cellIds);
        syso("Samples parsed: " + cellIdMap.keySet().size());

        // With no cell IDs there is nothing to group, so nothing is written and the flags stay
        // armed.
        if (cellIdMap.isEmpty()) {return results;}

        /**
         * Preparing data for FensaZa merge function:
         */

        List<String[]> cellIdSampleColumns = createCellIdSampleColumn(cellIdMap);

        // The file name uses CellHashParam_RunID, so instances with the same value write to the
        // same name.
        File cellIdSampleColumnFile = FileUtils.writeCSV(cellIdSampleColumns,work_dir,"CellHash_",this.CellHashParam_RunID);

        syso("CellID map: "+cellIdMap.keySet().size());

        if (!cellIdSampleColumnFile.exists() || !cellIdSampleColumnFile.isFile()) {
            return results;
        }

        /**
         * Assign:
         * CSV return file to FensaZa
         * In addition:
         * GatingML of the samples.
         */
        results.setCSVFile(cellIdSampleColumnFile);
        // Each sample key goes into the gating output; an empty string sets no gating.
        String gatingML = FensaZaUtils.addGatingML(this.getName(),cellIdMap.keySet());
        if(!gatingML.isEmpty()) {
            results.setGatingML(gatingML);
        }
        // Flags flip only after a written CSV, so every earlier return leaves the plugin armed to
        // try again.
        runAgain = false;
        runFinish = true;

        syso("CellHash completed: runAgain:"+runAgain+" runFinish: "+runFinish);

        final Sample sample = FJPluginHelper.getSample(sElement);
        // Uses the parent population node, or the sample node when there is no parent; the next
        // save hands it to removePInode.
        theNode = FJPluginHelper.getParentPopNode(sElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement);

        invokeFlag = true;
        invokeFlag = true;


        // Return results to FensaZa:
        return results;
    }
}
