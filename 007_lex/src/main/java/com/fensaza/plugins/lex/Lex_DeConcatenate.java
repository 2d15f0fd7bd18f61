/*
 * Builds Gating-ML range gates on the SampleID parameter, one gate per path listed after the
 * $SampleIdMap keyword in the sample file. promptForOptions arms a run by setting runAgain and
 * clearing runFinish. invokeAlgorithm then reads the keyword line and takes the lowest SampleID
 * code from a 0th-percentile statistic to choose a shift. It passes both to mapSampleNames, whose
 * XML goes into the results. getElement and setElement persist the flags, name and parameter list
 * under keys suffixed by CellHashParam_RunID, and getElement queues removal of the plugin node
 * once after each completed run.
 */
package com.fensaza.plugins.lex;

import com.fensaza.plugins.lex.Utils.FileUtils;
import com.fensaza.plugins.lex.Utils.FensaZaUtils;
import com.fensaza.plugins.lex.Utils.StringUtils;
import com.opencsv.CSVReader;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * FensaZa population plugin that reads the $SampleIdMap keyword from the sample file and returns
 * one range gate per listed file on the SampleID parameter.
 */
public class Lex_DeConcatenate implements PopulationPluginInterface{
    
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
     * Suffix for every persisted key; setElement reads it back first so the other keys can be
     * found.
     */
    private String CellHashParam_RunID = "";
    private String SampleName_RunID = "";
    private List<String> parameters = new ArrayList<String>();
    private String sampleName = "";
    /**
     * runAgain and runFinish together decide whether invokeAlgorithm does any work.
     */
    private boolean runAgain = false;
    private boolean runFinish = false;
    private boolean nameSet = false;
    private final String gVersion = FileUtils.gVersion;
    private final String CellHash = "Lex_DeConcatenate";
    private final String icon = "/images/Lex.png";
    /**
     * Holds the last keyword value found; a later scan that finds nothing returns this earlier
     * value unchanged.
     */
    private String SuperLine = "";
    /**
     * Set by invokeAlgorithm and consumed by the next getElement call.
     */
    private Boolean invokeFlag = false;
    /**
     * Node captured in invokeAlgorithm for the queued removal: the parent population, or the
     * sample node when there is none.
     */
    public PopNode theNode;
       
