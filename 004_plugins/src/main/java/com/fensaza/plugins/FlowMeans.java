package com.fensaza.plugins;

import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.fensaza.engine.utility.R_Algorithm;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * FensaZa external algorithm plug-in that runs the flowMeans clustering through an R script template.
 */
public class FlowMeans extends R_Algorithm {

	// parameters for the script template
	private final static String FJ_NUM_CLUSTERS = "FJ_NUM_CLUSTERS";
	/**
	 * These tokens are matched literally in the template text, so renaming one also means changing
	 * the R template.
	 */
	private final static String FJ_LIST = "FJ_LIST";
	private final static String FJ_PARAM_NAME = "FJ_PARAM_NAME";
	private final static String FJ_DATA_FILE_PATH = "FJ_DATA_FILE_PATH";
	private final static String FJ_CSV_OUPUT_FILE = "FJ_CSV_OUPUT_FILE";

	private final static String FLOWMEANS_SCRIPT_FILE_NAME = "RScript.FlowMeans.Template.R";

	public static String FlowMeans = "FlowMeans";

	private static final String gVersion = "1.2";
	private static Icon gIcon=null;
	
	private static File gScriptFile = null;

	public FlowMeans() {
		super(FlowMeans);
	}

	@Override
	public String getName() {
		return FlowMeans;
	}

