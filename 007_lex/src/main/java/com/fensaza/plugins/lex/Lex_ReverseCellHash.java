/*
 * Groups cells by the text after the last '-' in their cell ID, then returns a numbered CSV column
 * and Gating-ML for the groups. promptForOptions arms a run. invokeAlgorithm reads the CellId
 * column from the exported file, groups it with getUniqueCellIds and numbers the groups with
 * createCellIdSampleColumn. It writes that column with FileUtils.writeCSV and adds gating from
 * FensaZaUtils.addGatingML over the group names. State is persisted under keys suffixed by a run
 * id stored as "RevCellHashParam_RunID", and getElement queues removal of the plugin node once per
 * completed run.
 */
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * FensaZa population plugin that groups cell IDs by the suffix after their last '-' and returns a
 * categorical column plus gates, one per group.
 */
public class Lex_ReverseCellHash implements PopulationPluginInterface{
    
    /**
     * Constant false, so syso prints nothing unless this is changed.
     */
    private final boolean debug = false;
    private final void syso(String string){
        if(debug){
            System.out.println(string);
        }
    }
    private String pluginName = "";
    /**
     * Suffix for every persisted key, restored first in setElement.
     */
    private String CellHashParam_RunID = "";
    private List<String> parameters = new ArrayList<String>();
    private boolean runAgain = false;
    private boolean runFinish = false;
    private boolean nameSet = false;
    private final String gVersion = FileUtils.gVersion;
    private final String CellHash = "Lex_ReverseCellHash";
    private final String icon = "/images/Lex.png";
    /**
     * Set after a successful run and consumed by the next getElement call.
     */
    private boolean invokeFlag = false;
    public PopNode theNode;
       
