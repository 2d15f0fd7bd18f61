/*
 * Loads a set of ready-made classification models from a JSON task list and turns each task into a
 * training-run object that points at one shared weights file; runs can also be rebuilt from saved
 * XML elements. readDragonflyModels fills the static map keyed by model name, and getModelsMap
 * returns that map, so lookups find nothing until the JSON has been read. The instance methods
 * supply HTML snippets and a layout figure group describing a model and its class labels, and
 * several of them return fixed text.
 */
package com.fensaza.plugins.model.ml.dfly;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.config.dfly.DragonflyTrainingModelRunConfig;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ml.ScriptFileMgr;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ML_DragonflyTrainingRun extends ML_TrainingRun {

	public File dragonflyModelFile;
	
	public String modelName;
	
	public String taskName;

	public int taskId = -1;
	
	public List<String> classLabels = new ArrayList<>();
	
	/**
	 * Shared by every instance and keyed by model name, so a later task with the same name
	 * replaces the earlier entry; TreeMap keeps the names sorted.
	 */
	public static Map<String,ML_DragonflyTrainingRun> modelsMap = new TreeMap<>();
	
	/**
	 * Only the first entry is read, in readDragonflyModels.
	 */
	public static String[] dragonflyModelFileNames = {
		"checkpoint-epoch26.resnet34",
	};


	
	/**
	 * Each object in the "tasks" array becomes one run, and that run is stored under its "name".
	 * If "tasks" is absent, the method returns with the map unchanged. A JSONException is printed
	 * and ends the loop, so runs added before it stay in the map.
	 */
	public static void readDragonflyModels(File jsonFile) {
		String jsonStr = FileUtil.readFile(jsonFile);
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray modelsJSON = json.optJSONArray("tasks");
			if (modelsJSON==null) return;
			for (int k=0;k<modelsJSON.length();k++) {
				JSONObject obj = modelsJSON.optJSONObject(k);
				String name = obj.optString("name");
				String taskName = obj.optString("taskName");
				// A task without a numeric "id" gets -1, the same default as the field.
				int taskId = obj.optInt("id", -1);
				JSONArray classes = obj.optJSONArray("classes");
				List<String> labels = new ArrayList<String>();
				if (classes!=null) {
					for (int i=0;i<classes.length();i++) {
						labels.add(classes.getString(i));
					}
				}
				DragonflyTrainingModelRunConfig config = new DragonflyTrainingModelRunConfig(name);
				config.taskName = taskName;
				
				// Each label plus ", " is appended to whatever classNames already holds, so labels
				// A and B add "A, B, " with a trailing separator.
				for (String s : labels) {
					config.classNames = config.classNames + s + ", ";
				}
				
				
				ML_DragonflyTrainingRun run = new ML_DragonflyTrainingRun(config);
				run.modelName = name;
				run.taskName = taskName;
				run.taskId = taskId;
				run.classLabels = labels;
				String dragonflyModel = dragonflyModelFileNames[0]; // a single model weights file is supported
				
				
				File modelsFolder = ScriptFileMgr.getDragonflyModelsFolder();
				// Every run loaded here points to the same weights file inside the models folder.
				run.dragonflyModelFile = new File(modelsFolder, ScriptFileMgr.getDragonflyModelWeightsName(dragonflyModel));

				modelsMap.put(name,run);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public static Map<String, ML_DragonflyTrainingRun> getModelsMap() {
		return modelsMap;
	}
	
	/**
	 * Only the name and the non-empty "name" attributes of the "Labels" children are restored.
	 * taskName, taskId and dragonflyModelFile keep their defaults, so getModelScriptFilePath on
	 * such a run reports "unknown".
	 */
	public static ML_DragonflyTrainingRun fromElement(SElement elem) {
		DragonflyTrainingModelRunConfig config = new DragonflyTrainingModelRunConfig(elem.getString("name"));
		ML_DragonflyTrainingRun result = new ML_DragonflyTrainingRun(config);
		result.modelName = config.runName;
		List<SElement> children = elem.getChildren("Labels");
		for (SElement child : children) {
			String label = child.getString("name");
			if (label.isEmpty()==false) {
				result.classLabels.add(label);
			}
		}
		return result;
	}
	
	public ML_DragonflyTrainingRun(DragonflyTrainingModelRunConfig config) {
		super(config,null,null);
	}
	
	@Override
	public String getName() {
		return runConfig.runName;
	}

	@Override
	protected void writeFile(List<BD_CellView_Lens> trainers, Workspace ws) {
		
	}

	@Override
	public String getModelScriptFilePath() {
		// "unknown" covers runs built without a weights file, such as those from fromElement.
		return this.dragonflyModelFile==null ? "unknown" : dragonflyModelFile.getAbsolutePath();
	}

	@Override
	public String buildTrainingPopulationsDescriptionTable(Workspace ws) {
		return "";
	}

	@Override
	public String buildNeuralNetDescriptionTable() {
		return "<div>This network uses the foundation model to perform classification.</div>";
	}

	@Override
	public String getNeuralNetworkName() {
		return this.modelName;
	}

	@Override
	public String buildImageFiltersDescriptionTable() {
		return "<div>This model uses the lightloss and fsc/ssc imaging channel raw data.</div>";
	}

	@Override
	public String buildModelDescriptionTable() {
		return "<div>The classification is determined by one of the mult-head models chosen.</div>";
	}

	/**
	 * Stacks the run name as a 20pt bold header above a comma-separated list of the labels. It
	 * adds the group to the editor's fig layer before returning it. The include flags do not
	 * change what is built.
	 */
	@Override
	public FigGroup buildFigsForLayout(Editor ed,
			boolean includeExampleImages, boolean includeCNNDescr,
			boolean includePlots, boolean includeModelDescr) {
		FigList figList = new FigList(new Fig[0]);
		Point location = new Point();

		Font font = FontUtil.SansSerif14;
		Font headerFont = new Font("SansSerif", Font.BOLD, 20);

		String headerHtml = getName();
		FigStyledText modelHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, headerHtml);
		modelHeader.setFont(headerFont);
		// Auto-fit runs before getHeight is read, so the next line's offset follows the fitted
		// header height plus a 10-pixel gap.
		modelHeader.setAutoFitToText(true);
		figList.add(modelHeader);
		location.move(location.x, location.y + modelHeader.getHeight() + 10);

		final StringWriter writer = new StringWriter();
		for (int i = 0; i < this.classLabels.size(); ++i) {
			writer.append(this.classLabels.get(i));

			// A separator goes only between labels, so ["A","B","C"] gives "A, B, C" with no
			// trailing comma, unlike classNames.
			if (i < this.classLabels.size() - 1) {
				writer.append(", ");
			}
		}

		final FigStyledText trainingPopsDescriptionText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, writer.toString());
		trainingPopsDescriptionText.setFont(font);
		trainingPopsDescriptionText.setAutoFitToText(true);
		figList.add(trainingPopsDescriptionText);
		location.move(location.x, location.y + trainingPopsDescriptionText.getHeight());

		final FigGroup group = new FigGroup(ed, figList, false, true, 0);
		ed.getFigLayer().addFigID(group);
		return group;
	}

	@Override
	public String getSortedClassNamesString() {
		// Returns the config string unchanged; for runs loaded from JSON, this is the list built
		// in readDragonflyModels, trailing ", " included.
		return this.runConfig.classNames;	
	}

	@Override
	public boolean isDragonfly() {
		return true;
	}
	

}
