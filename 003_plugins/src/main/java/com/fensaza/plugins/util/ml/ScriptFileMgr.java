package com.fensaza.plugins.util.ml;

import com.treestar.lib.file.FileUtil;
import com.treestar.lib.prefs.HomeEnv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class ScriptFileMgr
{
	/**
	 * Keyed by file name only, so after the first lookup the same File is returned whatever folder
	 * later callers pass.
	 */
	private Map<String, File> gScriptFiles = new HashMap<String, File>(); // cache, so that each file is only unpacked once
	
	public static final String PYTHON_TRAINING_SCRIPT_FILE_NAME = "doTraining.py";
	public static final String PYTHON_PREDICTION_SCRIPT_FILE_NAME = "doPrediction.py";
	public static final String PYTHON_EXPLANATION_SCRIPT_FILE_NAME = "doExplanation.py";
	public static final String CVW_EXTRACTION_SCRIPT_FILE_NAME = "doTiffExtraction.py";
	public static final String HELP_ML_FILE_NAME = "helpML.html";
	public static final String HELP_IMAGES_BROWSER_FILE_NAME = "helpImagesBrowser.html";
	public static final String HELP_FILTERS_TOOL_FILE_NAME = "helpFiltersTool.html";
	public static final String HELP_EVENT_TO_FILE_MAPPING_FILE_NAME = "helpEventToFileMapping.html";
	
    public static final String HELP_IMAGES_BROWSER_WEB_PAGE = "https://docs.vendor.example/plugins/lens/";
    public static final String HELP_FILTERS_TOOL_WEB_PAGE = "https://docs.vendor.example/plugins/lens/filter-tools/";
    public static final String HELP_EVENT_TO_FILE_MAPPING_WEB_PAGE = "https://docs.vendor.example/plugins/lens/mapping-dialogue/";

	
	
	/**
	 * True if the scripts have been unpacked. False if the scripts need to be unpacked.
	 */
	public boolean scriptsUnpacked = false;
	
	private static final String REPLACE_NEXT = "# REPLACE NEXT";
	
	
	public File getTrainingScriptFile(File folder)
	{
		return this.getScriptFile(folder, PYTHON_TRAINING_SCRIPT_FILE_NAME);
	}
	
	
	public File getPredictionScriptFile(File folder)
	{
		return this.getScriptFile(folder, PYTHON_PREDICTION_SCRIPT_FILE_NAME);
	}

	
	public File getExplanationScriptFile(File folder)
	{
		return this.getScriptFile(folder, PYTHON_EXPLANATION_SCRIPT_FILE_NAME);
	}

	
	public File getTiffExtractionScriptFile(File folder)
	{
		return this.getScriptFile(folder, CVW_EXTRACTION_SCRIPT_FILE_NAME);
	}

	
	public File getHelpMLFile(File folder)
	{
		return this.getScriptFile(folder, HELP_ML_FILE_NAME);
	}

	
	public File getHelpImagesBrowserFile(File folder)
	{
		return this.getScriptFile(folder, HELP_IMAGES_BROWSER_FILE_NAME);
	}


	public File getHelpFiltersToolFile(File folder)
	{
		return this.getScriptFile(folder, HELP_FILTERS_TOOL_FILE_NAME);
	}


	public File getHelpEventMappingFile(File folder)
	{
		return this.getScriptFile(folder, HELP_EVENT_TO_FILE_MAPPING_FILE_NAME);
	}


	/**
	 * Unpack the scripts to a folder.
	 * @param folder
	 */
	public void unpackBuiltInPythonScripts(File folder)
	{
		// The flag is per instance and does not record the folder, so a second call with a
		// different folder does nothing.
		if (scriptsUnpacked)
			return; // already done.
		
		this.getTrainingScriptFile(folder);
		this.getPredictionScriptFile(folder);
		
		// The numbered CNN scripts are unpacked in order until the first index that exists neither
		// on disk nor as a resource; a gap in the numbering hides every later script.
		int index = 1;
		while (this.getScriptFile(folder, "CNN." + index + ".py") != null)
			index++;
		
		scriptsUnpacked = true;
	}
	
	
	/**
	 * Copy the python file to a local folder
	 * @param destFolder
	 * @param scriptFileName
	 * @return the new file
	 */
	public File getScriptFile(File destFolder, String scriptFileName)
	{
		// A file already present in destFolder is used as it is and never overwritten from the
		// bundled resource, so edits made on disk persist. Returns null when the file is neither
		// on disk nor in the "scripts/" resources.
		File result = gScriptFiles.get(scriptFileName);
		
		if (result == null)
		{
			result = new File(destFolder, scriptFileName);
			if (result.exists())
			{
				gScriptFiles.put(scriptFileName, result);
			}
			else
			{	
				result = null;
				InputStream in = this.getClass().getClassLoader().getResourceAsStream("scripts/" + scriptFileName);
				if (in != null)
				{
					try
					{
						result = new File(destFolder, scriptFileName);
						FileUtil.copyStreamToFile(in, result);
						gScriptFiles.put(scriptFileName, result);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Creates a python script from another python script that is a template for a python script. This is only used for a python script that performs
	 * training, predicting, or explaining a TensorFlow model. scriptTemplateFile is a python script whose top contains lines specifiying the
	 * variables defining the attributes for training, predicting, or explaining a model run. The created python script will set these variables 
	 * with values from the config inputs and the rest of the code from scriptTemplateFile.
	 * @param config holds values for training, predicting, or explaining a tensor flow model.
	 * @param scriptTemplateFile python script template file from which the top contains values defining the attributes of training/predicting/explaining a model
	 * @param scriptName name to give the created python script
	 * @return a new python script that defines values for training/predicting/explaining a model and that can be run on that model.
	 */

	private static final String TRAINING_DIR = "TRAINING_DIR";
	private static final String RUN_DIR = "RUN_DIR";
	private static final String IMAGE_DIR = "IMAGE_DIR";
	private static final String IMAGE_EXTENSION = "IMAGE_EXTENSION";
	private static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";
	private static final String IMAGE_WIDTH =  "IMAGE_WIDTH";
	private static final String SAVED_MODEL = "SAVED_MODEL";
	private static final String TEST_EVENTS_FILE = "TEST_EVENTS_FILE";
	private static final String MODEL_RUN_INFO = "MODEL_RUN_INFO";  // where stats for the training/prediction/explanation run will be written
	private static final String PROBABILITIES_OUT_FILE = "PROBABILITIES_OUT_FILE";
	private static final String NUM_EPOCHS = "NUM_EPOCHS";
	private static final String MODEL_CREATION = "MODEL_CREATION";
	private static final String IMAGE_PREFIX = "IMAGE_PREFIX";
	private static final String IMAGE_SUFFIX = "IMAGE_SUFFIX";
	private static final String EVENT_FIELD_LENGTH = "EVENT_FIELD_LENGTH";
	private static final String CLASS_NAMES = "CLASS_NAMES";
	private static final String MODEL_NAME = "MODEL_NAME";
	private static final String CONCAT_OFFSETS = "CONCAT_OFFSETS";
	private static final String IMAGE_PREFIXES = "IMAGE_PREFIXES";
	private static final String IMAGE_SUFFIXES = "IMAGE_SUFFIXES";
	private static final String EXPLAIN_EVENT_NUM = "EXPLAIN_EVENT_NUM";
	private static final String IS_SORT = "IS_SORT";
	private static final String DO_DENSE_FEATURES = "DO_DENSE_FEATURES";
	private static final String DENSE_FEATURES_OUT_FILE = "DENSE_FEATURES_OUT_FILE";


	/**
	 * Returns null only when there is no template. Read or write failures are printed and the
	 * possibly partial scriptFile is still returned.
	 */
	public File createTensorFlowScript(ModelRunConfig config, File scriptTemplateFile, String scriptName)
	{
		if (scriptTemplateFile == null)
		{
			return null;
		}
		File scriptFile = new File( config.scriptFolder, scriptName );
		File savedModel = new File(config.modelFolder, SavedModelName);
		
		
		String runFolder = config.runFolder == null ? "" : config.runFolder.getAbsolutePath();
		if (!runFolder.endsWith(File.separator))
			runFolder += File.separator;
		// Path values are inserted with String.replaceAll, so a '$' or '\' in them must be quoted
		// for the regex replacement syntax first.
		runFolder = Matcher.quoteReplacement(runFolder);

		// On Windows the quoted path is doubled again so the emitted Python string literal still
		// holds single backslashes. For example, C:\a becomes C:\\a after quoting and C:\\\\a
		// after doubling; replaceAll then writes C:\\a, which Python reads as C:\a.
		runFolder = checkWindowsFilePath(runFolder);

		String trainingPath = config.trainingImagesFolder == null ? "" : config.trainingImagesFolder.getAbsolutePath();
		if (!trainingPath.endsWith(File.separator))
			trainingPath += File.separator;
		trainingPath = Matcher.quoteReplacement(trainingPath);

		trainingPath = checkWindowsFilePath(trainingPath);

		String modelPath = savedModel == null ? "" : Matcher.quoteReplacement(savedModel.getAbsolutePath());

		modelPath = checkWindowsFilePath(modelPath);

		
		// The separator is appended only when the folder is set; an unset folder becomes an empty
		// string, not a lone separator.
		String imagePath = config.imagesFolder == null ? "" : Matcher.quoteReplacement(config.imagesFolder.getAbsolutePath() + File.separator);

		imagePath = checkWindowsFilePath(imagePath);

		
		String testPath = config.inputTestFile == null ? "" : Matcher.quoteReplacement(config.inputTestFile.getAbsolutePath());

		testPath = checkWindowsFilePath(testPath);

		
		String outPath = config.outputPredictionFile == null ? "" : Matcher.quoteReplacement(config.outputPredictionFile.getAbsolutePath());
		
		outPath = checkWindowsFilePath(outPath);

		String denseOutFile = config.denseFeaturesOutFile == null ? "" : Matcher.quoteReplacement(config.denseFeaturesOutFile.getAbsolutePath());
		
		denseOutFile = checkWindowsFilePath(denseOutFile);

		String modelName = config.runFolder.getName();
		
		String concatOffsets = config.getConcatenationOffsets();
		String imageFilePrefixes = config.getImageFilePrefixes();
		String imageFileSuffixes = config.getImageFileSuffixes();
		String explainEventNum = "" + config.getExplainEventNumber();
		String isSort = config.isSort ? "True" : "False";

		String doDenseFeatures = config.doDenseFeatures ? "True" : "False";
		
		File modelRunInfoFile = new File(config.runFolder, "runInfo.xml");
		String modelRunInfoPath = Matcher.quoteReplacement( modelRunInfoFile.getAbsolutePath() );
		modelRunInfoPath = checkWindowsFilePath(modelRunInfoPath);
		
		
		String numEpochs = Integer.toString(config.numEpochs);
		
		String modelCreation = getModelCreationStatements(config);
		
		// The single prefix always starts with a separator, so the script can join it directly to
		// a folder path.
		String prefix = File.separator + config.imageFilePrefix;
		
		String imageHeight = Integer.toString(config.imageHeight);
		String imageWidth = Integer.toString(config.imageWidth);
		String eventFieldLength = Integer.toString(config.eventFieldLength);
		
		BufferedReader scriptFileReader = null;
		BufferedWriter scriptFileWriter = null;
		try {
			scriptFileReader = new BufferedReader(new FileReader(scriptTemplateFile));
			scriptFileWriter = new BufferedWriter(new FileWriter(scriptFile));
			
			// Placeholders are only replaced in the single line that follows a "# REPLACE NEXT" line.
			// The "# REPLACE NEXT" line itself is not written out; all other lines are copied unchanged.

			boolean replaceNext = false;
			String line;
			while ((line = scriptFileReader.readLine()) != null )
			{
		        if ( line.startsWith( REPLACE_NEXT ) )
		        {
		        	replaceNext = true;
		        	continue;
		        }
		        
				if (replaceNext)
				{
					// Substitutions run in sequence on the same line, so text inserted by an
					// earlier substitution is scanned by the later ones.
					line = line.replaceAll( TRAINING_DIR,  trainingPath );
					
					line = line.replaceAll( RUN_DIR,  runFolder );
					
					line = line.replaceAll(IMAGE_EXTENSION, config.imageFileExtension);
					
					line = line.replaceAll(IMAGE_HEIGHT, imageHeight);
					line = line.replaceAll(IMAGE_WIDTH, imageWidth);

					line = line.replaceAll(SAVED_MODEL, modelPath);
					
					line = line.replaceAll(IMAGE_DIR, imagePath);
					
					line = line.replaceAll(TEST_EVENTS_FILE, testPath);
					
					line = line.replaceAll(PROBABILITIES_OUT_FILE, outPath);

					line = line.replaceAll(DENSE_FEATURES_OUT_FILE, denseOutFile);

					line = line.replaceAll(DO_DENSE_FEATURES, doDenseFeatures);
					
					line = line.replaceAll(MODEL_RUN_INFO, modelRunInfoPath );
					
					line = line.replaceAll(NUM_EPOCHS, numEpochs);
					
					line = line.replaceAll(MODEL_CREATION, modelCreation);
					
					line = line.replaceAll(EVENT_FIELD_LENGTH, eventFieldLength);
					
					line = line.replaceAll(CLASS_NAMES, config.classNames);
					
					line = line.replaceAll(MODEL_NAME, modelName );
					
					line = line.replaceAll(CONCAT_OFFSETS, concatOffsets);
					                   
					// IMAGE_PREFIXES and IMAGE_SUFFIXES must be replaced before IMAGE_PREFIX and
					// IMAGE_SUFFIX. The shorter names are substrings of the longer ones and would
					// otherwise leave a stray "ES" after the inserted value.
					line = line.replaceAll(IMAGE_PREFIXES, imageFilePrefixes);

					line = line.replaceAll(IMAGE_SUFFIXES, imageFileSuffixes);

					// This must run after IMAGE_PREFIXES has been replaced; see above.
					line = line.replaceAll(IMAGE_PREFIX, checkWindowsFilePath(Matcher.quoteReplacement(prefix)));
					line = line.replaceAll(IMAGE_SUFFIX, config.imageFileSuffix);
					
					line = line.replaceAll(EXPLAIN_EVENT_NUM, explainEventNum);
					
					line = line.replaceAll(IS_SORT, isSort);
					
				}
				
				replaceNext = false;

				// Lines are written with '\n' whatever the platform, so the generated script
				// always has Unix line endings.
				scriptFileWriter.append( line ).append( '\n' );
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if (scriptFileReader != null)
			{
				try {
					scriptFileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (scriptFileWriter != null)
			{
				try {
					scriptFileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return scriptFile;
	}


	/**
	 * Replace single backslash with double backslash to support reading paths that contain a single backslash.
	 * The escape character '\' which is inserted for the replacement quotes special characters so that they are used in String rather
	 * than for escaping as metacharacters for regex syntax. A '\' will be converted to "\\" and a '$' will be converted to "\$".
	 * @param filePath
	 */
	private String checkWindowsFilePath(String filePath)
	{
		if (!HomeEnv.isWindows())
			return filePath;
		// Regex "\\\\" matches one backslash; replacement "\\\\\\\\" emits two.
		filePath = filePath.replaceAll("\\\\", "\\\\\\\\");
		return filePath;
	}

	
	/**
	 * Returns the whole neural network creation file with each line ending in '\n', or an empty
	 * string when the file is unset, missing or unreadable. A read error part-way through keeps
	 * the lines read so far.
	 */
	private String getModelCreationStatements(ModelRunConfig config)
	{
		String result = "";
		
		if (config.neuralNetworkCreationFile != null && config.neuralNetworkCreationFile.exists())
		{
			try {
				FileReader fReader = new FileReader(config.neuralNetworkCreationFile);
				BufferedReader reader = new BufferedReader(fReader);
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					result += line + '\n';
				}
				reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return result;
	}

	
	// A file name relative to the model folder, used as the path for storing the tensor flow model (in .keras format) for training, saving, or loading a model.
	public static final String SavedModelName = "SavedModel.keras";


}
