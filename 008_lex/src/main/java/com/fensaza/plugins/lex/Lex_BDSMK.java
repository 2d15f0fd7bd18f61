package com.fensaza.plugins.lex;

import com.fensaza.plugins.lex.Utils.FileUtils;
import com.fensaza.plugins.lex.Utils.FensaZaUtils;
import com.fensaza.plugins.lex.Utils.StringUtils;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * PLUGIN THAT ASKS FOR A CSV FILE, GROUPS ITS CELL IDS BY SAMPLE NAME AND RETURNS A CSV COLUMN OF
 * NUMBERED SAMPLE CODES PLUS GATING-ML FOR THE SAMPLE SET.
 */
public class Lex_BDSMK implements PopulationPluginInterface {
    
    // SET DEBUG TO TRUE FOR DEBUGGING THE PLUGIN
    private final boolean debug = false;

    /**
     * PRINTS ONLY WHEN DEBUG IS TRUE, SO THESE CALLS COST NOTHING BUT STRING BUILDING IN NORMAL
     * RUNS.
     */
    private void syso(String s) {
        if (debug) {
            System.out.println(s);
        }
    }

    private String pluginName = "", runID = "";
    private List<String> parameters = new ArrayList<>();

    private boolean runAgain = false, runFinish = false, nameSet = false;

    private final String gVersion = "0.5";
    private final String BD_SMK = "Lex_BD_SMK";
    private final String icon = "/images/Lex.png";

    /**
     * SHARED COLUMN AND KEY NAMES, KEPT IN ONE PLACE SO THE CSV HEADER AND THE EXPORTED PARAMETER
     * MATCH.
     */
    static class ML {

        static final String CELL_ID = "CellId",
                SAMPLE = "Sample", ID = "ID", UNDERSCORE = "_", DASH = "-";
    }

    // REQUIRED: UNIQUE NAME FOR PLUGIN
    @Override
    public String getName() {
        // THE NAME IS BUILT ONCE PER INSTANCE WITH A RANDOM SALT, SO EVERY LATER CALL RETURNS THE
        // SAME ID. THE SAME RUN ID ALSO SUFFIXES THE SAVED STATE KEYS.
        if (!nameSet) {
            runID = StringUtils.getSaltString();
            pluginName = StringUtils.concatStrings('_', BD_SMK, ML.ID, runID);
            nameSet = true;
            return pluginName;
        }
        return pluginName;
    }

    // REQUIRED: PLUGIN VERSION
    @Override
    public String getVersion() {
        return gVersion;
    }

    // REQUIRED: PLUGIN ICON TO APPEAR ON THE POPULATION TREE
    @Override
    public Icon getIcon() {
        URL url = Lex_BDSMK.class.getResource(icon);
        if (url != null) {
            return new ImageIcon(url);
        }

        return null;
    }

    // REQUIRED: SAVES THE PLUGIN STATE
    @Override
    public SElement getElement() {
        // GETNAME MUST RUN BEFORE THE KEYS BELOW ARE BUILT, SINCE IT SETS RUNID ON FIRST USE.
        SElement result = new SElement(getName());

        // BOOLEANS TO DETERMINE IF THE ALGORITHM NEEDS TO RE-RUN
        result.setBool("runAgain" + runID, runAgain);
        result.setBool("nameSet" + runID, nameSet);
        result.setBool("runFinish" + runID, runFinish);

        // STRING TO HOLD THE PLUGIN NAME/ID FOR RECALLING AFTER FENSAZA SHUTS DOWN
        result.setString("pluginName" + runID, pluginName);
        // RUNID IS SAVED UNDER A FIXED KEY SO SETELEMENT CAN READ IT FIRST AND THEN REBUILD THE
        // SUFFIXED KEYS.
        result.setString("runID", runID);

        if (!parameters.isEmpty()) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);

