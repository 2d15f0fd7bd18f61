package com.fensaza.plugins.lex;

import com.fensaza.plugins.lex.Utils.StringUtils;
import com.opencsv.CSVReader;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * PLUGIN THAT READS THE $SampleIdMap KEYWORD OF A CONCATENATED SAMPLE AND RETURNS ONE RECTANGLE
 * GATE PER SOURCE SAMPLE ON THE SAMPLEID DIMENSION.
 */
public class Lex_DeConcatenate implements PopulationPluginInterface {

    // SET DEBUG TO TRUE FOR DEBUGGING THE PLUGIN
    private final boolean debug = false;

    private void syso(String s) {
        if (debug) {
            System.out.println(s);
        }
    }
    private String pluginName = "", CellHashParam_RunID = "", SampleName_RunID = "";
    private List<String> parameters = new ArrayList<>();
    private String sampleName = "";

    private boolean runAgain = false, runFinish = false, nameSet = false;

    private final String gVersion = "0.5";
    private final String CellHash = "Lex_DeConcatenate";
    private final String icon = "/images/Lex.png";
    /**
     * HOLDS THE LAST FOUND KEYWORD LINE AND IS RETURNED WHEN A LATER READ FINDS NONE.
     */
    private String SuperLine = "";

    // REQUIRED: UNIQUE NAME FOR PLUGIN
    @Override
    public String getName() {
        // THE NAME IS BUILT ONCE PER INSTANCE WITH A RANDOM SALT AND REUSED AFTER THAT.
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
        // THE NAME IS THE ROOT ELEMENT NAME, SO GETNAME SETS IT BEFORE SAVING IF NEEDED.
        SElement result = new SElement(getName());

        // BOOLEANS TO DETERMINE IF THE ALGORITHM NEEDS TO RE-RUN
        result.setBool("runAgain" + CellHashParam_RunID, runAgain);
        result.setBool("nameSet" + CellHashParam_RunID, nameSet);
        result.setBool("runFinish" + CellHashParam_RunID, runFinish);

        // STRING TO HOLD THE PLUGIN NAME/ID FOR RECALLING AFTER FENSAZA SHUTS DOWN
        result.setString("pluginName" + CellHashParam_RunID, pluginName);
        // THE SAMPLE NAME IS SAVED WITH THE SAME SUFFIX AS THE FLAGS.
        result.setString("sampleName" + CellHashParam_RunID, sampleName);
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
        // RESTORE THE SUFFIX FIRST; THE OTHER KEYS ARE LOOKED UP WITH IT. A MISSING KEY KEEPS THE
        // CURRENT VALUE.
        CellHashParam_RunID = element.getString("CellHashParam_RunID", CellHashParam_RunID);
        nameSet = element.getBool("nameSet" + CellHashParam_RunID, nameSet);
        pluginName = element.getString("pluginName" + CellHashParam_RunID, pluginName);
        runAgain = element.getBool("runAgain" + CellHashParam_RunID, runAgain);
        runFinish = element.getBool("runFinish" + CellHashParam_RunID, runFinish);
        sampleName = element.getString("sampleName" + CellHashParam_RunID, sampleName);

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

    // READS THE $SampleIdMap KEYWORD LINE FROM THE SAMPLE FILE, WITH BACKSLASHES TURNED INTO SLASHES
    private String getSampleNameKeyWord(SElement sElement) {

        // THE FILE IS READ LINE BY LINE AS TEXT UNTIL THE FIRST LINE HOLDING THE KEYWORD OR THE
        // END OF FILE.
        Sample sample = FJPluginHelper.getSample(sElement);
        BufferedReader sampleFileReader = null;

        try {
            sampleFileReader = new BufferedReader(new FileReader(sample.getLocalFileRef()));

            boolean lightSwitch = true;
            String line;
            while (lightSwitch) {
                line = sampleFileReader.readLine();

                if (line != null && line.contains("$SampleIdMap")) {
                    // STRIPS THE KEYWORD AND ITS COMMA, AND TURNS EVERY BACKSLASH INTO A SLASH SO
                    // WINDOWS PATHS MATCH THE PATTERNS IN MAPSAMPLENAMES.
                    String lineMod = line.replace("$SampleIdMap,", "");
                    String preSuperLine = lineMod.replaceAll("(\\\\)", "/");
                    SuperLine = preSuperLine;
                    return SuperLine;

                }
                if (line == null) {
                    lightSwitch = false;
                }
            }

        } catch (IOException ex) {
        } finally {
            if (sampleFileReader != null) {
                try {
                    sampleFileReader.close();
                } catch (IOException ex) {
                }
            }
        }

        return SuperLine;
    }

    /**
     * SPLITS THE KEYWORD LINE ON SEMICOLONS AND BUILDS ONE GATE PER ENTRY. ENTRIES LOOK LIKE
     * INDEX=PATH; THE PATTERNS KEEP ONLY THE FILE NAME WITHOUT ITS EXTENSION.
     */
    private String mapSampleNames(String superLine) {

        //Printing Debug Output
        System.out.println("You've entered the mapSampleNames method");
        System.out.println("Your Selected Concatenated Sample's SampleIdMap Keyword is:   " + SuperLine);

        //Initialization
        CSVReader reader = new CSVReader(new BufferedReader(new StringReader(superLine)), ';');
        List<String[]> values = null;
        try {
            values = reader.readAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SElement gate;
        SElement rangeGateElem;
        SElement dimElem;
        SElement fcsDimElem;

        gate = new SElement("gating:Gating-ML");

        // ONLY THE FIRST CSV ROW IS USED
        for (int n = 0; n < values.size(); n++) {
            String[] value = values.get(n);
            String[] newVal = new String[value.length + 1];

            for (int m = 1; m < value.length + 1; m++) {
                String cleaned = null;

                System.out.println("Before regEx the SampleID is:  " + value[m - 1]);
                //If on Windows, cut off at :/
                if (value[m - 1].matches("(\\d+)=(\\S):/(.+)")) {
                    System.out.println("Concatenation Created on Windows OS");
                    String withoutPrefix = value[m - 1].replaceAll("(\\d+)(=\\S:/)(.+[/])", "");
                    // REMOVES FROM THE FIRST DOT ONWARD, SO A NAME WITH SEVERAL DOTS KEEPS ONLY
                    // ITS FIRST PART.
                    String withoutExtension = withoutPrefix.replaceFirst("[.](\\S+)", "");
                    cleaned = withoutExtension.replaceFirst("/", "");
                } //If mac or Linux, cut off at just /
                else {
                    System.out.println("Concatenation Created on Mac OS");
                    String withoutPrefix = value[m - 1].replaceAll("(\\d+)=/(.+[/])", "");
                    String withoutExtension = withoutPrefix.replaceFirst("[.](\\S+)", "");
                    cleaned = withoutExtension.replaceFirst("/", "");
                }

                System.out.println("Cleaned up SampleID value " + (m - 1) + " is:    " + cleaned);
                newVal[m - 1] = cleaned;

                rangeGateElem = new SElement("gating:RectangleGate");
                rangeGateElem.setString("gating:id", cleaned);
                gate.addContent(rangeGateElem);
                dimElem = new SElement("gating:dimension");
                // GATE M SPANS M-0.4 TO M+0.4, E.G. THE FIRST ENTRY COVERS 0.6 TO 1.4, SO EACH
                // GATE HOLDS ONE WHOLE SAMPLEID VALUE AND GATES NEVER OVERLAP.
                dimElem.setDouble("gating:min", m - 0.4);
                dimElem.setDouble("gating:max", m + 0.4);
                rangeGateElem.addContent(dimElem);
                fcsDimElem = new SElement("data-type:fcs-dimension");
                fcsDimElem.setString("data-type:name", "SampleID");
                dimElem.addContent(fcsDimElem);
            }
            System.out.println("Added de-concatenated populations");
            return gate.toString();
        }
        return null;
    }

    // REQUIRED: THIS FUNCTION IS THE STUFF THAT IS ACTUALLY GOING INTO YOUR ALGORITHM, BUT THE RESULTS ARE NOT BEING CALLED UNTIL THE BOOLEANS ARE CORRECTLY SET AND READY TO SEND A FILE TO THEM
    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // RUNS ONCE PER PROMPT. THE FLAGS FLIP EVEN WHEN THE SAMPLE FILE IS MISSING AND NO GATES
        // ARE SET.
        if (runAgain && !runFinish) {

            if (sampleFile != null && sampleFile.exists()) {

                String sampleNames = getSampleNameKeyWord(sElement);
                String daSamples = mapSampleNames(sampleNames);

                results.setGatingML(daSamples);
            }

            runAgain = false;
            runFinish = true;

            syso("Concatenation de-multiplexing completed: runAgain:" + runAgain
                    + " runFinish: " + runFinish);

            return results;
        }

        return results;
    }
}
