/*
 * Holds the settings for extracting event images from a CVW file. The properties file it writes
 * carries the input file, the event count, the sort flag and the output image folder, and it skips
 * the image size keys. Each call to getPropertiesFile writes a new file named after the event
 * count.
 */
package com.fensaza.plugins.config;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.dialogs.CVWExtractionListener;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.lib.util.FJProgress;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

public class ExtractionConfig extends ModelRunConfig {
	public int numEvents;
	public boolean isSort = false;
	public long endTimestamp;
	
	public CVWExtractionListener listener;
	public FJProgress progress;
	public Component parent;
	
	public ExtractionConfig(CVWExtractionListener l, Component c) {
		// Passing null keeps every inherited field default, because setElement returns at once on
		// null.
		super(null);
		listener = l;
		parent = c;
	}
	
	@Override
	public int getExplainEventNumber() {
		return numEvents;
	}

	@Override
	protected boolean needsImageProperties() {
		return false;
	}

	public void writeScriptProperties(BufferedWriter scriptFileWriter, String task) throws IOException {
		super.writeScriptProperties(scriptFileWriter, task);

		String testPath = inputTestFile == null ? "" : Matcher.quoteReplacement(inputTestFile.getAbsolutePath());
		// Windows specific fix
		testPath = checkWindowsFilePath(testPath);
		writeProperty("CVW_FILE", testPath, scriptFileWriter);

		String numString = Integer.toString(numEvents);
		writeProperty("NUM_EVENTS", numString, scriptFileWriter);
		
		// Written as the Python-style words True or False.
		String isSortVal = isSort ? "True" : "False";
		writeProperty("IS_SORT", isSortVal, scriptFileWriter);

		// The trailing separator is added before quoting, so a folder /data/img is written as
		// /data/img/.
		String imagePath = imagesFolder == null ? "" : Matcher.quoteReplacement(
				imagesFolder.getAbsolutePath() + File.separator);
		// Windows specific fix
		imagePath = checkWindowsFilePath(imagePath);
		writeProperty("IMAGE_DIR", imagePath, scriptFileWriter);
	}

	protected File getPropertiesFile() {
		// A numEvents of 500 gives extract500.properties in the script folder.
		return createPropertiesFile("extract" + numEvents);
	}

	protected File getScriptFile(ML_Mgr mgr) {
		// The script is looked up two levels above the run folder, so runFolder must have a
		// grandparent.
		return mgr.scriptFileMgr.getTiffExtractionScriptFile(runFolder.getParentFile().getParentFile());
	}
	
	public String getConfigName() {
		return PluginPrefs.cvwExtract;
	}
	
}
