package com.fensaza.plugins;

import com.fensaza.plugins.bdrc.BDRCEventToFileMapping;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.FileToIDMap;
import com.fensaza.plugins.model.FileWithEvent;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.ImageFiltersMapping;
import com.fensaza.plugins.model.SampleImageSets;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.CommandsRunner;
import com.fensaza.plugins.util.ImageBrowserOperation;
import com.fensaza.plugins.util.ImageFileCopyInfo;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.ExplanationModelRunConfig;
import com.fensaza.plugins.util.ml.ExtractionConfig;
import com.fensaza.plugins.util.ml.MLPluginState;
import com.fensaza.plugins.util.ml.ModelRunConfig;
import com.fensaza.plugins.util.ml.PredictionModelRunConfig;
import com.fensaza.plugins.util.ml.ScriptFileMgr;
import com.fensaza.plugins.util.ml.TrainingModelRunConfig;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.fensaza.prefs.FJPrefs;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-workspace manager for image filters, event-to-file mappings and
 * machine learning training, prediction and extraction runs.
 */

public class ML_Mgr {
	static private Map<Workspace, ML_Mgr> managers = new HashMap<Workspace, ML_Mgr>();
	
	public static final String gName = "ML_Mgr";
	
	private Map<String, EventToFileMapping> sampleToEventFileMap = new HashMap<String, EventToFileMapping>();
	private Map<String, FileToIDMap> fileToIdMap = new HashMap<String, FileToIDMap>();
	private Map<String, SampleImageSets> sampleToImageSetsMap = new HashMap<String, SampleImageSets>();
	public ScriptFileMgr scriptFileMgr = new ScriptFileMgr();
	// Rebuilt by updateTrainingRuns on any thread while the training monitor reads it
	public List<ML_TrainingRun> trainingRuns = new CopyOnWriteArrayList<ML_TrainingRun> ();
	public List<String> otherTrainingRuns = new ArrayList<String> ();
	public List<ML_NeuralNetwork> mlNeuralNetworks = new ArrayList<ML_NeuralNetwork> ();
	public File pluginFolder;
	public Workspace workspace;
	private Map<String, ImageFiltersMapping> imageFiltersMap = new HashMap<String, ImageFiltersMapping> ();
	private ML_Monitor mlMonitor;
	public double filterToolScale = 1.0;
	public static int numExampleImageFiles = 4; // how many example png image files to copy from generated image files
	public static boolean saveMgrWithPlugin=true;
	public static boolean keepUploadDownloadStats = true;
	public static boolean showCommandLineButtons=false;

	private ML_Mgr(Workspace ws) {
		workspace = ws;
		mlMonitor = new ML_Monitor(this);
	}
	
	public static boolean initialized=false;
	/** Runs only once; later calls return immediately. */
	public static void initialize() {
		// This check-then-set is not synchronized, but its only caller, getInstance, is.
		if (initialized) return;
		initialized = true;
		initializeMethods();
		// Set the debug mode from plugin prefs
		BD_CellView_Lens.debug = FJPrefs.getPrefs().getChildBool("CellViewLens","debug");
	}
	/**
	 * This is one manager per Workspace, keyed by identity in a static map. Access is synchronized
	 * only in this method; clearManager and getAllTrainingRuns read or change the map without a
	 * lock.
	 */
	public static synchronized ML_Mgr getInstance(Workspace ws) {
		ML_Mgr mlMgr = managers.get(ws);
		if (mlMgr == null) {
			initialize();
			mlMgr = new ML_Mgr(ws);
			managers.put(ws, mlMgr);
		}
		// Folder setup is retried while pluginFolder is still null. Because pluginFolder is
		// assigned before the later setup steps, one failure after that point means setup is never
		// retried.
		if (mlMgr.pluginFolder == null) {
			mlMgr.initialize(ws);
		}
		return mlMgr;
	}
	
	/**
	 * The manager's XML file is deleted only when a manager exists for the workspace; the map
	 * entry is removed in every case.
	 */
	public static void clearManager(Workspace ws) {
		// Only remove the manager file if the manager exists
		ML_Mgr mgr = managers.get(ws);
		if (mgr!=null) {
			File mgrFile = mgr.getMgrFile();
			if (mgrFile.exists()) {
				mgrFile.delete();
			}
		}
		// Then remove the entry from map
		managers.remove(ws);
	}
	
	/**
	 * Runs from all workspaces are de-duplicated by name, and the first run seen wins. HashMap
	 * iteration order decides which workspace supplies it.
	 */
	public static List<ML_TrainingRun> getAllTrainingRuns() {
		List<ML_TrainingRun> result = new ArrayList<ML_TrainingRun> ();
		Set<String> models = new HashSet<String> ();
		for (ML_Mgr mlMgr : managers.values()) {
			for (ML_TrainingRun run : mlMgr.trainingRuns) {
				if (run.runConfig.outputRawMultiChannelData) {
					continue; // raw multi-channel data runs are not listed as models
				}
				if (!models.contains(run.getName()))	{
					result.add(run);
				}
				models.add(run.getName()); 
			}
		}
		return result;
	}
	
	public boolean hasImageFilters(BD_CellView_Lens plugin) {
		if (plugin.eventToFileMapping == null)
			return false;
		ImageFiltersMapping result = imageFiltersMap.get(plugin.eventToFileMapping.getImageChannelsKey());
		if (result != null)
			return true;
		return false;
	}

	public ImageFilters getCurrentImageFilters(BD_CellView_Lens plugin) {
		return getCurrentImageFilters(plugin.eventToFileMapping);
	}
	
	/** Return "Auto-Colors Smoothed" filters. If not found, return NULL. */
	public ImageFilters getBasicImageFilters(EventToFileMapping eventToFileMapping) {
		// An empty image-channels key means there is no usable mapping, so null is returned
		// instead of a mapping being created under "".
		if (eventToFileMapping == null || eventToFileMapping.getImageChannelsKey().isEmpty())
			return null;

		String key = eventToFileMapping.getImageChannelsKey();
		ImageFiltersMapping result = imageFiltersMap.get(key);
		if (result==null)
			return null;

		return result.findImageFilters("Auto-Colors Smoothed");
	}

