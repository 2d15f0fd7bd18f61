package com.treestar.lib.core;

import java.io.File;

/**
 * Stand-in of the host's plug-in results: a CSV file to join to the sample as new parameters,
 * Gating-ML to make into populations, a workspace string and an error message.
 */
public class ExternalAlgorithmResults {

	private File fCSVFile;
	private String fGatingML;
	private String fWorkspaceString;
	private String fErrorMessage;

	/**
	 * Sets the result CSV file.
	 */
	public void setCSVFile(File file) {
		fCSVFile = file;
	}

	/**
	 * Returns the result CSV file, or null.
	 */
	public File getCSVFile() {
		return fCSVFile;
	}

	/**
	 * Sets the Gating-ML text.
	 */
	public void setGatingML(String gatingML) {
		fGatingML = gatingML;
	}

	/**
	 * Returns the Gating-ML text, or null.
	 */
	public String getGatingML() {
		return fGatingML;
	}

	/**
	 * Sets the workspace string.
	 */
	public void setWorkspaceString(String s) {
		fWorkspaceString = s;
	}

	/**
	 * Returns the workspace string, or null.
	 */
	public String getWorkspaceString() {
		return fWorkspaceString;
	}

	/**
	 * Sets the error message.
	 */
	public void setErrorMessage(String message) {
		fErrorMessage = message;
	}

	/**
	 * Returns the error message, or null.
	 */
	public String getErrorMessage() {
		return fErrorMessage;
	}
}
