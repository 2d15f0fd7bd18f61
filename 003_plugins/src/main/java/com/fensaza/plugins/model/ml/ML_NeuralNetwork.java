package com.fensaza.plugins.model.ml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/** Class to represent a machine learning R Code which includes the R code as well as extracted
* comment based lines
 */
public class ML_NeuralNetwork
{
	public String name;
	public String filePath;
	public  Map<String, String> info = new HashMap<>();
	/**
	 * Only these keys are recognised in "# KEY value" header lines; the trailing space in the
	 * match means a key must be followed by a space.
	 */
	public static String[] infoKeys = new String[] {"NAME", "LAYERS", "LOSS_FUNCTION", "LAST_ACTIVATION","LINK"};
	public ML_NeuralNetwork(String path, String displayName) {
		this.filePath = path;
		this.name= displayName;
		File file = new File(filePath);
		if(file.exists())
		{
			readInfo(file);
		}
	}

	/**
	 * Returns the name of this instance in UI situations. (Intended for display purposes.)
	 */
	@Override
	public String toString() {
		return name;
	}
	
	
	
	/**
	 * returns a property defined by the comments in the R Code  (Ex: getInfo("NAME") returns the rest of a line "# NAME ...")
	 * @param key  the property key
	 * @return empty string if does not exist
	 */
	public String  getInfo(String key) {
		String val = info.get(key);
		if(val == null) {
			val = "";
		}
		return val;
	}
	
	
	/**
	 * Parses R Code from the file to extract comments in certain format which indicate properties
	 * of interest.  The file is separated into property lines, and lines that are part of the code
	 * @param file  the R Code file
	 */
	private void readInfo(File file) {
		StringWriter writer = new StringWriter();
		
		// File name and path are recorded first so they exist even if reading fails.
		info.put("FILE_NAME", file.getName());
		info.put("FILE_PATH", file.getAbsolutePath());
		try {
		BufferedReader br = new BufferedReader(new FileReader( file ));
	    String line = br.readLine();

	    while (line != null) {
	    	boolean found = false;
	    	for( String key :infoKeys)
	    	{
	    		String matchKey = "# "+key+" ";
	    		if(line.startsWith(matchKey)) {
	    			// Equals the key itself, e.g. "# LAYERS 3" stores "3" under LAYERS.
	    			String infoKey = line.substring(2, 2+key.length());
	    			info.put(infoKey, line.substring( matchKey.length()));
	    			found = true;
	    			break;
	    		}
	    	}
	    	if(!found) {
	    		// Lines that are not property lines form the code, each re-terminated with a
	    		// newline.
	    		writer.append(line).append('\n');
	    	}
	        line = br.readLine();
	    }
	    // CODE is set only after the whole file is read, so a read failure leaves it absent and
	    // getInfo returns "".
	    info.put("CODE", writer.toString());
	    
	    br.close();
	    
		} catch (Exception e) {
			// unreadable file: keep whatever info was gathered
		}

	}	
}