	public ImageFilters getCurrentImageFilters(EventToFileMapping eventToFileMapping) {
		if (eventToFileMapping == null || eventToFileMapping.getImageChannelsKey().isEmpty())
			return null;

		String key = eventToFileMapping.getImageChannelsKey();
		ImageFiltersMapping result = imageFiltersMap.get(key);
		if (result== null) {
			result = new ImageFiltersMapping(key);
			// Auto colors only for multi-channel TIFF images
			boolean doAutoColor= eventToFileMapping.extension.equalsIgnoreCase("tiff") && eventToFileMapping.channelNames.size()>1;
			result.createDefault(eventToFileMapping.channelNames,doAutoColor);
			imageFiltersMap.put(key, result);	
		}
		
		return result.getCurrentImageFilters();
	}

	public void updateImageFilters(ImageFilters filters, EventToFileMapping eventToFileMapping) {
		String key = eventToFileMapping.getImageChannelsKey();
		// Filters for an empty key are silently dropped and never stored.
		if (key.isEmpty()) return;

		ImageFiltersMapping result = imageFiltersMap.get(key);
		if (result== null) {
			result = new ImageFiltersMapping(key);
			result.imageFiltersList.add(filters);
			imageFiltersMap.put(key, result);	
		} else {
			// Filters are matched by name: an existing entry with the same name is replaced in
			// place, otherwise the new filters are appended. Either way they become the current
			// filters.
			int index = result.findImageFiltersIndex(filters.name);
			if (index < 0) {
				result.imageFiltersList.add(filters);
			} else {
				result.imageFiltersList.set(index, filters);
			}
		}
		result.currentImageFiltersName = filters.name;
	}

	public void setCurrentImageFilters(String name, EventToFileMapping eventToFileMapping) {
		String key = eventToFileMapping.getImageChannelsKey();

		ImageFiltersMapping result = imageFiltersMap.get(key);
		if (result== null)
			return;
		
		int index = result.findImageFiltersIndex(name);
		// An unknown name leaves the current filters unchanged.
		if (index < 0) return;
		
		result.currentImageFiltersName = name;
	}

	public void removeImageFilters(String name, EventToFileMapping eventToFileMapping) {
		if (ImageFilters.DEFAULT.equals(name))
			return; // can't remove default

		String key = eventToFileMapping.getImageChannelsKey();

		ImageFiltersMapping result = imageFiltersMap.get(key);
		// The last remaining filters entry is never removed, so every mapping keeps at least one.
		if (result== null || result.imageFiltersList.size() < 2)
			return; // nothing to remove
		
		ImageFilters filters = result.findImageFilters(name);
		if (filters == null)
			return; // nothing to remove
		
		result.imageFiltersList.remove(filters);
		// Eliminate "current" condition
		result.currentImageFiltersName = ImageFilters.DEFAULT;
	}

	public ImageFilters findImageFilters(String name, BD_CellView_Lens plugin) {
		return findImageFilters(name, plugin.eventToFileMapping);
	}

	public ImageFilters findImageFilters(String name, EventToFileMapping eventToFileMapping) {
		if (name == null || eventToFileMapping == null)
			return null;

		String key = eventToFileMapping.getImageChannelsKey();
		if (key.isEmpty())
			return null;

		ImageFiltersMapping result = imageFiltersMap.get(key);
		if (result== null)
			return null;

		return result.findImageFilters(name);
	}

	public void addOrUpdateImageFilters(ImageFilters filters, EventToFileMapping eventToFileMapping) {

		updateImageFilters(filters, eventToFileMapping);

		// after any update, automatically write manager to disk so changes are preserved immediately
		writeMgrFile();
	}

	synchronized private void initialize(Workspace ws) {
		
		File pFolder = ws.getPluginFolder() == null ? null : new File(ws.getPluginFolder());
		// A workspace with no saved plugin folder falls back to a folder named after the
		// workspace, with ".wsp" removed, next to the workspace document.
		if (pFolder == null || ! pFolder.exists()) {
			// The user may not have saved the workspace, in which case there may not yet be a plugin
			// folder, but they could end up using the plugin environment.
			// Use the same name as the workspace to create a folder in the local directory
			// we'll get the local folder an append the workspace name (without extension, just in case)
			pFolder =  ws.getDoc().getLocalFileRef().getParentFile(); 
			String name = ws.getName();
			if (name.endsWith(".wsp"))
				name = name.substring(0, name.length() - ".wsp".length());
			pFolder = new File(pFolder, name);
		}
		// All plugin data lives under a "BD_CellView_Lens" subfolder. Its "models" and
		// "predictions" folders are found relative to this path.
		pFolder =  new File(pFolder, "BD_CellView_Lens");
		pFolder.mkdirs();
		pluginFolder=pFolder;
			
		// Scripts are unpacked before training runs and networks are scanned, because
		// updateNeuralNetworks lists the .py files in pluginFolder.
		if (ML_GUI_Mgr.showMLTool) {
			unpackBuiltInPythonScripts(); 
		}
		
		getModelsFolder().mkdir();
		
		// Runs are scanned before the XML is read, so paths listed in TrainingModels are added to
		// otherTrainingRuns only after this scan. Those runs are not in trainingRuns until
		// updateTrainingRuns is called again.
		updateTrainingRuns();
		
		updateNeuralNetworks();
		
		File mlMgrFile = getMgrFile();
		if (mlMgrFile.exists()) {
			SElement mlMgrElem = readMgrFile();
			setElement(mlMgrElem);
		}
		// Add the default models cache to list of runs
		File cacheFolder = getSharedModelFolder();
		// The shared cache path is added only once and only if it exists. getElement then saves it
		// with the other external paths.
		if( cacheFolder.exists() && !otherTrainingRuns.contains(cacheFolder.getAbsolutePath()) )
			otherTrainingRuns.add(cacheFolder.getAbsolutePath());
	}

	public void unpackBuiltInPythonScripts() {
		scriptFileMgr.unpackBuiltInPythonScripts(pluginFolder);
	}
	
	public void updateTrainingRuns() {
		// The list is rebuilt from disk each time, and paths that no longer exist are removed from
		// otherTrainingRuns as a side effect.
		trainingRuns.clear();
		File folder = getModelsFolder();
		updateTrainingRuns(folder);
		
		List<String> removals = new ArrayList<String> ();
		for (String path : otherTrainingRuns) {
			folder = new File(path);
			if (folder.exists()) {
				updateTrainingRuns(folder);
			}
			else {
				removals.add(path); // remove the missing path from the list so we don't keep wasting time looking for it
			}
		}
		otherTrainingRuns.removeAll(removals);
	}

