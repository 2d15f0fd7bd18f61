/*
 * Holds the folders, image geometry and naming settings of one model run, and saves and restores
 * them through an SElement. It turns these settings into key=value lines of a properties file that
 * is handed to a Python executable. Subclasses choose which properties file is written through
 * getPropertiesFile and extend writeScriptProperties, while needsImageProperties decides whether
 * the image keys are written. executePythonScriptWithProperties gets that file, runs the
 * configured executable with it and then writes a .done marker. The process and isCancelled fields
 * let checkForCancel kill a running process and delete the run's script folder.
 */
package com.fensaza.plugins.config;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.util.CommandsRunner;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Configuration of a model run. writeScriptProperties() writes it as a properties file
 * in the script folder, which is passed to the python process.
 */

public class ModelRunConfig {
	public File scriptFolder; // Scripts created: specific for this run.
	public File runFolder; // Refers to training or prediction folder
	public File modelFolder; // Contains model training results.
	public File trainingImagesFolder;
	public File imagesFolder; // Destination for training (or prediction) images from CVW file.
	public File scriptTemplateFile = null;

	public File inputTestFile; // CVW file for extraction and possibly prediction.
	public File outputPredictionFile; // Where to write prediction results

	public int imageWidth = 128;
	public int imageHeight = 128;

	// These are used by model to extract images from particular spots in CVW file.
	public String imageFilePrefix = "";
	public String imageFileSuffix = "";
	public String imageFileExtension = "png";
	public String classNames = "";

	/**
	 * Number of digits used to pad event numbers in image file names, sent as EVENT_FIELD_LENGTH.
	 */
	public int eventFieldLength = 8;

	public boolean outputMultiChannelData = false;
	public boolean outputMultiChannelDataInterleaved = false;
	public boolean outputRawMultiChannelData = false;
	public boolean randomPaddingPixels = false;
	public Color paddingColor = Color.black;
	
	public long timestamp = 0;
	public boolean isCancelled = false;

	/**
	 * Running Python process, if any; checkForCancel destroys it and clears the field.
	 */
	public Process process = null;
	
	public String getRunName() {
		// Returns only the folder name, or an empty string before runFolder is set.
		return runFolder == null ? "" : runFolder.getName();
	}

	public String toString() {
		return getElement().toString();
	}

	public ModelRunConfig(SElement elem) {
		// A null element keeps every field initializer below.
		setElement(elem);
	}

	public SElement getElement() {
		SElement result = new SElement("ModelRunConfig");
		result.setInt("imageWidth", imageWidth);
		result.setInt("imageHeight", imageHeight);
		if (outputMultiChannelData) {
			result.setBool("outputMultiChannelData", outputMultiChannelData);  // To respect the default.
		}
		if (outputMultiChannelDataInterleaved) {
			result.setBool("outputMultiChannelDataInterleaved", outputMultiChannelDataInterleaved);  // To respect the default.
		}
		if (outputRawMultiChannelData) {
			result.setBool("outputRawMultiChannelData", outputRawMultiChannelData);  // To respect the default.
		}
		if (randomPaddingPixels) {
			result.setBool("randomPaddingPixels", randomPaddingPixels);  // To respect the default.
		}
		// The timestamp is always written, even when it is zero.
		result.setLong("timestamp", timestamp);
		if (paddingColor != null) {
			result.setString("paddingColor", ColorUtil.colorToString(paddingColor));
		}
		result.setString("imageFilePrefix", imageFilePrefix);
		result.setString("imageFileSuffix", imageFileSuffix);
		result.setString("imageFileExtension", imageFileExtension);
		result.setInt("eventFieldLength", eventFieldLength);
		// Folders are stored as absolute paths and left out when null; the training images folder
		// and the input and output files are never stored.
		if (scriptFolder != null)
			result.setString("scriptFolder", scriptFolder.getAbsolutePath());
		if (runFolder != null)
			result.setString("runFolder", runFolder.getAbsolutePath());
		if (modelFolder != null)
			result.setString("modelFolder", modelFolder.getAbsolutePath());
		if (imagesFolder != null)
			result.setString("imagesFolder", imagesFolder.getAbsolutePath());
		return result;
	}