	/**
	 * Main plug-in function: runs the algorithm on <code>fcsSample</code> with the included parameters and
	 * returns the CSV file produced by the algorithm.
	 * 
	 * @param settings plug-in settings
	 * @param fcsSample sample file to process
	 * @param outputDir Output directory for algorithm's files.
	 */
	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement settings, File fcsSample, File outputDir) {
		ExternalAlgorithmResults extResults = new ExternalAlgorithmResults();
		if (!fcsSample.exists()) {
			extResults.setErrorMessage("Sample did not exist");
			return extResults;
		}
		checkUseExistingFiles(settings);
		File dataFile = performFlowMeans(fcsSample, StringUtil.rtrim(fcsSample.getName(),".fcs"), preprocessCompParameterNames(), fOptions, outputDir.getAbsolutePath(), useExistingFiles());
		extResults.setCSVFile(dataFile);
		return extResults;
	}

	@Override
	protected List<Component> getPromptComponents(SElement prevOptions, List<String> includedParams) {
		List<Component> components = super.getPromptComponents(prevOptions, includedParams);
		if (!fRoutFile.isEmpty()) {
			// add Show Output button
			components.add(new HBox(Box.createHorizontalGlue(), createShowOutputButton(), Box.createHorizontalGlue()));
		}
		return components;
	}

	/*
	 * Get plug-in icon.
	 */
	@Override
	public Icon getIcon() {
		// The icon is cached statically. A missing resource returns null and is looked up again on
		// the next call.
		if (gIcon == null) {
			URL iconURL = getClass().getClassLoader().getResource("images/r.png");
			if(iconURL != null) gIcon = new ImageIcon(iconURL);
		}
		return gIcon;
	}
	
	/*
	 * Returns the resource path for the plugin icon
	 */
	protected String getIconName() {
		return "images/r.png";
	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	/*
	 * Invoke R Flow means algorithm.
	 */
	private File performFlowMeans(File fcsSample, String sampleName, List<String> includedParams, Map<String, String> options, String outputDir, boolean useExistingFiles){
		// select folder to store algorithm's working files
		if (outputDir == null || outputDir.isEmpty())
			outputDir = new HomeEnv().getUserTempFolder(); // default for the case if algorithm's home is not provided
		File rWorkingFolder = new File(outputDir);

		// compose flow means statements
		StringWriter sw = new StringWriter();
		File statFile = composeRFlowMeansStatements(fcsSample, sampleName, includedParams, options, rWorkingFolder, sw);
		if (statFile == null) return null;
		
		sampleName = sampleName.replaceAll(".ExtNode", "");

		// store statements in temporary R script file
		String rScriptFileName = "RScript.FlowMeans." + sampleName + "." + System.currentTimeMillis() + ".R";
		// The timestamp keeps script names unique per run. Spaces are replaced so the name stays a
		// single token.
		rScriptFileName = rScriptFileName.replaceAll(" ", "_");
		File rScriptFile = new File(outputDir, rScriptFileName);
		
		try {
			FileUtil.write(rScriptFile, sw.toString());

			// execute the file through R batch
			RFlowCalculator rfc = new RFlowCalculator();
			rfc.executeRBatch(rScriptFile);

			// delete temporary statements file
			if (rScriptFile != null && rScriptFile.exists()) {
				if (rScriptFile.delete())
					System.out.println("Deleted " + rScriptFile.getAbsolutePath());
			}
			
			// The kept R output path is what makes the Show Output button appear in the next
			// prompt.
			if (fShowOutput) {
				File outputFile =  rfc.renameROutFile();
				if (outputFile != null)
					fRoutFile = outputFile.getAbsolutePath();			
			} else
				rfc.deleteROutFile();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return statFile;
	}
	

    private File getScriptFile(File rWorkingFolder)
    {
        // The extracted template is cached statically, so later runs reuse the copy while it
        // still exists. If the copy fails, the cache stays null and the next call
        // tries again.
        if ( gScriptFile == null || !gScriptFile.exists() )
        {
            ClassLoader classLoader = getClass().getClassLoader();
            InputStream startupStream = classLoader.getResourceAsStream( "scripts/" + FLOWMEANS_SCRIPT_FILE_NAME );
            if ( startupStream != null ) {
                try {
                    File scriptFile = new File(rWorkingFolder, FLOWMEANS_SCRIPT_FILE_NAME);
                    FileUtil.copyStreamToFile(startupStream, scriptFile);
                    gScriptFile = scriptFile;
                } catch (Exception e) {
                	// ignore
                }
            }
        }
        
        return gScriptFile;
    }
	
	/*
	 * Compose flow means R Statements. 
	 */
	private File composeRFlowMeansStatements(File fcsSample, String sampleName, List<String> includedParams, Map<String, String> options, File rWorkingFolder, StringWriter sw) {
        File inputFile = getScriptFile(rWorkingFolder); 
        // A null result here makes performFlowMeans return null, and the plug-in then reports a
        // null CSV file.
        if (inputFile == null) return null;
        
        BufferedReader br = null;
        
		if(sampleName.endsWith(".fcs"))
			sampleName= sampleName.substring(0,sampleName.length()-".fcs".length());

        //  "Sample1.FlowMeans.EPA.csv"
        String resultFileName = sampleName.trim() + ".FlowMeans" + ".EPA" + ".csv";
        
     // prepare file to store the results
        File resultsFile = (rWorkingFolder != null ? new File(rWorkingFolder, resultFileName) : new File(fcsSample.getParentFile(), resultFileName)); 
        resultFileName = resultsFile.getAbsolutePath();

        // R string literals treat a backslash as an escape, so Windows paths are given forward
        // slashes.
        if(EngineManager.isWindows()){resultFileName = resultFileName.replaceAll("\\\\","/");} //Any original backslash character is substituted by a slash.  
        
		try 
	    {
			String dataFilePath = fcsSample.getAbsolutePath();
	        if (EngineManager.isWindows()) dataFilePath = dataFilePath.replaceAll("\\\\","/");  //Any original backslash character is substituted by a slash.
	        
	        // Escaping runs after the slash conversion, so on Windows no backslashes are left to
	        // double.
	        dataFilePath = escapeRString(dataFilePath);
	        String outputFilePath = escapeRString(resultFileName);

	        String neighborhoodSize;
	        try {
	        	// The "cluster" option must be present. Parsing normalizes it, so " 08 " becomes
	        	// "8", and a non-integer value makes the whole run produce no file.
	        	neighborhoodSize = String.valueOf(Integer.parseInt(options.get("cluster").trim()));
	        } catch (NumberFormatException e) {
	        	e.printStackTrace();
	        	return null;
	        }
	        
	        br = new BufferedReader(new FileReader(inputFile));
			String line = null;
			while ((line = br.readLine()) != null) {
				// update file paths
				String newLine = line.replace(FJ_DATA_FILE_PATH, dataFilePath).replace(FJ_CSV_OUPUT_FILE, outputFilePath);
				newLine = newLine.replace(FJ_NUM_CLUSTERS, neighborhoodSize);
				
				// The FJ_LIST marker line is not written. The following template line is emitted
				// once per parameter, joined by commas with no newline. For parameters A and B and
				// a template line FJ_PARAM_NAME, the output is A,B. With no parameters, nothing is
				// emitted.
				if(newLine.contains(FJ_LIST)){
					String listTemplate = br.readLine();
					int listSize = includedParams.size();
					for(int n=0;n<listSize;n++){
						String paramName = includedParams.get(n);
						sw.append(listTemplate.replace(FJ_PARAM_NAME, escapeRString(paramName)));
						if(n!=(listSize-1)){
							sw.append(",");
						}
					}
				}else if(newLine.contains("res<-")){
					sw.append(newLine);
				}else{
				sw.append(newLine).append('\n');
				}
			}
	    } 
		catch (FileNotFoundException e) {
	           e.printStackTrace();
	    }
		catch (IOException e) {
	           e.printStackTrace();
	    }
	    finally 
	    {
	           if (br != null) 
	           {
	               try 
	               {
	                   br.close();
	               } 
	               catch (IOException e) 
	               {
	                   e.printStackTrace();
	               }
	           }
	    }
		
		// The results file is returned even when reading the template failed. It exists only if
		// the R run wrote it.
		return resultsFile;
	}

	/*
	 * Escapes a value for use inside an R string literal.
	 */
	private static String escapeRString(String value) {
		// Example: a"b becomes a\"b, so values can sit inside either quote style in R.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
