package com.fensaza.plugins.lex;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Sample multiplexing (SMK)
 *
 */

public class Lex_BDSMK implements PopulationPluginInterface {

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
    private String runID = "";
    private List<String> parameters = new ArrayList<>();
    private boolean runAgain = false;
    private boolean runFinish = false;
    private boolean nameSet = false;
    /**
     * Both plugin classes read the same FileUtils.gVersion, so they always report the same version
     * string.
     */
    private final String gVersion = FileUtils.gVersion;
    private final String BD_SMK = "Lex_BD_SMK";
    private final String icon = "/images/Lex.png";

    /**
     * Shared string keys: Lex_CellHash imports this class, so renaming a constant changes both
     * plugins.
     */
    static class ML {
        final static String CELL_ID = "CellId";
        final static String SAMPLE = "Sample";
        final static String ID = "ID";
        final static String UNDERSCORE = "_";
        final static String DASH = "-";
    }

    private boolean invokeFlag = false;
    public PopNode theNode;

    /**
     * Returns the name of the external population plugin instance.
     */
    public String getName() {
        // The name is made once and then fixed, because the host looks up this instance's saved
        // element by name; a second salt would orphan the stored state.
        if(!nameSet){
            runID = StringUtils.getSaltString();
            // runID is kept apart from the name because it also suffixes the XML state keys and
            // the output CSV file name.
            pluginName = StringUtils.concatStrings('_', this.BD_SMK, ML.ID, runID);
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

        URL url = Lex_BDSMK.class.getResource(icon);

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
        // Keys carry runID so that instances with different run IDs never read each other's flags
        // from the same element.
        result.setBool("runAgain"+runID, runAgain);
        result.setBool("nameSet"+runID, nameSet);
        result.setBool("runFinish"+runID, runFinish);
        result.setString("pluginName"+runID, pluginName);
        result.setString("runID", runID);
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
            // A new single-thread pool is created on each such save and never shut down; the
            // removal runs off the calling thread.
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
        // runID must be restored first, since every other key read below is built from it.
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet"+runID, nameSet);
        pluginName = element.getString("pluginName"+runID, pluginName);
        runAgain = element.getBool("runAgain"+runID, runAgain);
        runFinish = element.getBool("runFinish"+runID, runFinish);
        SElement params = element.getChild("Parameters");
        // An element without a Parameters child keeps the current list instead of emptying it.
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
        // Appends without clearing, so a repeat prompt adds CellId and the first name again; an
        // empty pNames throws.
        parameters.add(ML.CELL_ID);
        parameters.add(pNames.get(0));

        // Arms a fresh run: invokeAlgorithm does nothing unless runAgain is true and runFinish is
        // false.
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
     * The purpose of this function is to get a map of the SMK sample assignments,
     * read from the rows after the "Cell_Index" header row.
     *
     * @param allRows
     * @return
     *
     */
    private HashMap<String,List<String>> getCellIndexCellName(List<String[]> allRows){
        // Rows above the "Cell_Index" header are skipped; with no such header the map stays empty.
        HashMap<String,List<String>> map = new HashMap();

        int cellIdIndex = 0;
        // Each data row needs at least three columns, or reading index 2 throws.
        int cellNameIndex = 2;


        boolean found = false;
        for (String[] row : allRows) {
            // Find the start of the Cell ID and Name section:
            if (row[0].equalsIgnoreCase("Cell_Index")) {
                found = true;
                continue;
            }
            if (found) {
                // The index in the original file (and array) of the cellId in the CSV:
                String cellId = row[cellIdIndex];
                // The index in the original file (and array) of the cellName in the CSV:
                String sampleName = row[cellNameIndex];

                syso(StringUtils.concatStrings('_', cellId,sampleName));

                // Sample names match exactly here, so names differing only in case become separate
                // keys.
                if(map.containsKey(sampleName)){
                    // When an existing sampleName is found, append the new Id to the list:
                    List<String> currentList = map.get(sampleName);
                    currentList.add(cellId);
                    map.put(sampleName, currentList);
                }else {
                    // sampleName doesn't exist create a new list:
                    List<String> newList = new ArrayList<>();
                    newList.add(cellId);
                    map.put(sampleName, newList);
                }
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

        // HashMap keys are distinct, so the check below is true on every pass and each sample gets
        // the next code. With keys A (2 cells) and B (1 cell) the rows are A's cells with 1 and
        // B's with 2, though which key comes first follows hash order.
        int categoricalCount = 0;
        String currentSample = "";
        // Code order follows HashMap iteration order, not file order, so one sample can get a
        // different code from run to run.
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
     * Check if the user chose our Algorithm,
     * prompt the user for a CSV file to parse for SMK CellIds,
     * write a new CSV of the cellIds and their sample index.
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
            // Stops a second run after a finish, since the host may call this method again for the
            // same node.
            return results;
        }

        if (sampleFile == null || !sampleFile.exists()) {
            return results;
        }

        // Opens a file dialog; a cancelled choice leaves the results empty.
        File selectedFile = FileUtils.askCSVFile();

        if (selectedFile == null || !selectedFile.exists() || !selectedFile.isFile()) {
            return results;
        }

        List<String[]> allRows = FileUtils.readCSV(selectedFile);

        if (allRows == null || allRows.isEmpty()) {
            return results;
        }



        /**
         * Preparing data for FensaZa merge function:
         */

        HashMap<String,List<String>> sampleNameCellIdsMap = getCellIndexCellName(allRows);

        List<String[]> cellIdSampleColumns = createCellIdSampleColumn(sampleNameCellIdsMap);

        // The file name uses runID, so a rerun of the same instance writes to the same name.
        File cellIdSampleColumnFile = FileUtils.writeCSV(cellIdSampleColumns,work_dir,"CellHash_",this.runID);

        syso("CellID map: "+sampleNameCellIdsMap.keySet().size());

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
        // Each key of the map goes into the gating output; an empty string sets no gating.
        String gatingML = FensaZaUtils.addGatingML(this.getName(),sampleNameCellIdsMap.keySet());
        if(!gatingML.isEmpty()) {
            results.setGatingML(gatingML);
        }
        // Flags flip only after a written CSV, so any earlier return leaves the plugin armed for
        // another try.
        runAgain = false;
        runFinish = true;

        syso("SMK completed: runAgain:"+runAgain+" runFinish: "+runFinish);

        final Sample sample = FJPluginHelper.getSample(sElement);
        // Uses the parent population node, or the sample node when there is no parent; this is
        // what removePInode gets on the next save.
        theNode = FJPluginHelper.getParentPopNode(sElement) == null ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement);

        // Makes the next getElement queue removal of this plugin's node.
        invokeFlag = true;
        invokeFlag = true;


        // Return results to FensaZa:
        return results;
    }
}