    @Override
    public String getName() {
        // The name is generated on the first call only from "Lex_ReverseCellHash", "ID" and a salt
        // string, and nameSet is persisted so a restored plugin keeps its name.
        if(!nameSet){
            pluginName = StringUtils.concatStrings('_', "Lex_ReverseCellHash", "ID", StringUtils.getSaltString());
            nameSet = true;
            return pluginName;  
        }
        return pluginName;
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    @Override
    public Icon getIcon() {
        URL url = Lex_ReverseCellHash.class.getResource(icon);
        if (url != null) {
            return new ImageIcon(url);
        } else {
            return null;
        }
    }

    @Override
    public SElement getElement() {
        
        // create a new Selement with a unique name
        SElement result = new SElement(getName());
        // save statuses & Ids
        result.setBool("runAgain" + CellHashParam_RunID, runAgain);
        result.setBool("nameSet" + CellHashParam_RunID, nameSet);
        result.setBool("runFinish" + CellHashParam_RunID, runFinish);
        result.setString("pluginName" + CellHashParam_RunID, pluginName);  
        // Stored under a fixed key that setElement reads before building the suffixed keys.
        result.setString("RevCellHashParam_RunID", CellHashParam_RunID);
        // Parameters List<String> variables
        if (!(parameters.isEmpty())) {
            SElement elem = new SElement("Parameters");
            result.addContent(elem);
            parameters.stream().map(pName -> {
                SElement e1 = new SElement("P");
                e1.setString("name", pName);
                return e1;
            }).forEachOrdered(e1 -> {
                elem.addContent(e1);
            });
        }
        // Clearing the flag first means the removal is queued at most once per completed run.
        if(invokeFlag){
            invokeFlag=false;
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            Sample sample = FJPluginHelper.getSample(result);
            try{
                threadPool.submit(new Runnable(){
                    @Override
                    public void run(){
                        FensaZaUtils.removePInode(pluginName, sample, theNode);                
                    }                
                });                    
            }catch(Exception e){
                System.out.println(e);
            }            
        } 
        return result;
    }

    @Override
    public void setElement(SElement element) {
        // set our variables whenever a fensaza action happens related to our plugin, such as loading in a workspace
        
        this.CellHashParam_RunID = element.getString("RevCellHashParam_RunID", CellHashParam_RunID);
        this.nameSet = element.getBool("nameSet" + this.CellHashParam_RunID, nameSet);
        this.pluginName = element.getString("pluginName" + this.CellHashParam_RunID, pluginName);
        this.runAgain = element.getBool("runAgain" + this.CellHashParam_RunID, runAgain);
        this.runFinish = element.getBool("runFinish" + this.CellHashParam_RunID, runFinish);
        SElement params = element.getChild("Parameters");        
         if (params != null) {
            // Only a saved list replaces the current one; without the child the list is kept.
            parameters.clear();
            params.getChildren().forEach((elem) -> {
                parameters.add(elem.getString("name"));
            });
        }
    }

    @Override
    public boolean promptForOptions(SElement sElement, List<String> pNames) {
        // define your plugin parameter options
        
        //return true to continue with the run and produce a new population; returning false when no algorithm has been selected
        parameters.add("CellId");
        parameters.add(pNames.get(0));
        runAgain=true;
        runFinish=false;
        return true;
    }

    @Override
    public List<String> getParameters() {
        return parameters;
    }

    @Override
    public ExportFileTypes useExportFileType() {
        return ExportFileTypes.CSV_SCALE;
    }
    
     /**
      * Groups are built in input order within each list. An ID without '-' joins the key of the
      * last hyphenated ID before it, or the initial key when none came before.
      */
     private HashMap<String, List<String>> getUniqueCellIds (List<String> cellIds) {      
            HashMap<String, List<String>> map = new HashMap<>();
            String sample = "";
            for (String cellId : cellIds) {
                if(cellId.contains( "-")) {
                    // The greedy ".+-" removes everything through the last hyphen: "AAAC-1" gives
                    // "1" and "x-y-2" gives "2". A lone leading hyphen such as "-5" is left whole,
                    // since at least one character must precede it.
                    sample = cellId.replaceAll(".+-", "");
                }if (map.containsKey(sample)) {
                    List<String> currentList = map.get(sample);
                    currentList.add(cellId);
                    map.put(sample, currentList);
                }else{
                    List<String> newList = new ArrayList<>();
                    newList.add(cellId);
                    map.put(sample, newList);
                }
            }
            return map;
        }

        
        /**
         * A header row, then one row per cell carrying its group's code. Codes start at 1 and
         * follow HashMap iteration order, not sorted order; adjacent keys differing only in letter
         * case share a code.
         */
        private List<String[]> createCellIdSampleColumn (HashMap<String, List<String>> map) {
            List<String[]> cellIdSampleColumns = new ArrayList<>();
            cellIdSampleColumns.add(new String[]{"CellId", pluginName});
            int categoricalCount = 0;
            String currentSample = "";
            for (String sample : map.keySet()) {
                if (!(currentSample.equalsIgnoreCase(sample))) {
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
         * Numbers each entry of the set from 1 in its iteration order, under a header of "Sample"
         * and the plugin name.
         */
        private List<String[]> createSampleCodeColumn(Set<String> samples) {
        List<String[]> sampleCodeColumns = new ArrayList<>();
        sampleCodeColumns.add(new String[]{ "Sample", getName()});
        int currentSampleCode = 1;
        for (String sample : samples) {
            sampleCodeColumns.add(new String[]{sample,currentSampleCode + ""});
            currentSampleCode++;
        }
        return sampleCodeColumns;
    }
        

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();          
         // Work is done only once per armed run.
         if (!runAgain || runFinish){
            return results;
         }
         if (sampleFile != null && sampleFile.exists()) {
             
            // Cell IDs come from the CellId column of the exported sample file.
            List<String> cellIds = FensaZaUtils.getFileCellIdColumn(sampleFile);
            syso("CellIds parsed: " + cellIds.size());
            HashMap<String, List<String>> cellIdMap = getUniqueCellIds(cellIds);
            syso("Samples parsed: " + cellIdMap.keySet().size());
            // With no groups, empty results are returned and the flags stay armed, so the next
            // call tries again.
            if (!(cellIdMap.isEmpty())) {
                List<String[]> cellIdSampleColumns = createCellIdSampleColumn(cellIdMap); 

                    // The CSV is written into the output folder under the "RevCellHash_" prefix
                    // and the run id.
                    File cellIdSampleColumnFile = FileUtils.writeCSV(cellIdSampleColumns, outputFolder, "RevCellHash_", CellHashParam_RunID);
                    syso("CellID map: " + cellIdMap.keySet().size());
                    // Results are filled and the flags flipped only when the file was actually
                    // written; otherwise the run stays armed.
                    if (cellIdSampleColumnFile.exists() && cellIdSampleColumnFile.isFile()) {
                        results.setCSVFile(cellIdSampleColumnFile);
                        // Passes the same key set whose iteration order assigned the codes in the
                        // CSV column.
                        String gatingML = FensaZaUtils.addGatingML(getName(), cellIdMap.keySet());
                        // An empty string means no gating is attached to the results.
                        if (!gatingML.isEmpty()) {
                            results.setGatingML(gatingML);
                        }                       
                        runAgain = false;
                        runFinish = true; 
                        Sample sample = FJPluginHelper.getSample(sElement);
                        // The parent population is preferred, with the sample node as fallback,
                        // and is kept for the removal queued by getElement.
                        theNode = (FJPluginHelper.getParentPopNode(sElement) == null) ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement);
                        invokeFlag = true;
                        syso("CellHash completed: runAgain:" + runAgain + " runFinish: " + runFinish);
                        
                    }
                }
         }
         return results;
        }
    
}