	private void updateTrainingRuns(File folder) {
		if (!folder.exists()) return;

		// A folder named "models", in any letter case, is treated as a root holding one run per
		// subfolder. Any other directory is treated as a single run.
		if ("models".equals(folder.getName().toLowerCase())) {
			// All the training runs are individual folders under the models root or cache folder.
			// Models under the shared cache folder get their model folder set to
			// [shared models folder]/[run folder name], for use by prediction scripts.
			boolean isShared = folder.getAbsolutePath().startsWith(getSharedModelFolder().getAbsolutePath());
			File[] files = folder.listFiles();
			// listFiles returns null when the folder cannot be read, and then this loop throws.
			for (File f : files) {
				if (f.isDirectory()) {
					ML_TrainingRun run = ML_TrainingRun.createModelRun(f);
					if (run != null) {
						trainingRuns.add(run);
						if( isShared ) {
							File modelFolder = new File(getSharedModelFolder(), f.getName());
							run.runConfig.modelFolder = modelFolder;
						}
					}
				}
			}
		} else if (folder.isDirectory()) {
			// A single run folder outside the conventional models root or cache
			ML_TrainingRun run = ML_TrainingRun.createModelRun(folder);
			if (run != null) {
				trainingRuns.add(run);
			}
		}
	}
	
	/** Return the .mlModels folder in the user home folder. */
	public File getMLModelsFolder() {
		String homePath = com.treestar.lib.prefs.HomeEnv.getInstance().getUserHomeFolder();
		return new File(homePath, ".mlModels");
	}

	public void updateNeuralNetworks() {
		mlNeuralNetworks.clear();
		updateNeuralNetworks(pluginFolder);
		
		// also look for scripts saved in the .mlModels folder of the user home folder
		String homePath = com.treestar.lib.prefs.HomeEnv.getInstance().getUserHomeFolder();
		File otherNeuralNetworks = new File(homePath, ".mlModels");
		if (otherNeuralNetworks.exists() && otherNeuralNetworks.isDirectory())
			updateNeuralNetworks(otherNeuralNetworks);
	}

	/** Adds to mlNeuralNetworks list all python files in folder identified like this:
	 * <p>'# NAME nnn' where nnn is the name of neural network script written on the first line of the file.
	 * <p>Exclude doTraining.py and doPrediction.py
	 * @param folder
	 */
	public void updateNeuralNetworks(File folder) {
		// This throws if folder cannot be listed. Callers pass pluginFolder and an existing
		// .mlModels directory.
		for (File f : folder.listFiles()) {
			String fPath = f.getAbsolutePath();
			if (!f.isDirectory() && fPath.endsWith(".py")) {
				// The generated doTraining.py and doPrediction.py in the same folder are skipped
				// so they are not listed as networks.
				if ("doTraining.py".equals(f.getName())) continue; // this is the base file we will alter
				if ("doPrediction.py".equals(f.getName())) continue; // this is also base file we will alter
				String name = getNeuralNetworkName(f);
				// Scripts without a "# NAME " first line are ignored.
				if (!name.isEmpty()) {
					mlNeuralNetworks.add(new ML_NeuralNetwork(fPath, name));
				}
			}
		}
	}
	
	/** Return the name of a python script as either the '# NAME xyz' string
	 * or if not found, return an empty string.*/
	public static String getNeuralNetworkName(File file) {
		String firstLine = firstLine(file);
		if (firstLine != null && firstLine.startsWith("# NAME ")) {
			// For example, the first line "# NAME ResNet" gives the name "ResNet".
			return firstLine.substring("# NAME ".length());
		}
		return "";
	}
	
