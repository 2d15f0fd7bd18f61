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
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * PLUGIN THAT GROUPS THE EXPORTED CELL IDS BY THEIR PART BEFORE THE DASH AND RETURNS A NUMBERED
 * SAMPLE CODE FOR EACH CELL PLUS GATING-ML.
 */
public class Lex_CellHash implements PopulationPluginInterface {

    // SET DEBUG TO TRUE FOR DEBUGGING THE PLUGIN
    private final boolean debug = false;

    private void syso(String s) {
        if (debug) {
            System.out.println(s);
        }
    }
    /**
     * CELLHASHPARAM_RUNID IS NEVER SET BUT BY SETELEMENT, SO THE SAVED KEYS KEEP THE SAME SUFFIX
     * AS WHEN THEY WERE WRITTEN.
     */
    private String pluginName = "", CellHashParam_RunID = "";
        private List<String> parameters = new ArrayList<>();

        private boolean runAgain = false, runFinish = false, nameSet = false;

        private final String gVersion = "0.5";
        private final String CellHash = "Lex_CellHash";
        private final String icon = "/images/Lex.png";

        // REQUIRED: UNIQUE NAME FOR PLUGIN
        @Override
        public String getName() {
        // THE NAME IS BUILT ONCE PER INSTANCE WITH A RANDOM SALT AND RETURNED UNCHANGED AFTER
        // THAT.
        if (!nameSet) {
            pluginName = StringUtils.concatStrings('_', CellHash, "ID", StringUtils.getSaltString());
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
        URL url = Lex_CellHash.class.getResource(icon);
        if (url != null) {
            return new ImageIcon(url);
        }

        return null;
    }

    // REQUIRED: SAVES THE PLUGIN STATE
    @Override
    public SElement getElement() {
        // THE NAME IS ALSO THE ROOT ELEMENT NAME, SO IT MUST BE SET BEFORE SAVING.
        SElement result = new SElement(getName());

        // BOOLEANS TO DETERMINE IF THE ALGORITHM NEEDS TO RE-RUN
        result.setBool("runAgain" + CellHashParam_RunID, runAgain);
        result.setBool("nameSet" + CellHashParam_RunID, nameSet);
        result.setBool("runFinish" + CellHashParam_RunID, runFinish);

        // STRING TO HOLD THE PLUGIN NAME/ID FOR RECALLING AFTER FENSAZA SHUTS DOWN
        result.setString("pluginName" + CellHashParam_RunID, pluginName);
        // SAVED UNDER A FIXED KEY SO SETELEMENT CAN READ THE SUFFIX BEFORE THE SUFFIXED KEYS.
        result.setString("CellHashParam_RunID", CellHashParam_RunID);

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
        // RESTORE THE SUFFIX FIRST; EVERY LATER LOOKUP DEPENDS ON IT. A MISSING KEY KEEPS THE
        // CURRENT VALUE.
        CellHashParam_RunID = element.getString("CellHashParam_RunID", CellHashParam_RunID);
        nameSet = element.getBool("nameSet" + CellHashParam_RunID, nameSet);
        pluginName = element.getString("pluginName" + CellHashParam_RunID, pluginName);
        runAgain = element.getBool("runAgain" + CellHashParam_RunID, runAgain);
        runFinish = element.getBool("runFinish" + CellHashParam_RunID, runFinish);

        SElement params = element.getChild("Parameters");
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
        // EACH CALL APPENDS TWO MORE ENTRIES. PNAMES MUST HOLD AT LEAST ONE NAME.
        parameters.add("CellId");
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

    // GROUPS CELL IDS BY THE SAMPLE PART BEFORE THE DASH
    private HashMap<String, List<String>> getUniqueCellIds(List<String> cellIds) {
        // DUPLICATE CELL IDS ARE KEPT AS SEPARATE ENTRIES UNDER THEIR SAMPLE.
        HashMap<String, List<String>> map = new HashMap<>();

        for (String cellId : cellIds) {
            // THE GROUP KEY IS WHATEVER SPLITSTRING RETURNS FOR THE DASH, SO ALL IDS SHARING THAT
            // PART LAND IN ONE LIST.
            String sample = StringUtils.splitString(cellId, "-");

            if (map.containsKey(sample)) {
                List<String> currentList = map.get(sample);
                currentList.add(cellId);

                map.put(sample, currentList);
            } else {
                List<String> newList = new ArrayList<>();
                newList.add(cellId);
                map.put(sample, newList);
            }
        }

        return map;
    }

    /**
     * HEADER CELLID PLUS THE PLUGIN NAME, THEN ONE ROW PER CELL. CODES START AT 1 IN HASHMAP KEY
     * ORDER, E.G. THREE KEYS GIVE CODES 1, 2 AND 3.
     */
    private List<String[]> createCellIdSampleColumn(HashMap<String, List<String>> map) {
        List<String[]> cellIdSampleColumns = new ArrayList<>();

        cellIdSampleColumns.add(new String[]{"CellId", pluginName});

        int categoricalCount = 0;

        String currentSample = "";
        for (String sample : map.keySet()) {
            // KEYS ARE DISTINCT, SO THE CODE RISES PER KEY UNLESS TWO ADJACENT KEYS DIFFER ONLY IN
            // CASE.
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

    /**
     * PAIRS EACH SAMPLE WITH A CODE FROM 1 UPWARD IN THE SET'S ITERATION ORDER UNDER A SAMPLE
     * HEADER.
     */
    private List<String[]> createSampleCodeColumn(Set<String> samples) {

        List<String[]> sampleCodeColumns = new ArrayList<>();
        sampleCodeColumns.add(new String[]{"Sample", getName()});

        int currentSampleCode = 1;
        for (String sample : samples) {
            sampleCodeColumns.add(new String[]{sample, currentSampleCode + ""});
            currentSampleCode++;
        }

        return sampleCodeColumns;
    }

    // REQUIRED: THIS FUNCTION IS THE STUFF THAT IS ACTUALLY GOING INTO YOUR ALGORITHM, BUT THE RESULTS ARE NOT BEING CALLED UNTIL THE BOOLEANS ARE CORRECTLY SET AND READY TO SEND A FILE TO THEM
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // RUNS ONLY ONCE PER PROMPT; LATER CALLS RETURN EMPTY RESULTS.
        if (runAgain && !runFinish) {

            if (sampleFile != null && sampleFile.exists()) {

                List<String> cellIds = FensaZaUtils.getFileCellIdColumn(sampleFile);
                syso("CellIds parsed: " + cellIds.size());

                HashMap<String, List<String>> cellIdMap = getUniqueCellIds(cellIds);
                syso("Samples parsed: " + cellIdMap.keySet().size());

                // WITH NO CELL IDS NOTHING IS WRITTEN AND THE FLAGS STAY SET FOR ANOTHER TRY.
                if (!cellIdMap.isEmpty()) {

                    List<String[]> cellIdSampleColumns = createCellIdSampleColumn(cellIdMap);
                    File cellIdSampleColumnFile = FileUtils.writeCSV(cellIdSampleColumns, outputFolder, "CellHash_");

                    syso("CellID map: " + cellIdMap.keySet().size());

                    // THE FLAGS FLIP ONLY AFTER A WRITTEN CSV, SO A FAILED WRITE CAN BE RETRIED.
                    if (cellIdSampleColumnFile.exists() && cellIdSampleColumnFile.isFile()) {
                        results.setCSVFile(cellIdSampleColumnFile);

                        String gatingML = FensaZaUtils.addGatingML(getName(), cellIdMap.keySet());
                        if (!gatingML.isEmpty()) {
                            results.setGatingML(gatingML);
                        }

                        runAgain = false;
                        runFinish = true;

                        syso("CellHash completed: runAgain:" + runAgain
                                + " runFinish: " + runFinish);
                    }
                }
            }

            return results;
        }

        return results;
    }

}
