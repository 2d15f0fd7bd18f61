/*
 * Caches the ML tool's cell-view plugin nodes, neural networks keyed by name, training runs sorted
 * by name, and predictions, loading them from the ML_Mgr and the workspace. firePropertyChange
 * updates the matching cache before broadcasting the operation name, so listeners that read the
 * getters see the new state. The class also scans folders for saved model runs, writes XML files
 * for training populations and model settings, and deletes model folders, announcing additions and
 * removals through the GUI manager.
 */
package com.fensaza.plugins.gui.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.PluginUtility;
import com.fensaza.plugins.util.ml.TrainingModelRunConfig;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ML_ToolController {
	public ML_Mgr mlMgr;
	/**
	 * A TreeMap keeps the networks ordered by name. When two networks share a name, the last one
	 * read replaces the earlier one.
	 */
	private Map<String, ML_NeuralNetwork> allNeuralNetworks;
	private List<BD_CellView_Lens> allPluginNodes;
	private List<ML_TrainingRun> trainingRuns;
	private List <ML_PredictionRun> predictions;
	public PropertyChangeSupport propertyChange; 
	
	public ML_ToolController(ML_Mgr mgr) {
		this.mlMgr = mgr;
		initializeState();
		propertyChange = new PropertyChangeSupport(this);
	}

	/**
	 * updateTrainingRuns runs before the static getter is read, so the list is current. The list
	 * returned by ML_Mgr is then sorted in place.
	 */
	public void initializeState() {
		allPluginNodes = PluginUtility.allCellViewPlugins(getWorkspace(), null);
		allNeuralNetworks = allNeuralNetworks();
		mlMgr.updateTrainingRuns();
		trainingRuns = ML_Mgr.getAllTrainingRuns();
		sortTrainingRuns();
		predictions = mlMgr.getAllPredictions();
	}

	public Workspace getWorkspace() {
		return mlMgr.workspace;
	}

	public  List<BD_CellView_Lens> getAllPluginNodes() {
		return allPluginNodes;
	}
	
	public void updateAllPluginNodes() {
		allPluginNodes = PluginUtility.allCellViewPlugins(getWorkspace(), null);		
	}

	public List<ML_TrainingRun> getAllTrainingRuns() {
		return trainingRuns;
	}

	public Map<String, ML_NeuralNetwork> getAllNeuralNets() {
		return allNeuralNetworks;
	}
	
	public List<ML_PredictionRun> getAllPredictions() {
		return predictions;
	}
	

	/**
	 * A PluginAdded or PluginRemoved new value must be a BD_CellView_Lens, since it is cast
	 * without a check.
	 */
	public void firePropertyChange(ML_Operation operation, Object oldValue, Object newValue) {
		if (operation == ML_Operation.PluginAdded) {
			allPluginNodes.add((BD_CellView_Lens)newValue);
		}
		else if (operation == ML_Operation.PluginRemoved) {
			String id = ((BD_CellView_Lens)newValue).popId;
			for (BD_CellView_Lens plugin : allPluginNodes) {
				if (plugin.popId.equals(id)) {
					// Only the first plugin with a matching popId is removed. The break is
					// required, because continuing a for-each loop after remove would throw
					// ConcurrentModificationException.
					allPluginNodes.remove(plugin);
					break;
				}
			}
		}
		else if (operation == ML_Operation.NeuralNetModelAdded || operation == ML_Operation.NeuralNetModelRemoved) {
			// update all our lists of Training Runs
			mlMgr.updateTrainingRuns();
			trainingRuns = ML_Mgr.getAllTrainingRuns();

			sortTrainingRuns();			
		}
		else if (operation == ML_Operation.PredictionAdded || operation == ML_Operation.PredictionRemoved) {
			predictions = mlMgr.getAllPredictions();
		}

		// Listeners receive the operation's string form as the property name. As with any
		// PropertyChangeSupport, nothing is sent when the old and new values are equal and
		// non-null.
		propertyChange.firePropertyChange(operation.toString(), oldValue, newValue);		
	}
	
	private void sortTrainingRuns() {
		Comparator<ML_TrainingRun> comparator = new Comparator<ML_TrainingRun>() {
			@Override
			public int compare(ML_TrainingRun o1, ML_TrainingRun o2) {
				return o1.getName().compareTo(o2.getName());
			}
		}; 
		Collections.sort(trainingRuns, comparator );		
	}
	

	protected Map<String, ML_NeuralNetwork> allNeuralNetworks() {
		Map<String, ML_NeuralNetwork> result = new TreeMap<>();
		// The manager's network list is refreshed before it is read into the map.
		mlMgr.updateNeuralNetworks();
		for (ML_NeuralNetwork model : mlMgr.mlNeuralNetworks) {
			result.put(model.name, model);
		}
		return result;
	}
	
	/**
	 * The found runs are added to the cache, the manager's runs are refreshed and its file is
	 * saved. NeuralNetModelAdded is then fired with the list of new runs, even when that list is
	 * empty.
	 */
	public List<ML_TrainingRun> addNewNeuralNetModels(File folder) {
		List <ML_TrainingRun> newModels = findNeuralNetModels(folder);
		mlMgr.updateTrainingRuns();
		mlMgr.writeMgrFile();
		
		ML_GUI_Mgr.getInstance(mlMgr.workspace).firePropertyChange(
				mlMgr.workspace, ML_Operation.NeuralNetModelAdded, null, newModels);
		
		return newModels;
	}
	
	private List<ML_TrainingRun> findNeuralNetModels(File dir) {
		List<ML_TrainingRun> newModels = new ArrayList<>();		
		// The start folder counts as a plugin folder only when it is named BD_CellView_Lens.
		// Choosing /data/BD_CellView_Lens scans its models subfolder directly, while choosing
		// /data searches subfolders recursively until one with that name is found.
		findNeuralNetModelsDeep(dir, dir.getName().equals("BD_CellView_Lens"), newModels);
		List<String> otherTrainingRuns = mlMgr.otherTrainingRuns;
		for (ML_TrainingRun modelRun : newModels) {
			trainingRuns.add(modelRun);
			String path = modelRun.runConfig.modelFolder.getAbsolutePath();
			// Each model folder path is recorded only once in the manager's otherTrainingRuns
			// list.
			if (!(otherTrainingRuns.contains(path))) {
				otherTrainingRuns.add(path);
			}
		}
		if (!newModels.isEmpty()) {
			sortTrainingRuns();
		}
		return newModels;		
	}
	
	private void findNeuralNetModelsDeep(File dir, boolean inPluginFolder,
			List<ML_TrainingRun> newModels) {
		// Inside a plugin folder, only the direct subdirectories of "models" are tried as runs,
		// and those for which createModelRun returns null are skipped.
		if (inPluginFolder) {
			File[] models = new File(dir, "models").listFiles();
			if (models == null) {
				return;
			}
			for (File f : models) {
				if (f.isDirectory()) {
					ML_TrainingRun modelRun = ML_TrainingRun.createModelRun(f);
					if (modelRun != null ) {
						modelRun.runConfig.modelFolder = f;
						newModels.add(modelRun);
					}
				}
			}
		}
		else {
			// listFiles returns null for an unreadable directory or a non-directory, which is
			// skipped here.
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				if (f.isDirectory()) {
					boolean isPluginFolder = f.getName().equals("BD_CellView_Lens");
					findNeuralNetModelsDeep(f, isPluginFolder, newModels);
				}
			}			
		}
	}

	/**
	 * Writes a TrainingPopulations root with one Population element per plugin, holding the
	 * sample's short file name and the population path. An empty list writes an empty root.
	 */
	public void saveTrainingPopsFile(File file, List<BD_CellView_Lens> selectedTrainers) {
		SElement elem = new SElement("TrainingPopulations");
		for (BD_CellView_Lens plugin : selectedTrainers) {
			SElement popElem = new SElement("Population");
			Sample sample = plugin.getSample(getWorkspace());			
			popElem.setString("sample", sample.getShortFilename());
			popElem.setString("path", plugin.popPath);
			elem.addContent(popElem);
		}
		new XMLUtil().write(elem, file);
	}
	
	
	public void saveModelSettingsFile(File file, TrainingModelRunConfig config) {
		SElement elem = new SElement("TrainingModel");
		elem.addContent(config.getElement());
		new XMLUtil().write(elem, file);
	}
	
	/**
	 * The removal event fires even when the folder no longer exists, so listeners still drop the
	 * model.
	 */
	public void deleteModel(ML_TrainingRun model) {
		File modelFolder = model.getRunFolder();
		if (modelFolder.exists()) {
			FileUtil.deleteDir(modelFolder);
		}
			
		ML_GUI_Mgr.getInstance(mlMgr.workspace).firePropertyChange(
				mlMgr.workspace, ML_Operation.NeuralNetModelRemoved,
				null, model);	}


}