	private static File toFolder(String path) {
		return path == null || path.isEmpty() ? null : new File(path);
	}

	public void setElement(SElement elem) {
		if (elem == null)
			return;
		// Every folder path is rebuilt from the element; ones getElement left out because they
		// were null are restored as null.
		scriptFolder = toFolder(elem.getString("scriptFolder"));
		runFolder = toFolder(elem.getString("runFolder"));
		modelFolder = toFolder(elem.getString("modelFolder"));
		imagesFolder = toFolder(elem.getString("imagesFolder"));
		imageWidth = elem.getInt("imageWidth");
		imageHeight = elem.getInt("imageHeight");
		imageFilePrefix = elem.getString("imageFilePrefix");
		imageFileSuffix = elem.getString("imageFileSuffix");
		imageFileExtension = elem.getString("imageFileExtension");
		eventFieldLength = elem.getInt("eventFieldLength");
		outputMultiChannelData = elem.getBool("outputMultiChannelData");
		outputMultiChannelDataInterleaved = elem.getBool("outputMultiChannelDataInterleaved");
		outputRawMultiChannelData = elem.getBool("outputRawMultiChannelData");
		randomPaddingPixels = elem.getBool("randomPaddingPixels");
		String color = elem.getString("paddingColor");
		// An empty colour string keeps the current paddingColor, which is black unless already
		// changed.
		if (!color.isEmpty()) {
			paddingColor = ColorUtil.colorFromString(color);
		}
		// A missing timestamp falls back to the value already held.
		timestamp = elem.getLong("timestamp", timestamp);
	}

	/**
	 * The base no-argument prefix, suffix and offset getters return empty strings, so
	 * writeProperty skips their keys unless a subclass overrides them.
	 */
	public String getConcatenationOffsets() {
		return "";
	}

	/**
	 * @return string of comma separated concatenation offsets used by the event to file mapping
	 */
	public String getConcatenationOffsets(EventToFileMapping etf) {
		String result = "";
		// Walks the linked mappings in order and lists each positive offset minus one, so offsets
		// 0, 5 and 12 give "4,11".
		while (etf != null) {
			if (etf.concatenatedEventOffset > 0) {
				result += etf.concatenatedEventOffset - 1 + ",";
			}
			etf = etf.linkedMapping;
		}
		// Drops the trailing comma; an empty or null chain gives an empty string.
		return result.isEmpty() ? result : result.substring(0, result.length() - 1);
	}

	public String getImageFilePrefixes() {
		return "";
	}

	public String getImageFilePrefixes(EventToFileMapping etf) {
		String result = "";
		while (etf != null) {
			// Every mapping contributes its prefix, so prefixes a and b give "a,b".
			result += etf.prefix + ",";
			etf = etf.linkedMapping;
		}
		return result.isEmpty() ? result : result.substring(0, result.length() - 1);
	}

	public String getImageFileSuffixes() {
		return "";
	}

	public int getExplainEventNumber() {
		// The base value is -1; the subclasses shown return eventNum or numEvents instead.
		return -1;
	}
	
	/**
	 * @return string of comma separated suffixes used by the event to file mapping
	 */
	public String getImageFileSuffixes(EventToFileMapping etf) {
		String result = "";
		while (etf != null) {
			// Suffixes are single-quoted, so _b and _c give '_b','_c'.
			result += "'" + etf.suffix + "',";
			etf = etf.linkedMapping;
		}
		return result.isEmpty() ? result : result.substring(0, result.length() - 1);
	}

	public void cancel() {
		isCancelled = true;
	}