    @Override
    public String getName() {
        // The name is generated on the first call only, by joining "Lex_DeConcatenate", "ID" and a
        // salt string with '_'. Because nameSet is persisted, a restored plugin keeps its old
        // name.
        if(!nameSet){
            pluginName = StringUtils.concatStrings('_', "Lex_DeConcatenate", "ID", StringUtils.getSaltString());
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
        // The resource is resolved relative to Lex_CellHash; a missing image yields a null icon.
        URL url = Lex_CellHash.class.getResource(icon);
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
        result.setString("sampleName" + CellHashParam_RunID, sampleName);
        // Stored under a fixed, unsuffixed key because setElement needs this value before it can
        // build any other key.
        result.setString("CellHashParam_RunID", CellHashParam_RunID);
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
        
        // The flag is set by invokeAlgorithm and cleared here, so the plugin node removal is
        // queued at most once per completed run.
        if(invokeFlag){
            invokeFlag=false;
            // A fresh single-thread pool per completed run, so the removal runs off the caller's
            // thread.
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            // The sample is looked up through the element just built for this plugin.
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
        
        this.CellHashParam_RunID = element.getString("CellHashParam_RunID", CellHashParam_RunID);
        this.nameSet = element.getBool("nameSet" + this.CellHashParam_RunID, nameSet);
        this.pluginName = element.getString("pluginName" + this.CellHashParam_RunID, pluginName);
        this.runAgain = element.getBool("runAgain" + this.CellHashParam_RunID, runAgain);
        this.runFinish = element.getBool("runFinish" + this.CellHashParam_RunID, runFinish);
        this.sampleName = element.getString("sampleName" + this.CellHashParam_RunID, sampleName);
        SElement params = element.getChild("Parameters");        
         // The list is cleared only when a saved list exists, so the restored list replaces the
         // current one rather than appending to it.
         if (params != null) {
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
        // Arms exactly one run of invokeAlgorithm.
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
    
    private String getSampleNameKeyWord(SElement sElement){
        
        // The sample's local file is read as text, line by line.
        Sample sample = FJPluginHelper.getSample(sElement);
        BufferedReader sampleFileReader = null;
        try{
        sampleFileReader = new BufferedReader(new FileReader(sample.getLocalFileRef()));
        String line;
        boolean lightSwitch =true;
        /**
         * Scan the sample file for the "$SampleIdMap" keyword and keep the rest of that line
         */
        while(lightSwitch){
            line = sampleFileReader.readLine();
            if(line!=null && line.contains("$SampleIdMap")){
                // Drops the "$SampleIdMap," prefix and turns each backslash into '/', so the
                // patterns in mapSampleNames see slash paths; for example "1=C:\data\a.fcs"
                // becomes "1=C:/data/a.fcs".
                String lineMod = line.replace("$SampleIdMap,","");
                String preSuperLine = lineMod.replaceAll("(\\\\)","/");
                SuperLine = preSuperLine;
                break;
            }
            
            if(line==null){
                lightSwitch=false;
            }            
        }
      }catch(IOException ex){
          
      }finally {
            if (sampleFileReader != null) {
                try {
                    sampleFileReader.close();
                } catch (IOException e) {
                }
            }
        }
        
        return SuperLine;
    }
 
    /**
     * 
     * @param superLine value of the $SampleIdMap keyword found in the fcs file header
     * @param shift offset added to the gate ranges
     */
    private String mapSampleNames(String superLine, double shift){
        
        // With ';' as separator, each path in the keyword value becomes one column of a row.
        CSVReader reader =  new CSVReader(new BufferedReader(new StringReader(superLine)),';');
        List<String[]> values = null;
        try {
            values = reader.readAll();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
         String[] value;        
        SElement gate = new SElement("gating:Gating-ML");
        
        // Only the first row is used, because the return inside the loop ends the method after it;
        // null comes back when there are no rows.
        for(int n = 0; n < values.size(); n++){
            
            value = values.get(n);
            String[] newVal = new String[value.length+1];  
            // m runs from 1 to the number of paths, so the mth path's gate is centred on m.
            for(int m = 1; m<value.length+1; m++){
               String gateId = null;
                // Drive-letter entries: the number, '=', drive and directories are cut, then the
                // extension. For example "1=C:/data/run/a.fcs" becomes "a.fcs" and then "a".
                if(value[m-1].matches("(\\d+)=(\\S):/(.+)")){
                    String stripped = value[m-1].replaceAll("(\\d+)(=\\S:/)(.+[/])", "");
                    String trimmed = stripped.replaceFirst("[.](\\S+)", "");
                    gateId = trimmed.replaceFirst("/", "");
                    
                }else{
                    // Entries without a drive: "2=/home/x/b.fcs" loses "2=/home/x/" and then
                    // ".fcs", leaving "b".
                    String stripped = value[m-1].replaceAll("(\\d+)=/(.+[/])", "");
                    String trimmed = stripped.replaceFirst("[.](\\S+)", "");
                    gateId = trimmed.replaceFirst("/", "");
                    
                }
                newVal[m-1] = gateId;
                    /* add range Gates*/
                SElement rangeGateElem = new SElement("gating:RectangleGate");
                rangeGateElem.setString("gating:id",gateId);
                gate.addContent(rangeGateElem);

                SElement dimElem = new SElement("gating:dimension");
                // Each gate spans 0.8 around its index plus the shift; for m=2 and shift -1 the
                // range is [0.6, 1.4], which holds code 1.
                dimElem.setDouble("gating:min",m - 0.4 + shift );
                dimElem.setDouble("gating:max",m + 0.4 + shift);
                rangeGateElem.addContent(dimElem);

                SElement fcsDimElem = new SElement("data-type:fcs-dimension");
                // Every gate is bound to the parameter named SampleID.
                fcsDimElem.setString("data-type:name", "SampleID");
                dimElem.addContent(fcsDimElem);                
                                
            }
            return gate.toString();
        }
        return null;
    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement sElement, File sampleFile, File outputFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();          
         // Skips work unless promptForOptions armed a new run and it has not finished, so
         // re-evaluations by FensaZa return empty results.
         if (!runAgain || runFinish){
            return results;
         }
         // Without an existing sample file no gating is produced, yet the flags below are still
         // flipped.
         if (sampleFile != null && sampleFile.exists()) {
            String sampleNames = getSampleNameKeyWord(sElement);
            GParameter sampleIdPar = FJPluginHelper.getSample(sElement).getParameter("SampleID");
            Sample ourSample = FJPluginHelper.getSample(sElement);            
            Workspace workspace = ourSample.getWorkspace();
            SampleNode ourSampleNode = ourSample.getSampleNode();            
                
            // The 0th percentile of SampleID on the sample node gives the lowest code present.
            StatisticNode sampleMin = new StatisticNode(StatKey.Percentile, sampleIdPar.getName(), 0.,"",workspace,ourSampleNode);
           
            // The 0th percentile of SampleID gives its lowest code. If the codes start at
            // 0 the shift is -1 and if they start at 1 it is 0, so the gates line up with the
            // codes; any other start gets shift 0.
            int ourMin = (int) sampleMin.getValue();
            double shift;
            if(ourMin==0||ourMin==1){
                shift=ourMin-1;            
            }else{
                shift=0;
            }
            String daSamples = mapSampleNames(sampleNames, shift);
                results.setGatingML(daSamples);
         }
         // Flipping the flags makes later calls return empty results until promptForOptions arms
         // another run.
         runAgain=false;
         runFinish=true;
         syso("Concatenation de-multiplexing completed: runAgain:" +runAgain +" runFinish: "+runFinish);
         
         Sample sample = FJPluginHelper.getSample(sElement);
         // The parent population is preferred; the sample node is used when there is none.
         theNode = (FJPluginHelper.getParentPopNode(sElement) == null) ? sample.getSampleNode() : FJPluginHelper.getParentPopNode(sElement);
         // Tells the next getElement call to queue removal of theNode.
         invokeFlag = true;
         invokeFlag=true;
        return results;
    }
    
}