            // WRITE THE LIST OF SELECTED PARAMETERS 
            parameters.stream().map(pName -> {
                SElement e = new SElement("P");
                e.setString("name", pName);
                return e;
            }).forEachOrdered(e -> {
                elem.addContent(e);
            });
        }

        return result;
    }

    // REQUIRED: USED FOR GETTING AND RECALLING THE PLUGIN IF FENSAZA SHUTS DOWN TO RECONSTRUCT THE PLUGIN
    @Override
    public void setElement(SElement element) {
        // ORDER MATTERS: RUNID MUST BE RESTORED BEFORE THE OTHER KEYS, WHICH ARE LOOKED UP WITH IT
        // AS A SUFFIX. A MISSING KEY KEEPS THE CURRENT VALUE.
        runID = element.getString("runID", runID);
        nameSet = element.getBool("nameSet" + runID, nameSet);
        pluginName = element.getString("pluginName" + runID, pluginName);
        runAgain = element.getBool("runAgain" + runID, runAgain);
        runFinish = element.getBool("runFinish" + runID, runFinish);

        SElement params = element.getChild("Parameters");
        // WITH NO SAVED PARAMETERS ELEMENT THE CURRENT LIST IS KEPT AS IS.
        if (params != null) {
            parameters.clear();
            params.getChildren().forEach((elem) -> {
                parameters.add(elem.getString("name"));
            });
        }
    }

    // REQUIRED: SELECTS THE CELLID AND THE FIRST GIVEN PARAMETER FOR EXPORT
    @Override
    public boolean promptForOptions(SElement sElement, List<String> pNames) {
        // EACH CALL APPENDS TWO MORE ENTRIES AND THE LIST IS NEVER CLEARED HERE. PNAMES MUST HOLD
        // AT LEAST ONE NAME.
        parameters.add(ML.CELL_ID);
        parameters.add(pNames.get(0));

        // ALERT THE PLUGIN THAT IT NEEDS TO RUN
        runAgain = true;
        runFinish = false;

        return true;
    }

    // REQUIRED: LIST OF PARAMETERS EXPORTED TO THE ALGORITHM
    @Override
    public List<String> getParameters() {
        return parameters;
    }

    // REQUIRED: THIS FUNCTION DETERMINES WHAT TYPE OF FILES ARE SENT TO YOUR ALGORITHM
    @Override
    public ExportFileTypes useExportFileType() {
        return ExportFileTypes.CSV_SCALE;
    }
    
    /**
     * MAPS EACH SAMPLE NAME TO ITS CELL IDS. ONLY ROWS AFTER THE FIRST ROW WHOSE FIRST CELL IS
     * "Cell_Index" (ANY CASE) ARE READ. EVERY SUCH ROW NEEDS AT LEAST THREE COLUMNS. WITH NO
     * HEADER ROW THE MAP IS EMPTY.
     */
    private HashMap<String, List<String>> getCellIndexCellName(List<String[]> allRows) {

        HashMap<String, List<String>> map = new HashMap<>();

        // COLUMN 0 HOLDS THE CELL ID AND COLUMN 2 THE SAMPLE NAME.
        int cellIdIndex = 0, cellNameIndex = 2; 
        boolean found = false;

        // ROWS AFTER THE "Cell_Index" HEADER ROW HOLD THE CELL ID AND SAMPLE NAME
        for (String[] row : allRows) {
            // A SECOND HEADER ROW IS SKIPPED TOO AND NEVER ADDED AS DATA.
            if (row[0].equalsIgnoreCase("Cell_Index")) {
                found = true;
                continue;
            }

            if (found) {
                String cellId = row[cellIdIndex];
                String sampleName = row[cellNameIndex];
                
                syso(StringUtils.concatStrings('_', cellId, sampleName));

                // DUPLICATE CELL IDS UNDER ONE SAMPLE ARE KEPT AS SEPARATE ENTRIES.
                if (map.containsKey(sampleName)) {
                    List<String> currentList = map.get(sampleName);
                    currentList.add(cellId);

                    map.put(sampleName, currentList);
                } else {
                    List<String> newList = new ArrayList<>();
                    newList.add(cellId);
                    map.put(sampleName, newList);
                }
            }
        }

        return map;
    }

    // REQUIRED: THIS FUNCTION IS THE STUFF THAT IS ACTUALLY GOING INTO YOUR ALGORITHM, BUT THE RESULTS ARE NOT BEING CALLED UNTIL THE BOOLEANS ARE CORRECTLY SET AND READY TO SEND A FILE TO THEM
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // RUNS ONLY ONCE AFTER PROMPTFOROPTIONS; LATER CALLS RETURN EMPTY RESULTS UNTIL THE FLAGS
        // ARE RESET.
        if (runAgain && !runFinish) {

            if (sampleFile != null && sampleFile.exists()) {

                // THE SAMPLE FILE IS ONLY CHECKED FOR EXISTENCE; THE DATA COMES FROM THE FILE THE
                // USER PICKS HERE.
                File selectedFile = FileUtils.askCSVFile();
                if (selectedFile != null && selectedFile.exists() && selectedFile.isFile()) {

                    List<String[]> allRows = FileUtils.readCSV(selectedFile);
                    if (allRows == null || allRows.isEmpty()) {
                        return results;
                    }

                    HashMap<String, List<String>> sampleNameCellIdsMap = getCellIndexCellName(allRows);
                    
                    List<String[]> cellIdSampleColumns = createCellIdSampleColumn(sampleNameCellIdsMap);
                    File cellIdSampleColumnFile = FileUtils.writeCSV(cellIdSampleColumns, outputFolder, "CellHash_");

                    syso("CellID map: " + sampleNameCellIdsMap.keySet().size());

                    // THE FLAGS FLIP ONLY WHEN THE CSV WAS WRITTEN, SO A FAILED WRITE LEAVES THE
                    // PLUGIN READY TO RUN AGAIN.
                    if (cellIdSampleColumnFile.exists() && cellIdSampleColumnFile.isFile()) {
                        results.setCSVFile(cellIdSampleColumnFile);

                        String gatingML = FensaZaUtils.addGatingML(getName(), sampleNameCellIdsMap.keySet());
                        if (!gatingML.isEmpty()) {
                            results.setGatingML(gatingML);
                        }

                        runAgain = false;
                        runFinish = true;

                        syso("SMK completed: runAgain:" + runAgain
                                + " runFinish: " + runFinish);
                    }
                }
            }

            return results;
        }

        return results;
    }

    /**
     * BUILDS A TWO COLUMN TABLE: HEADER CELLID PLUS THE PLUGIN NAME, THEN ONE ROW PER CELL WITH
     * ITS SAMPLE CODE. THE CODES START AT 1 AND FOLLOW THE HASHMAP KEY ORDER, E.G. KEYS B, A GIVE
     * B=1, A=2.
     */
    private List<String[]> createCellIdSampleColumn(HashMap<String, List<String>> map) {
        List<String[]> cellIdSampleColumns = new ArrayList<>();

        cellIdSampleColumns.add(new String[]{ML.CELL_ID, pluginName});

        int categoricalCount = 0;

        String currentSample = "";
        for (String sample : map.keySet()) {
            // MAP KEYS ARE DISTINCT, SO THE CODE RISES BY ONE PER KEY UNLESS TWO KEYS DIFFER ONLY
            // IN CASE, WHICH THEN SHARE A CODE IF THEY COME IN A ROW.
            if (!currentSample.equalsIgnoreCase(sample)) {
                categoricalCount++;
                currentSample = sample;
            }

            List<String> currentList = map.get(sample);

            for (String cellId : currentList) {
                cellIdSampleColumns.add(new String[]{cellId, categoricalCount + ""});
            }
        }

        return cellIdSampleColumns;
    }
}