	/**
	 * Calls are serialized by the lock. The method acts only when cancel() was called and a
	 * process is held, and it returns the flag either way.
	 */
	public synchronized boolean checkForCancel() {
		boolean debug = true;
		if (isCancelled && process != null) {
			try {
				if (debug) System.out.println("Destroy process for " + getRunName());
				process.destroyForcibly();
				// Clearing process makes later checks skip both the kill and the folder removal.
				process = null;
			} catch (Exception e) {
				System.out.println("FAILED TO CANCEL " + getRunName());
			}
			// Now clean up the folder (for this to be useful the caller needs to store the folder to delete before checking for cancel).
			if (scriptFolder != null && scriptFolder.exists()) {
				if (FileUtil.deleteDir(scriptFolder)) {
					if (debug) System.out.println("Deleted folder " + scriptFolder.getAbsolutePath());
					// scriptFolder is cleared only after a successful delete.
					scriptFolder = null;
				}
			}
		}
		return isCancelled;
	}
	
	public boolean isDragonfly() {
		return false;
	}
	
	protected String checkWindowsFilePath(String s) {
		// Other systems get the string back unchanged. On Windows the regex matches one backslash
		// and the replacement emits two, so C:\a becomes C:\\a.
		if (!HomeEnv.isWindows()) return s;
		// In Windows, escape is '\', so paths have to double the backslashes when they are escaped.
		s = s.replaceAll("\\\\", "\\\\\\\\");
		return s;
	}
	
	protected void writeProperty(String key, String val, BufferedWriter scriptFileWriter) throws IOException {
		// Null or empty values write nothing, so optional settings simply drop out of the file.
		if (val == null || val.isEmpty()) {
			return;
		}
		scriptFileWriter.append(key)
			.append("=")
			.append(val)
			.append("\n");
	}

	protected void writeImageScriptProperties(BufferedWriter scriptFileWriter) throws IOException {
		String iHeight = Integer.toString(imageHeight);
		String iWidth = Integer.toString(imageWidth);
		// Always starts with the separator, so IMAGE_PREFIX is written even when imageFilePrefix
		// is empty.
		String prefix = File.separator + imageFilePrefix;
		String imageFilePrefixes = getImageFilePrefixes();
		String imageFileSuffixes = getImageFileSuffixes();
		String eventFieldLengthVal = Integer.toString(eventFieldLength);
		String concatOffsets = getConcatenationOffsets();
		writeProperty("IMAGE_EXTENSION", imageFileExtension, scriptFileWriter);
		writeProperty("IMAGE_HEIGHT", iHeight, scriptFileWriter);
		writeProperty("IMAGE_WIDTH", iWidth, scriptFileWriter);
		writeProperty("IMAGE_PREFIXES", imageFilePrefixes, scriptFileWriter);
		writeProperty("IMAGE_SUFFIXES", imageFileSuffixes, scriptFileWriter);
		writeProperty("IMAGE_PREFIX", prefix, scriptFileWriter);
		writeProperty("IMAGE_SUFFIX", imageFileSuffix, scriptFileWriter);
		writeProperty("EVENT_FIELD_LENGTH", eventFieldLengthVal, scriptFileWriter);
		writeProperty("CONCAT_OFFSETS", concatOffsets, scriptFileWriter);
	}

	/**
	 * Write common properties used by both training and prediction. Each has slightly different requirements, which can be overridden.
	 * @param scriptFileWriter
	 * @throws IOException
	 */
	public void writeScriptProperties(BufferedWriter scriptFileWriter, String task) throws IOException {
		// Keys come out in this order: TASK, PROBABILITIES_OUT_FILE, SAVED_MODEL, then the image
		// keys; subclasses append their keys after calling this.
		writeProperty("TASK", task, scriptFileWriter);
		// quoteReplacement already doubles backslashes and checkWindowsFilePath doubles them
		// again, so on Windows C:\out.csv is written as C:\\\\out.csv.
		String outPath = outputPredictionFile == null ? "" : 
			Matcher.quoteReplacement(outputPredictionFile.getAbsolutePath());
		// Windows specific fix
		outPath = checkWindowsFilePath(outPath);
		
		writeProperty("PROBABILITIES_OUT_FILE", outPath, scriptFileWriter);
		// The model is expected as SavedModel.keras inside modelFolder; a null modelFolder
		// resolves the name against the working directory.
		File savedModel = new File(modelFolder, "SavedModel.keras");
		String modelPath = savedModel == null ? "" : 
			Matcher.quoteReplacement(savedModel.getAbsolutePath());
		// Windows specific fix
		modelPath = checkWindowsFilePath(modelPath);
		writeProperty("SAVED_MODEL", modelPath, scriptFileWriter);
		if (needsImageProperties()) {
			writeImageScriptProperties(scriptFileWriter);
		}
	}