	private static String firstLine(File file) {
		// Any read failure, including a missing file, gives null. The reader is not closed if
		// readLine throws.
		try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = br.readLine();
				br.close();
				return line;
		} catch (Exception e) {
			return null; 
		}
	}
	
	private SElement getElement() {
		SElement result = new SElement(gName);
		result.setDouble("filterToolScale", filterToolScale);
		
		SElement e = new SElement("EventToFileMappings");
		result.addContent(e);
		for (Map.Entry<String, EventToFileMapping> entry : sampleToEventFileMap.entrySet()) {
			SElement elem = entry.getValue().getElement();
			e.addContent(elem);
			// The parent sample ID is "extra" info we need to know which sample needs the map
			elem.setString("sample", entry.getKey()); 
		}
		
		result.addContent(getImageFiltersMapElement());
		
		if (!sampleToImageSetsMap.isEmpty()) {
			e = new SElement("ImageSetsMappings");
			result.addContent(e);
			for (Map.Entry<String, SampleImageSets> entry : sampleToImageSetsMap.entrySet()) {
				e.addContent(entry.getValue().getElement());
			}
		}
		
		// Save the paths of training models located outside the plugin folder.
		if (!otherTrainingRuns.isEmpty()) {
			e = new SElement("TrainingModels");
			result.addContent(e);
			for (String path : otherTrainingRuns) {
				SElement e2 = new SElement("TrainingModel");
				e2.setString("path", path);
				e.addContent(e2);
			}
		}

		ML_GUI_Mgr.updateToElement(result);
		
		return result;
	}
	
	public void setElement(SElement elem) {
		if (elem == null) return;
		
		// The current scale is kept when the attribute is missing.
		filterToolScale = elem.getDouble("filterToolScale", filterToolScale);
		
		// Event-to-file mappings are replaced, not merged. Training-model paths, by contrast, are
		// appended to otherTrainingRuns, so calling this twice can add duplicate paths.
		sampleToEventFileMap.clear();
		SElement e = elem.getChild("EventToFileMappings");
		if (e != null) {
			for (SElement mapping : e.getChildren("EventToFileMapping")) {
				// The parent sample ID is "extra" info we need to know which sample needs the map
				String sample = mapping.getString("sample"); 
				EventToFileMapping evtToFile =	EventToFileMapping.createEventToFileMapping();
				evtToFile.setElement(mapping);
				sampleToEventFileMap.put(sample, evtToFile);
			}
		}
		
		setImageFiltersMapElement(elem.getChild("ImageFiltersMap"));
		
		setImageSetsMapElement(elem.getChild("ImageSetsMappings"));

		e = elem.getChild("TrainingModels");
		if (e != null) {
			for (SElement child : e.getChildren("TrainingModel")) {
				String path = child.getString("path");
				if (!path.isEmpty())
					otherTrainingRuns.add(path);
			}
		}

		ML_GUI_Mgr.updateFromElement(elem);
	}

	public SElement getImageFiltersMapElement() {
		SElement result = new SElement("ImageFiltersMap");
		for (ImageFiltersMapping mapping : imageFiltersMap.values()) {
			result.addContent(mapping.getElement());
		}
		return result;
	}

	public void setImageFiltersMapElement(SElement elem) {
		// A missing ImageFiltersMap element keeps the current in-memory filters instead of
		// clearing them.
		if (elem == null) return;
		
		imageFiltersMap.clear();
		for (SElement child : elem.getChildren()) {
			ImageFiltersMapping mapping = new ImageFiltersMapping(child);
			imageFiltersMap.put(mapping.key, mapping);
		}
	}

	public void setImageSetsMapElement(SElement elem) {
		if (elem == null) return;
		
		sampleToImageSetsMap.clear();
		for (SElement child : elem.getChildren()) {
			SampleImageSets sets = new SampleImageSets(child);
			sampleToImageSetsMap.put(sets.sampleId, sets);
		}
	}

	private File getMgrFile() {
		return new File(pluginFolder, gName+".xml");
	}

	public void writeMgrFile() {
		XMLUtil xmlUtil = new XMLUtil();
		xmlUtil.write(getElement(), getMgrFile());
	}
	
	/**
	 * @return element from ML_Mgr xml (XML element named ML_Mgr).
	 */
	private SElement readMgrFile() {
		File f = getMgrFile();
		if (! f.exists()) return null;
		XMLUtil xmlUtil = new XMLUtil();
		return xmlUtil.fileToElement(f);
	}
	
	public void addImageViewer(ImageBrowser2 imageBrowser) {
		Sample sample = imageBrowser.getPopNode().getSample();
		EventToFileMapping e = getEventToFileMappingForSample(sample);
		// An existing mapping for the sample is never replaced by a new viewer's mapping.
		if (e == null) {
			updateSampleToEventFileMap(sample, imageBrowser.getPlugin().eventToFileMapping);
		}
	}
	
	public EventToFileMapping getEventToFileMappingForSample(Sample sample) {
		return sampleToEventFileMap.get(sample.getSampleID());
	}
	
	synchronized public void updateSampleToEventFileMap(Sample sample, EventToFileMapping efm) {
		// creates the default image filters mapping if missing; the returned filters are not used
		getCurrentImageFilters(efm);
		
		sampleToEventFileMap.put(sample.getSampleID(), efm);
		
		// after any update, automatically write manager to disk so changes are preserved immediately
		writeMgrFile();
	}

	private Object fileToIdMapLock = new Object();
	
	public FileToIDMap getFileToIdMapForSample(Sample sample, BDRCEventToFileMapping mapping) {
		synchronized (fileToIdMapLock) {
			FileToIDMap map = fileToIdMap.get(sample.getSampleID());
			// An empty cached map is treated as missing and rebuilt, so a sample with no resolved
			// files is scanned again on every call.
			if (map == null || map.isEmpty()) {
				// The map is sized from the sample's event count. The lock keeps two threads from
				// populating the same sample at once.
				map = new FileToIDMap(sample.getSampleNode().getCount());
				fileToIdMap.put(sample.getSampleID(), map);
				File folder = mapping.getImageCacheFolder(sample, false, getBDRC_CacheRootFolder());
				map.populateFileToIdMap(mapping, folder, workspace, true);
			}
			return map;
		}
	}

	private ImageFileCopyInfo copyImageFiles(TrainingModelRunConfig config, String runName, List<BD_CellView_Lens> trainers, boolean saveExample) {
		File trainingDir = config.trainingImagesFolder;
		
		Map<String,Integer> popExampleCounts = new HashMap<String,Integer>();	// map for remaining example files to save
		for (BD_CellView_Lens trainer : trainers) {
			popExampleCounts.put(trainer.popName, 0);
		}
		int totalExamples = 0; // total example files saved across all populations/lenses
		
		Random rand = new Random();
		
		ImageFileCopyInfo resultFileCopyInfo = new ImageFileCopyInfo();
		resultFileCopyInfo.beginTimestamp = System.currentTimeMillis();
		
		try {
			// With saveExample, each lens gets numExampleImageFiles divided by the number of
			// distinct population names, but never less than 1; for example, 4 files over 3
			// populations gives 1 each, and 4 over 2 gives 2 each.
			int numExamplesPerTrainer = saveExample? Math.max(numExampleImageFiles/popExampleCounts.size(),1): 0;
			for (String popName : popExampleCounts.keySet()) {
				popExampleCounts.put(popName, numExamplesPerTrainer);
			}
			for (BD_CellView_Lens trainer : trainers) {
				if (config.isCancelled) break;

				// Lenses that share a popName share a single quota entry, and they also write into
				// the same subfolder.
				int exampleCt = popExampleCounts.get(trainer.popName);
				File subDir = new File(trainingDir, trainer.popName);
				subDir.mkdir();
				ImageFileCopyInfo imageFileCopyInfo = trainer.createProcessedImageFiles(subDir, config.numTrainingImages, 
						getCurrentImageFilters(trainer), config, workspace);
				
				resultFileCopyInfo.fileCounts.add(imageFileCopyInfo.files.size());
	
				if (imageFileCopyInfo.files.size() > 0) {
					for (int i = 0; i < numExamplesPerTrainer && !config.isCancelled; i++) {
						if (saveExample && exampleCt > 0) {
							totalExamples++;
							// exampleCt is read once per lens, so on each pass of this loop the
							// stored count is set to the same value, exampleCt-1. The count
							// recorded for the population drops by only one per lens.
							popExampleCounts.put(trainer.popName, exampleCt-1);
							int index = rand.nextInt(imageFileCopyInfo.files.size());
							File example = new File(trainingDir, "example" + totalExamples + ".png");
							FileUtil.copyFile(imageFileCopyInfo.files.get(index), example);
							// Example saving stops for all later lenses once the total reaches
							// numExampleImageFiles, even when some populations still have a quota
							// left.
							saveExample = totalExamples < numExampleImageFiles;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the copy but still returns the counts gathered so far. doTraining
			// then sees a fileCounts list shorter than its trainer list.
			e.printStackTrace();
		}
		
		resultFileCopyInfo.endTimestamp = System.currentTimeMillis();
		return resultFileCopyInfo;
	}
	
	private File createTrainingScript(TrainingModelRunConfig config) {
		// The template folder is two levels above the run folder.
		File pythonScriptTemplateFile = scriptFileMgr.getTrainingScriptFile(config.runFolder.getParentFile().getParentFile());

		// Create a doTraining script to train the model
		return scriptFileMgr.createTensorFlowScript(config, pythonScriptTemplateFile, "doTraining.py");
	}
	
	public File createPredictScript(PredictionModelRunConfig config) {
		// template folder is two levels above the run folder
		File pythonScriptTemplateFile = scriptFileMgr.getPredictionScriptFile(config.runFolder.getParentFile().getParentFile());

		// Create a doPrediction script for this run
		return scriptFileMgr.createTensorFlowScript(config, pythonScriptTemplateFile, "doPrediction.py");
	}
	
	public File createExplanationScript(ExplanationModelRunConfig config) {
		// template folder is two levels above the run folder
		File pythonScriptTemplateFile = scriptFileMgr.getExplanationScriptFile(config.runFolder.getParentFile().getParentFile());
		return scriptFileMgr.createTensorFlowScript(config, pythonScriptTemplateFile, "doExplanation.py");
	}

	private File createExtractionScript(ExtractionConfig config) {
		// template folder is two levels above the run folder
		File pythonScriptTemplateFile = scriptFileMgr.getTiffExtractionScriptFile(config.runFolder.getParentFile().getParentFile());

		// Create the extraction script for this number of events
		String scriptName = "doExtraction." + config.numEvents + ".py";
		// Including numEvents in the name keeps extractions for different event counts from
		// overwriting each other's script.
		return scriptFileMgr.createTensorFlowScript(config, pythonScriptTemplateFile, scriptName);
	}
	
	public File getModelsFolder() {
		return new File (pluginFolder, "models");
	}
	
	/** Return names of the saved training runs. */
	public String[] getTrainingRunNames() {
		updateTrainingRuns();

		List<String> result = new ArrayList<String> ();
		for (ML_TrainingRun run : trainingRuns) {
			if (run.isRunSaved())
				result.add(run.getName());
		}

		return result.toArray(new String[result.size()]);
	}
	/** Start of training run; runs on a new thread unless the application is headless. */
	public void initiateTraining (final TrainingModelRunConfig config) {
		ML_TrainingRun mlModel = new ML_TrainingRun(config, config.trainers, workspace);
		mlMonitor.startTrainerPolling(mlModel, config.trainers);
		
		Runnable run = new Runnable () {
			@Override
			public void run() {
				doTraining(config);
			}
		}
		;
	    Thread t = new Thread(run);
	    // In headless mode the run executes on the calling thread, so this method blocks until it
	    // finishes.
	    if (FJApplication.getInstance().isHeadless()) {
	    	t.run();
	    } else {
	    	t.start();	
	    }
	}
	public void doTraining(TrainingModelRunConfig config) {
		try {
			// Images already on disk are counted instead of regenerated, and their counts come
			// from one entry per subfolder.
			boolean useExistingImages = config.existingTrainingInputsFolder != null && config.existingTrainingInputsFolder.exists();
			if (! useExistingImages) {
				ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.CreatingTrainingImages, config.numTrainingImages, config.runName);
			}

			ImageFileCopyInfo imageFileCopyInfo = useExistingImages? getImageFilesCounts(config.existingTrainingInputsFolder): copyImageFiles(config, config.runName, config.trainers, true);
			// Raw multi-channel runs stop after image generation, with no script and no runInfo
			// update. The finally block still fires FinishTraining.
			if (config.outputRawMultiChannelData) return;
			
			if (config.checkForCancel()) return;
	
			CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
			
			boolean canRun = ! imageFileCopyInfo.fileCounts.isEmpty();
			if (! useExistingImages && imageFileCopyInfo.fileCounts.size() < config.trainers.size()) {
				canRun = false;
				runner.fScriptOutput = "ERROR: Did not generate image files for all lenses";
			}

			// This pairs fileCounts with trainers by index, which assumes one count per trainer in
			// trainer order. With existing images, that order is the order listFiles returns the
			// subfolders.
			for (int i = 0; i < imageFileCopyInfo.fileCounts.size(); i++ ) {
				BD_CellView_Lens plugin = config.trainers.get(i);
				int count = imageFileCopyInfo.fileCounts.get(i);
				// A single lens with no images stops the script from running, but the script file
				// is still created and the run still reports.
				if (count == 0) {
					canRun = false;
					runner.fScriptOutput = "ERROR: Did not generate image files for " + plugin.getPathForDisplay(workspace, false);
				}
			}
			
			ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.StartTraining, 0, config.runName);
			
			// Create a doTraining script from the template
			File trainingScriptFile = createTrainingScript(config);

			// train it
			if (canRun && ! config.checkForCancel()) {
				runner.executeShellCommand(getPythonCommand(), trainingScriptFile, config);
			}

			if (config.checkForCancel()) return;
			
			// add the end time and per-lens image counts to an existing runInfo.xml
			File runInfo = new File(config.runFolder, "runInfo.xml");
			if (runInfo.exists()) {
				SElement infoXML = new XMLUtil().fileToElement(runInfo);
				infoXML.setLong("endTimestamp", System.currentTimeMillis());
				for (int i = 0; i < config.trainers.size(); i++) {
					BD_CellView_Lens plugin = config.trainers.get(i);
					int count = 0;
					// Missing counts, such as after a copy failure, are recorded as 0.
					if (i < imageFileCopyInfo.fileCounts.size())
						count = imageFileCopyInfo.fileCounts.get(i);
					else 
						System.out.println("Using existing counts");
					
					SElement elem = new SElement("BD_CellView_Lens");
					elem.copyAttributes(plugin.getElement());
					elem.setInt("numTrainingImages", count);
					infoXML.addContent(elem);
				}
				new XMLUtil().write(infoXML, runInfo);
			}
						
			if (! runner.fScriptOutput.isEmpty()) {
				File runOutFile = new File (config.runFolder, "trainingOutput.txt");
				try {
					FileUtil.write(runOutFile, runner.fScriptOutput);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (config.deleteTrainingFolder) {
				List<File> removals = new ArrayList<File> ();
				// Only the per-population image subfolders are deleted; files at the top level,
				// such as example PNGs, are kept.
				for (File f : config.trainingImagesFolder.listFiles()) {
					if (f.isDirectory())
						removals.add(f);
				}
				for (File f : removals) {
					FileUtil.deleteDir(f); // remove corresponding input images so they don't stay around and get reused next time
				}
			}
			
		} finally {
			// FinishTraining is always fired, even after an early return or an exception, so the
			// monitor and GUI can leave the running state.
			String msg = config.isCancelled ? "Cancelled" : config.getRunName();
			ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.FinishTraining, 0, msg);
		}
	}

	private ImageFileCopyInfo getImageFilesCounts(File folder) {
		ImageFileCopyInfo imageFileCopyInfo = new ImageFileCopyInfo();
		imageFileCopyInfo.beginTimestamp = System.currentTimeMillis();
		
		for (File subfolder : folder.listFiles()) {
			if (subfolder.isDirectory()) {
				imageFileCopyInfo.fileCounts.add(subfolder.list().length);
			}
		}
		imageFileCopyInfo.endTimestamp = System.currentTimeMillis();
		return imageFileCopyInfo;
	}

	/** Return mlModel object corresponding to given runName.*/
	public ML_TrainingRun findModelRun(String runName) {
		for (ML_TrainingRun mlModel : getAllTrainingRuns()) {
			if (mlModel.getName().equals(runName))
				return mlModel;
		}
		return null;
	}

	public void initiatePrediction(final PredictionModelRunConfig config) {
		mlMonitor.startPredictorPolling(config);
		
		Runnable run = new Runnable () {
			@Override
			public void run() {
				doPrediction(config);
			}
		}
		;
	    Thread t = new Thread(run);
	    if (FJApplication.getInstance().isHeadless()) {
	    	t.run();
	    } else {
	    	t.start();	
	    }
	}
	
	public void doPrediction(PredictionModelRunConfig config) {
		
		try {

			File runInfoFile = new File(config.scriptFolder, "runInfo.xml");
			SElement elem = new SElement("PredictionRunInfo");
			// The begin timestamp is written before any images are generated, so an interrupted
			// run still leaves runInfo.xml without an endTimestamp.
			elem.setDouble("beginTimestamp", System.currentTimeMillis());
			elem.addContent(config.getElement());
			new XMLUtil().write(elem, runInfoFile);
			
			BD_CellView_Lens cellViewPlugin = config.cellViewPlugin;
			
			ImageFilters imageChannels = config.selectedModel.getImageChannels();
	
			ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.CreatingPredictionImages, 
					cellViewPlugin.getEventCount(config.popNode), config.getRunName());
	
			ImageFileCopyInfo imageFileCopyInfo = cellViewPlugin.createProcessedImageFiles(config.imagesFolder, 
					cellViewPlugin.getEventCount(config.popNode), imageChannels, config, workspace);
			if (imageFileCopyInfo.files.size() > 0) {
				// The example images are spread evenly over the generated files. For example, 10
				// files and 4 examples gives a step of 2.5 and picks indexes 0, 2, 5 and 7.
				double delta = (double) imageFileCopyInfo.files.size() / numExampleImageFiles;
				for (int i = 0; i < numExampleImageFiles; i++) {
					File example = new File(config.scriptFolder, "example" + (i+1) + ".png");
					int index = (int) (i * delta);
					// When there are fewer files than numExampleImageFiles, the computed indexes
					// repeat or are clamped to the last file, so the same image can be copied into
					// several example files.
					if (index > (imageFileCopyInfo.files.size() -1)) index = imageFileCopyInfo.files.size() -1;
					try {
						FileUtil.copyFile(imageFileCopyInfo.files.get(index), example);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
					
							
			ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.StartPredicting, 0, config.getRunName());
			
			if (config.checkForCancel()) return;
	
			
			// predict it
			CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
			
			runner.executeShellCommand(getPythonCommand(), config.getPredictionScriptFile(), config);
			
			// A run cancelled during the script keeps its image folder and gets no end timestamp.
			if (config.checkForCancel()) return;

			elem.setDouble("endTimestamp", System.currentTimeMillis());
			new XMLUtil().write(elem, runInfoFile);
			
			if (! runner.fScriptOutput.isEmpty()) {
				File runOutFile = new File (config.scriptFolder, "predictOutput.txt");
				try {
					FileUtil.write(runOutFile, runner.fScriptOutput);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (config.deletePredictionFolder) {
				// remove corresponding images so they don't stay around 
				FileUtil.deleteDir(config.imagesFolder);
			}

		}
		
		finally {
			String msg = config.isCancelled ? "Cancelled" : config.getRunName();
			ML_GUI_Mgr.getInstance(workspace).firePropertyChange(workspace, ML_Operation.FinishPrediction, 0, msg);
		}
	}
	
	public void doExplanation(ExplanationModelRunConfig config) {	
		BD_CellView_Lens cellViewPlugin = config.cellViewPlugin;
		ImageFilters imageChannels = config.selectedModel.getImageChannels();
		
		// the overlays write the RGB pixels in the order that they are defined
		// must reorder so that the image pixels match what is expected by the prediction script
		ImageFilters iChannels = imageChannels.getChannelFiltersInOverlayOrder();
		
		ImageFileCopyInfo fileCopyInfo = new ImageFileCopyInfo ();
		
		// A single event is selected by using the same number as both ends of the event range.
		int[] evtNums = {config.eventNum, config.eventNum};

		FileWithEvent fwe = cellViewPlugin.getFileWithEvent(evtNums, workspace);
		if (fwe == null)
			return;
		
		cellViewPlugin.createProcessedImageFile(fwe, fileCopyInfo, config.imagesFolder, imageChannels, iChannels, config);

		CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
		runner.executeShellCommand(getPythonCommand(), config.getExplanationScriptFile(), config);
		
		if (! runner.fScriptOutput.isEmpty()) {
			File runOutFile = new File (config.scriptFolder, "explainOutput.txt");
			try {
				FileUtil.write(runOutFile, runner.fScriptOutput);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getPythonCommand() {
		String pref = FJPrefs.getPrefs().getChildString("Python", "path");
		// With no Python path preference set, the command falls back to "python" on the system
		// path.
		return pref.isEmpty() ? "python" : pref;
	}
	
	public static boolean hasPythonCommand() {
		String pref = FJPrefs.getPrefs().getChildString("Python", "path");
		return ! pref.isEmpty();
	}

	public static void setPythonCommand(String pythonPath) {
		SElement pythonElem = FJPrefs.getPrefs().getChild("Python");
		if (pythonElem == null) {
			pythonElem = new SElement("Python");
			FJPrefs.getPrefs().addContent(pythonElem);
		}
		pythonElem.setString("path", pythonPath);
	}
	
	/** Return from the CellViewLens preferences the regionMaskChannelName string.
	If not found, return the string 'SSC'. */
	public static String getRegionMaskChannelName() {
		final String defName = "SSC";
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		if (elem!=null)
			return elem.getString("regionMaskChannelName",defName);
		return defName;
	}
	
	/** Return from the CellViewLens preferences the lightLossChannelName string.
	If not found, return the string 'LightLoss'. */
	public static String getLightLossChannelName() {
		final String defName = "LightLoss";
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		if (elem!=null)
			return elem.getString("lightLossChannelName",defName);
		return defName;
	}

	/** Return root folder for caching, specified in user settings or as a fall back, user home folder.
	 * Shared models are kept under this path + /BD_RC/Models
	 * */
	public static File getBDRC_CacheRootFolder() {
		SElement elem = FJPrefs.getPrefs().getChild("CellViewLens");
		if (elem!=null) {
			// get path specified for cache folder
			String rootPath = elem.getString("bdrcCacheFolder");
			// A path that is set but invalid is reported and ignored, and the home folder is used
			// instead.
			if (!rootPath.isEmpty()) {
				File result = new File(rootPath);
				if (result.exists() && result.isDirectory())
					return result;
				System.out.println("ML_Mgr.getBDRC_CacheRootFolder Invalid preference for bdrcCacheFolder: "+rootPath);
			}
		}
		// user home folder when preference not specified or invalid
		String userHome = HomeEnv.getInstance().getUserHomeFolder();
		return new File(userHome);
	}
	
	/** Update state for given plugin, write its state and refresh the corresponding external population node. */
	public void updatePluginState(BD_CellView_Lens pluginObj, MLPluginState state) {
	  // The state is saved first so that the re-run engine request reads the new state.
	  pluginObj.state = state;
	  pluginObj.writeState();
	  
	  ExternalPopNode eNode = findExternalPopNode(workspace, pluginObj.popId);
	  if (eNode != null) {
		  if (BD_CellView_Lens.debug) System.out.println("ML_Mgr.updatePluginState updating state for "+pluginObj.popId+" to "+state);
		  updatePluginState(eNode,pluginObj.popId);
	  }
	}

	/** Update state for given plugin ID in the node's plugin element, write its state file
	 * and refresh the external population node.
	*/
	public void updatePluginState(String id, MLPluginState state) {
		  ExternalPopNode eNode = findExternalPopNode(workspace, id);
		  if (eNode != null) {
			  if (BD_CellView_Lens.debug) System.out.println("ML_Mgr.updatePluginState updating state for "+id+" to "+state);
			  SElement eElem = eNode.getElement();
			  eElem = eElem.getChild("BD_CellView_Lens");
			    // This throws if the node element has no BD_CellView_Lens child.
			    eElem.setString("state",state.toString());
			    new XMLUtil().write(eElem, BD_CellView_Lens.getStateFile(eElem));
			  updatePluginState(eNode,id);
		  }
}
	
	/** Return the ExternalPopNode with given ID; an empty ID matches the first lens node found.
	 * <br>NOTE: If the pluginID is not found for this workspace, the result is null.*/
	public static ExternalPopNode findExternalPopNode(Workspace ws, String id) {

		for (Sample sample : ws.getSampleMgr().getSamples()) {
			ExternalPopNode eNode = findExternalPopNode(id, sample.getSampleNode());
			if (eNode != null)
				return eNode;
		}
		return null;
	}
	private static ExternalPopNode findExternalPopNode(String id, PopNode popNode) {
		for (AppNode child : popNode.getActualChildren()) {

			if (child.isExternalPopNode()) {
				String name = child.getName();
				if (name.contains("BD_CellView_Lens")) {
					// The ID is read from the parent popNode, not from the lens child node.
					String childId = BD_CellView_Lens.getID(popNode);
					// An empty id matches the first node whose name contains "BD_CellView_Lens" in
					// a depth-first walk.
					if (id.isEmpty() || childId.equals(id))
						return (ExternalPopNode)(Object)child;
				}
			} else if (child.isPopNode()) {
				ExternalPopNode eNode = findExternalPopNode(id, (PopNode)child);
				if (eNode != null)
					return eNode;
			}
		}
		return null;
	}

	public List<ML_PredictionRun> getAllPredictions() {
		List<ML_PredictionRun> result = new ArrayList<ML_PredictionRun> ();
		File predsFolder = new File(pluginFolder, "predictions");
		if (! predsFolder.exists()) return result;
		
		// Predictions are stored as predictions/[population]/[model]; only folders exactly two
		// levels deep are read.
		for (File populationSubFolder : predsFolder.listFiles()) {
			if (populationSubFolder.isDirectory()) {
				for (File modelSubFolder : populationSubFolder.listFiles()) {
					if (modelSubFolder.isDirectory()) {
						ML_PredictionRun predRun = ML_PredictionRun.createPredictionRun(modelSubFolder, this);
						if (predRun != null) {
							result.add(predRun);
						}
					}
				}
			}
		}
		
		return result;
	}

	public void applyFilters(String key) {
		// when making changes to a model used by more than one docked image viewer, need to make sure they all get updated
		List<ImageBrowser2> gui = ML_GUI_Mgr.getInstance(workspace).allGUIs;
		for (ImageBrowser2 b : gui) {
			// This assumes every open viewer has a non-null eventToFileMapping.
			String key2 = b.getPlugin().eventToFileMapping.getImageChannelsKey();
			if (key.equals(key2)) {
				b.controller.firePropertyChange(ImageBrowserOperation.ApplyFilters, null, b.getPlugin().eventToFileMapping.getImageChannelsKey());
			}
		}

		// after any update, automatically write manager to disk so changes are preserved immediately
		writeMgrFile();
	}

	public List<String> getSavedImageFiltersNames(BD_CellView_Lens plugin) {
		if (plugin.eventToFileMapping == null)
			return new ArrayList<String> (); // none
		ImageFiltersMapping mapping = imageFiltersMap.get(plugin.eventToFileMapping.getImageChannelsKey());
		if (mapping == null)
			return new ArrayList<String> (); // none
		return mapping.getImageFiltersNames();
	}

	/** Return location for a python script, e.g. dimensionalityReduction.py. */
	public File getCellViewExplorerFile(String name) {
		return scriptFileMgr.getScriptFile(pluginFolder,name);
	}

	public static SElement getParentElementWithName(String name, SElement elem) {
		if (elem == null) return null;
		if (elem.getName().equals(name))
			return elem;
		// This walks up the ancestors, including elem itself, and returns null when no element
		// with that name is found.
		return getParentElementWithName(name, elem.getParentSElement());
	}

	/** Return xml file for recording of upload and download performance. */
	public File getUploadDownloadStatsFile(File outFolder) {
		return new File(outFolder, "uploadDownloadStats.xml");
	}
	public void writeUploadDownloadStats(String opName, Map<String,String> stats, File outFolder) {
		File statsFile = getUploadDownloadStatsFile(outFolder);
		SElement statsElem = null;
		if (statsFile.exists()) {
			 statsElem = new XMLUtil().fileToElement(statsFile);
		} else {
			statsElem = new SElement("UploadDownloadStats");
		}
		SElement elem = new SElement(opName);
		// Each call appends a new element named after the operation, so repeated operations build
		// up a history in the file.
		statsElem.addContent(elem);
		for (Map.Entry<String, String> entry : stats.entrySet()) {
			elem.setString(entry.getKey(), entry.getValue());
		}
		new XMLUtil().write(statsElem, statsFile);
		}

	private static Method composeEngineRequestMethod;
	private static Method executeQueryAndProcessMethod;

	/**
	 * If either method lookup fails, the stack trace is printed and the field stays null. A later
	 * updatePluginState call then hits an exception, which is also only printed.
	 */
	public static void initializeMethods() {
		try {
			Class<?> epnClass = ExternalPopNode.class;
			composeEngineRequestMethod = epnClass.getDeclaredMethod("composeEngineRequest", boolean.class);
			composeEngineRequestMethod.setAccessible(true);
			executeQueryAndProcessMethod = epnClass.getDeclaredMethod("executeQueryAndProcess", SElement.class, Sample.class);
			executeQueryAndProcessMethod.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updatePluginState(ExternalPopNode eNode, String id) {
		try {
			// This invokes two private ExternalPopNode methods through reflection, so the node's
			// engine request is rebuilt and re-run. Before this method is called,
			// initializeMethods must have run, and it runs through initialize or getInstance.
			SElement request = (SElement) composeEngineRequestMethod.invoke(eNode, true);
			executeQueryAndProcessMethod.invoke(eNode, request, eNode.getSample());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public SampleImageSets getSampleImageSets(String sampleId) {
		SampleImageSets sets = sampleToImageSetsMap.get(sampleId);
		if (sets == null) {
			// A sample with no image sets gets a single default set named "Images", which is
			// stored so that later calls reuse it.
			sets = new SampleImageSets(sampleId);
			sets.addNewImageSet("Images");
			sampleToImageSetsMap.put(sampleId, sets);
		}
		
		return sets;
	}
	
	public boolean hasImageSets() {
		return ! sampleToImageSetsMap.isEmpty();
	}
	
	public int numberOfTasks() {
		int result = 0;
		// Extractions are not counted as tasks.
		result += mlMonitor.trainingsInProgress.size();
		result += mlMonitor.predictionsInProgress.size();
		return result;
	}

	public void cancelAllTasks() {
		mlMonitor.cancelAll();
	}
	
	public void initiateExtraction(final ExtractionConfig config) {
		mlMonitor.startExtractionPolling(config);
		
		Runnable run = new Runnable () {
			@Override
			public void run() {
				doTiffExtraction(config);
			}
		}
		;
	    Thread t = new Thread(run);
	    if (FJApplication.getInstance().isHeadless()) {
	    	t.run();
	    } else {
	    	t.start();	
	    }
	}

 	public void doTiffExtraction(ExtractionConfig config) {
		if (config.checkForCancel()) return;
		
		CommandsRunner runner = new CommandsRunner(BD_CellView_Lens.debug);
		
		// Create the extraction script from the template
		File extractionScriptFile = createExtractionScript(config);

		// run the extraction
		if (! config.checkForCancel()) {
			runner.executeShellCommand(getPythonCommand(), extractionScriptFile, config);
		}

		if (config.checkForCancel()) return;

		if (! runner.fScriptOutput.isEmpty()) {
			String name = "extractionOutput." + config.numEvents + ".txt";
			File runOutFile = new File (config.runFolder, name);
			try {
				FileUtil.write(runOutFile, runner.fScriptOutput);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
 	
 	/** Return location where model data can be saved under folder shared by user with all workspaces.
 	 * This is [bdrcCacheFolder Preference]/BD_RC/Models
 	 * */
 	public static File getSharedModelFolder() {
 		String[] path = new String[]{"BD_RC","Models"};
 		return new File(FileUtil.concat(getBDRC_CacheRootFolder(),path));
 	}
 	
 	/** Return true if given model's folder lies in the cache folder that is shared across workspaces. */
 	public static boolean isSharedModel(ModelRunConfig config) {
 		// This uses the same string prefix test as updateTrainingRuns; a null modelFolder counts
 		// as not shared.
 		return config.modelFolder!=null? config.modelFolder.getAbsolutePath().startsWith(getSharedModelFolder().getAbsolutePath()): false;
 	}
 	

}
