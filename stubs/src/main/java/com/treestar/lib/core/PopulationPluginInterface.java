package com.treestar.lib.core;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's population plug-in contract: the host saves and restores the plug-in's
 * state as XML, prompts for options, exports the population's events and invokes the algorithm.
 */
public interface PopulationPluginInterface {

	/**
	 * Returns the plug-in instance's name.
	 */
	String getName();

	/**
	 * Returns the plug-in's version.
	 */
	String getVersion();

	/**
	 * Returns the plug-in's icon, or null.
	 */
	Icon getIcon();

	/**
	 * Returns a larger icon, or null.
	 */
	default Icon getHiResIcon() {
		return null;
	}

	/**
	 * Returns the plug-in's state as XML.
	 */
	SElement getElement();

	/**
	 * Restores the plug-in's state from XML.
	 */
	void setElement(SElement element);

	/**
	 * Returns the names of the parameters to export.
	 */
	List<String> getParameters();

	/**
	 * Returns how the host exports the population's events.
	 */
	ExportFileTypes useExportFileType();

	/**
	 * Asks the user for options; false cancels the run.
	 */
	boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

	/**
	 * Runs the algorithm on the exported events.
	 */
	ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