	protected boolean needsImageProperties() {
		return true;
	}

	/**
	 * Create a properties file in the script folder with basic python script info.
	 * @param task
	 * @return
	 */
	public File createPropertiesFile(String task) {
		// Task explain writes explain.properties into scriptFolder, and an existing file of that
		// name is overwritten.
		String scriptName = task + ".properties";
		File out = new File(scriptFolder, scriptName);
		BufferedWriter scriptFileWriter = null;
		try {
			scriptFileWriter = new BufferedWriter(new FileWriter(out));
			writeScriptProperties(scriptFileWriter, task);
		} catch (FileNotFoundException e) {
			// Write errors are only printed; the File is still returned and may be partial or
			// absent.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scriptFileWriter != null) {
				try {
					scriptFileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out;
	}
	
	public String getConfigName() {
		return PluginPrefs.cellviewML;
	}

	public CommandsRunner executePythonScriptWithProperties(ML_Mgr mgr) {
		try {
			// An empty command from the preferences means no executable is configured.
			String executable = PluginPrefs.getPythonCommand(PluginPrefs.pyinstaller, getConfigName());
			boolean invokingPyinstallerExec = !executable.isEmpty();
			// Fetched before the check, so a subclass that writes its file here does so even when
			// nothing is run.
			File propsFile = getPropertiesFile();
			if (!invokingPyinstallerExec) {
				return null; 
			}
			List<String> args = new ArrayList<>();

			// Windows quotes with double quotes and other systems with single quotes.
			String delim = RFlowCalculator.isWindows() ? "\"" : "'";

			// The command line is the quoted executable, then --propertiesFile, then the quoted
			// path, e.g. 'run' --propertiesFile '/s/explain.properties'.
			args.add(delim + executable + delim);
			args.add("--propertiesFile");
			args.add(delim + propsFile.getAbsolutePath() + delim);

			CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
			runner.executeShellCommand(args, true, this);
			return runner;
		} finally {
			// Runs on every exit, including the null return and exceptions, so the .done marker
			// appears whenever outputPredictionFile is set.
			writeDoneFile();
		}
	}

	/**
	 * Get a properties file name for the python script arguments.
	 * @return
	 */
	protected File getPropertiesFile() {
		return null;
	}

	protected File getScriptFile(ML_Mgr mgr) {
		// Looks in the Python neural network scripts folder, choosing by isDragonfly, which
		// returns false in this class.
		return mgr.scriptFileMgr.getMLScriptFile(ML_Mgr.getPythonNeuralNetworkScriptsFolder(true), isDragonfly());
	}

	public void writeDoneFile() {
		try {
			if (this.outputPredictionFile != null) {
				// The marker sits beside the output, so /r/pred.csv gives /r/pred.csv.done
				// containing Done.
				File doneFile = new File(outputPredictionFile.getParentFile(),
						outputPredictionFile.getName() + ".done");
				Writer output = new BufferedWriter(new FileWriter(doneFile));
				output.write("Done");
				output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getVersion(String name) {
		// Runs the executable for the given config name with no arguments and treats its output as
		// the version.
		String executable = PluginPrefs.getPythonCommand(PluginPrefs.pyinstaller, name);
		if (executable.isEmpty()) {
			return "Unknown";
		}
		List<String> args = new ArrayList<>();
		String delim = RFlowCalculator.isWindows() ? "\"" : "'";

		args.add(delim + executable + delim);

		CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
		runner.executeShellCommand(args, true, this);
		String result = runner.fScriptOutput;  
		final String prefix = "Version:";
		// Strips a leading Version: label and trims, so "Version: abc\n" gives "abc"; any other
		// output is only trimmed.
		if (result.startsWith(prefix)) {
			result = result.substring(prefix.length());
		}
		result = result.trim();
		return result;
	}
}
