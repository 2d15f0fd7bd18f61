/*
 * Ties a training run folder to two XML records of it. The public constructor writes modelInfo.xml
 * from the run config, the image filters of the first lens and each lens's element. createModelRun
 * reads that file back, plus runInfo.xml when present, for a folder that already exists. Other
 * methods derive state from files in the folder: trainingOutput.txt marks a finished run,
 * SavedModel.keras a saved model, and PNG plots and example images feed the layout. The
 * build...Table methods turn runInfo, modelInfo and the report part of the output into HTML
 * tables, which buildFigsForLayout stacks top to bottom into one FigGroup for an Editor.
 */
package com.fensaza.plugins.model.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.ImageFilters;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.fensaza.plugins.util.ml.TrainingModelRunConfig;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.Sample;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigImage;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.util.Pair;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/** represents a folder holding the training code, inputs, outputs for a run
 */
public class ML_TrainingRun {

	/**
	 * Supplies the run folder, script file, timestamp and output flags; every file lookup below
	 * resolves against runConfig.runFolder, so it must be set before any of them is called.
	 */
	public TrainingModelRunConfig runConfig;
	/**
	 * Root TrainingModel element whose children are ModelRunConfig, then ImageFilters when any
	 * lens was given, then one BD_CellView_Lens element per lens.
	 */
	public SElement modelInfo;// info from the BD_CellView_Lens objects used to create this model
	
	/**
	 * Null until runInfo.xml exists in the run folder; while null, the accuracy, duration, class
	 * name and population queries return zeros or empty results.
	 */
	public SElement runInfo;// info from the output of the training PY
	/**
	 * Cached result of getRunOutput; once set it is not recomputed, so a first call made before
	 * the output file exists keeps the placeholder text.
	 */
	private String runOutput;

	/**
	 * runConfig is assigned before writeFile because writeFile takes the target folder and run
	 * name from it.
	 */
	public ML_TrainingRun(TrainingModelRunConfig runConfig, List<BD_CellView_Lens> dataNGateModels, Workspace ws) {
		this.runConfig = runConfig;
		writeFile(dataNGateModels, ws);
	}
	/**
	 * Reached only through createModelRun, after modelInfo.xml has been found in the folder.
	 */
	private ML_TrainingRun(File runFolder){
		readModelInfoFromFolder(runFolder);
	}
	/**
	 * A folder without modelInfo.xml yields null instead of a run.
	 */
	public static ML_TrainingRun createModelRun(File runFolder) {
		File modelInfoFile = new File(runFolder,"modelInfo.xml");
		if(!modelInfoFile.exists())
			return null;
		return new ML_TrainingRun(runFolder);
	}
	public String getName() {
		return runConfig.runFolder.getName();
	}

	/**
	 * runConfig is rebuilt from the ModelRunConfig child, and the runName stored on the root
	 * element overrides the config's own name, which stays as the default when the attribute is
	 * absent.
	 */
	private void readModelInfoFromFolder(File runFolder) {
		XMLUtil xml = new XMLUtil();
		File modelInfoFile = new File(runFolder,"modelInfo.xml");
		if(modelInfoFile.exists()) {
			modelInfo = xml.fileToElement(modelInfoFile);
			SElement runConfigElement = modelInfo.getChild("ModelRunConfig");
			runConfig = new TrainingModelRunConfig(runConfigElement);
			runConfig.runName = modelInfo.getString("runName",runConfig.runName);
		}
		// runInfo.xml is looked up in the folder stored in the config, not in the runFolder
		// argument.
		File runInfoFile = new File(runConfig.runFolder,"runInfo.xml");
		if(runInfoFile.exists())
			runInfo = xml.fileToElement(runInfoFile);
	}

	/**
	 * Overwrites modelInfo.xml in the run folder; runName is taken from the run folder's name.
	 */
	private void writeFile(List<BD_CellView_Lens> dataNGateModels, Workspace ws) {
		File modelInfoFile = new File(runConfig.runFolder,"modelInfo.xml");
		modelInfo = new SElement("TrainingModel");
		modelInfo.setString("runName", runConfig.runFolder.getName());
		modelInfo.addContent(runConfig.getElement());
		// The filter set comes from the first lens only, via the ML_Mgr for this workspace; with
		// an empty list no ImageFilters child is written, so getImageChannels later returns null
		// and the filter table shows None.
		if(!dataNGateModels.isEmpty()) {
			ImageFilters channels = ML_Mgr.getInstance(ws).getCurrentImageFilters(dataNGateModels.get(0));
			modelInfo.addContent(channels.getElement());
		}
		for(BD_CellView_Lens d : dataNGateModels){
			SElement modelElem = d.getElement();
			modelInfo.addContent(modelElem);
		}
		XMLUtil xml = new XMLUtil();
		xml.write(modelInfo, modelInfoFile);
	}
	
	/**
	 * Only the presence of trainingOutput.txt is checked, not its contents.
	 */
	public boolean isRunDone() {
		File outputFile = getRunOutputFile();
		return outputFile.exists();
	}
	
	public boolean isRunSaved() {
		File neuralNetOutputFile = new File(runConfig.runFolder, "SavedModel.keras");
		return neuralNetOutputFile.exists();
	}
	
	public File getRunOutputFile() {
		return new File(runConfig.runFolder, "trainingOutput.txt");
	}
	public File getRunFolder() {
		return runConfig.runFolder;
	}
	/**
	 * Copies only the lines between pairs of "# REPORT" marker lines, dropping the markers; each
	 * closing marker adds a blank line. Example: lines "a", "# REPORT", "Layer:Params", "#
	 * REPORT", "b" give "Layer:Params\n\n". Several report blocks are concatenated.
	 */
	public String getRunOutput() {
		if(runOutput==null) {
			// Set first so that a missing file and a failed read both leave this placeholder, and
			// so the cache is non-null and the file is read at most once.
			runOutput = "Training run output not found";
			File outputFile = getRunOutputFile();
			if(outputFile.exists()) {
				StringWriter sWriter = new StringWriter();
				try {
					boolean inReport = false;
					BufferedReader in = new BufferedReader(new FileReader(outputFile));
					String line = in.readLine();
					while(line!=null) {
						// startsWith lets a marker line carry trailing text, which is discarded;
						// each marker flips between outside and inside a report.
						if(line.startsWith("# REPORT")) {
							inReport = !inReport;
							if(!inReport) sWriter.append("\n");
						} else if(inReport) {
							sWriter.append(line).append("\n");
						}
						line = in.readLine();
					}
					in.close();
					runOutput = sWriter.toString();
				} catch (Exception e) {}			
			}
		}
		return runOutput;
	}

	/**
	 * Builds one entry per BD_CellView_Lens child of runInfo: sample short filename without
	 * ".fcs", a slash, then the population path, paired with its training image count. Example:
	 * sample "donor1.fcs" and path "Lymphocytes/CD3" give "donor1/Lymphocytes/CD3". Empty when
	 * runInfo is null.
	 */
	public List<Pair<String, Integer>> getTrainingPopulationPaths(Workspace ws) {
		List<Pair<String, Integer>> paths = new ArrayList<>();
		if(runInfo==null)
			return paths;
		for(SElement dataNGateTrainerElem : runInfo.getChildren("BD_CellView_Lens")) {
			String sampleID = dataNGateTrainerElem.getString("sampleID");
			Sample s = ws.getSampleMgr().findSampleForID(sampleID);
			// A sample ID not found in the workspace gives an empty name, so the entry starts with
			// "/".
			String fileName = s==null ? "" : s.getShortFilename();
			// Only an exact lowercase ".fcs" suffix is stripped; other extensions stay.
			if(fileName.endsWith(".fcs")) fileName = fileName.substring(0, fileName.length()-4);
			
			fileName += "/";
			String popPath = fileName + dataNGateTrainerElem.getString("path");
			int numImages =  dataNGateTrainerElem.getInt("numTrainingImages");
			paths.add(new Pair<>(popPath,numImages));
		}
		return paths;
	}
	
	/**
	 * Commas in population names become spaces so each name fits in the comma-separated list; the
	 * TreeSet sorts names and drops duplicates. Example: "B", "A,x", "B" give "'A x', 'B', " with
	 * a trailing comma and space. Empty when runInfo is null or has no lens children.
	 */
	public String getSortedClassNamesString() {
		String classNamesList = "";
		SortedSet<String> nameSet = new TreeSet<>();
		if(runInfo!=null) {
			for(SElement dataNGateTrainerElem : runInfo.getChildren("BD_CellView_Lens")) {
				String className = dataNGateTrainerElem.getString("population");
				className = className.replaceAll(",", " ");
				nameSet.add(className);
			}
		}
		for(String name : nameSet)
			classNamesList+= "'" + name + "', ";
		return classNamesList;
	}
	public double[] getAccuracyStats() {
		// Order is accuracy, validation accuracy, loss, validation loss; all four stay zero when
		// runInfo is null.
		double[] stats = new double[4];
		if(runInfo!=null) {
			stats[0] = runInfo.getDouble("accuracy");
			stats[1] = runInfo.getDouble("valAccuracy");
			stats[2] = runInfo.getDouble("loss");
			stats[3] = runInfo.getDouble("valLoss");
		}
		return stats;
	}
	public String getModelScriptFilePath() {
		return runConfig.neuralNetworkCreationFile.getAbsolutePath();
	}
	
	/**
	 * Reads modelInfo, as written when the run was created, not runInfo; one id per lens in file
	 * order.
	 */
	public List<String> getTrainerIds(){
		List<String> trainerIds = new ArrayList<>();
		for(SElement e : modelInfo.getChildren("BD_CellView_Lens")) {
			String id = e.getString("id");
			trainerIds.add(id);
		}
		return trainerIds;
	}
	public File getLossCurvesFile() {
		// Prefers the run-named plot, e.g. "lossCurves.run7.png" for folder run7, then falls back
		// to "lossCurves.png"; null if neither exists.
		File lossCurvesFile = new File(runConfig.runFolder, "lossCurves." + getName() + ".png");
		if(!lossCurvesFile.exists())
			lossCurvesFile = new File(runConfig.runFolder, "lossCurves.png");
		if(lossCurvesFile.exists())
			return lossCurvesFile;
		return null;
	}
	/** Path of the loss curves plot drawn for this run (see EpochPlotPainter.createPlotFile). */
	public String getLossCurvesFilePath() {
		// Unlike getLossCurvesFile, gives the run-named path whether or not the file exists, with
		// no fallback.
		return new File(runConfig.runFolder, "lossCurves." + getName() + ".png").getAbsolutePath();
	}
	/** Path of the accuracy curves plot drawn for this run (see EpochPlotPainter.createPlotFile). */
	public String getAccuracyCurvesFilePath() {
		// Same as getLossCurvesFilePath: the run-named path, whether or not it exists.
		return new File(runConfig.runFolder, "accuracyCurves." + getName() + ".png").getAbsolutePath();
	}
	/** Size of the accuracy and loss curves plots. */
	public static Dimension getAccuracyLossCurvesPlotsDimension() {
		// A new Dimension per call, so a caller changing it affects no other caller.
		return new Dimension(600, 400);
	}
	/**
	 * Same lookup order as getLossCurvesFile: run-named plot, then "accuracyCurves.png", else
	 * null.
	 */
	public File getAccuracyCurvesFile() {
		File accuracyCurvesFile = new File(runConfig.runFolder, "accuracyCurves." + getName() + ".png");
		if(!accuracyCurvesFile.exists())
			accuracyCurvesFile = new File(runConfig.runFolder, "accuracyCurves.png");
		if(accuracyCurvesFile.exists())
			return accuracyCurvesFile;
		return null;
	}
	
	/**
	 * Builds a new ImageFilters from the stored element on each call; null when modelInfo is
	 * absent or has no ImageFilters child.
	 */
	public ImageFilters getImageChannels() {
		if(modelInfo == null)
			return null;
		SElement channelsElem = modelInfo.getChild("ImageFilters");
		if(channelsElem == null)
			return null;
		return new ImageFilters(channelsElem);
	}
	
	/**
	 * "None" covers a missing modelInfo, a missing ImageFilters child and a missing name
	 * attribute.
	 */
	public String getImageChannelsName() {
		if(modelInfo == null)
			return "None";
		SElement channelsElem = modelInfo.getChild("ImageFilters");
		if(channelsElem == null)
			return "None";
		return channelsElem.getString("name", "None");
	}
	@Override public String toString() {
		return getName();
	}
	
	/**
	 * The base is three levels above the network creation script. Example: script /a/b/c/d/net.py
	 * gives base /a/b, so run folder /a/b/runs/r1 shows as ".../runs/r1"; a folder outside the
	 * base is shown in full.
	 */
	public String getRunFolderString() {
		String basePath = runConfig.neuralNetworkCreationFile.getParentFile().getParentFile().getParent();
		String runPath = getRunFolder().getAbsolutePath();
		if(runPath.startsWith(basePath))
			runPath = "..." + runPath.substring(basePath.length());
		return runPath;
	}
	public String getTimestampString() {
		return ML_GUI_Mgr.getTimestampString(runConfig.timestamp);
	}

	public String getDurationString() {
		if(runInfo == null)
			return "";
		// The end time defaults to 0 when runInfo lacks endTimestamp.
		long endTime = runInfo.getLong("endTimestamp", 0);
		return ML_GUI_Mgr.getDurationString(runConfig.timestamp, endTime);
	}

	/**
	 * Three-column table: the header spans all columns, and each population row has an empty first
	 * cell as indent, then path, then image count.
	 */
	public String buildTrainingPopulationsDescriptionTable(Workspace ws) {
		StringWriter sWriter = new StringWriter();
		sWriter.append("<table><tr><td colspan=\"3\"><b>");
		sWriter.append("Training populations");
		sWriter.append("</b></td></tr>");

		List<Pair<String, Integer>> paths = getTrainingPopulationPaths(ws);
		for(Pair<String, Integer> s : paths) {
			sWriter.append("<tr><td></td>");
			sWriter.append("<td>").append(s.getKey()).append("</td>");
			sWriter.append("<td>(").append(Integer.toString(s.getValue())).append(" images)</td>");
			sWriter.append("</tr>");
		}
		sWriter.append("</table>");
		return sWriter.toString();
	}
	/**
	 * Each non-empty line of the report becomes a row, split on ':' into cells; the first row is
	 * underlined as column headers. StringTokenizer skips empty tokens, so the blank lines left by
	 * report markers add no rows and repeated colons add no empty cells. Example:
	 * "Layer:Output:Params" then "conv1:(32,32):896" gives one underlined row and one plain row of
	 * three cells. Without a report, the placeholder text becomes a single underlined row.
	 */
	public String buildNeuralNetDescriptionTable() {
		StringWriter sWriter = new StringWriter();
		String runOutput = getRunOutput();
		StringTokenizer neuralNetDescriptionTokenizer = new StringTokenizer(runOutput, "\n");
		sWriter.append("<table>");
		sWriter.append("<tr><td colspan=\"3\"><b>Neural Network</b></td></tr>");
		boolean isBoldFirstRow = true;
		while(neuralNetDescriptionTokenizer.hasMoreTokens()) {
			String nextLine = neuralNetDescriptionTokenizer.nextToken();
			StringTokenizer layerTokenizer = new StringTokenizer(nextLine,":");
			sWriter.append("<tr><td></td>");; // add padding for the header (Neural Network) line
			while(layerTokenizer.hasMoreTokens()) {
				String layerParam = layerTokenizer.nextToken();
				sWriter.append("<td>");
				if(isBoldFirstRow) sWriter.append("<u>");
				sWriter.append(layerParam);
				if(isBoldFirstRow) sWriter.append("</u>");
				sWriter.append("</td>");
			}
			sWriter.append("</tr>");
			isBoldFirstRow = false;
		}
		sWriter.append("</table>");
		return sWriter.toString();
	}
	/**
	 * The last filter entry is treated as an overlay. When it is enabled, is the selected channel
	 * and no multi-channel output flag is set, every enabled channel is listed; otherwise only
	 * enabled channels equal to the selected channel are listed. Disabled channels are never
	 * listed.
	 */
	public String buildImageFiltersDescriptionTable() {
		StringWriter sWriter = new StringWriter();
		sWriter.append("<table><tr><td colspan=\"2\"><b>");
		sWriter.append("Filters Set: ");
		sWriter.append("</b></td>");
		ImageFilters channels = getImageChannels();
		// getImageChannels can return null when modelInfo has no ImageFilters element, and the
		// table then shows "None".
		if(channels == null)
			return sWriter.append("<td>None</td></tr></table>").toString();
		sWriter.append("<td>").append(channels.name);
		sWriter.append("</td></tr>");
		sWriter.append("<tr><td></td><td><u>Channel</u></td><td><u>Filters</u></td></tr>");
		boolean isMultiChannel = 
			 runConfig.outputMultiChannelData || runConfig.outputMultiChannelDataInterleaved || runConfig.outputRawMultiChannelData;
		// Null for an empty filter set, which keeps the flag below false.
		ChannelFilters overlayChannel = channels.isEmpty() ? null : channels.get(channels.size()-1);
		boolean skipSingleChannels = 
				(overlayChannel!=null) && overlayChannel.enabled && (overlayChannel.channel == channels.selectedChannel) && !isMultiChannel;
		for(ChannelFilters singleChannelFilters : channels) {
			boolean isSelectedChannel = singleChannelFilters.channel == channels.selectedChannel;
			if(!singleChannelFilters.enabled) continue;
			// Example: enabled channels 1, 2 and 3 with 3 selected and last, and no multi-channel
			// flag, give three rows; with outputMultiChannelData set, only channel 3's row
			// remains.
			if(skipSingleChannels || isSelectedChannel) {
				sWriter.append("<tr><td></td><td>").append(singleChannelFilters.channelName).append("</td><td>");
				if(singleChannelFilters.isEmpty()) {
					sWriter.append("None");
				} else
					for(PixelsFilter f : singleChannelFilters) {
						// Exposure filters are left out of the description unless the exposure
						// filter is enabled in ML_GUI_Mgr.
						if(f.operation == ImagePixelsOperation.Exposure && !ML_GUI_Mgr.enableExposureFilter)
							continue;
						sWriter.append(f.getShortDescription()).append(" ");
					}
				sWriter.append("</td></tr>");
			}
		}
		sWriter.append("</table>");
		return sWriter.toString();
	}
	/**
	 * Duration is empty while runInfo is absent.
	 */
	public String buildModelDescriptionTable() {
		StringWriter sWriter = new StringWriter();
		sWriter.append("<table><tr><td colspan=\"3\"><b>Model Info:</b></td></tr>");
		sWriter.append("<tr><td></td><td>Date</td><td>").append(getTimestampString()).append("</td></tr>");
		sWriter.append("<tr><td></td><td>Duration</td><td>").append(getDurationString()).append("</td></tr>");
		sWriter.append("<tr><td></td><td>Folder</td><td>").append(getRunFolderString()).append("</td></tr>");
		sWriter.append("</table>");
		return sWriter.toString();
	}

	/**
	 * Uses existingTrainingInputsFolder when it is set and exists, else runFolder/training;
	 * collects files named example*.png at the top level only, in listFiles order. Empty when
	 * neither folder exists.
	 */
	public List<File> findExampleImageFiles() {
		List<File> result = new ArrayList<>();
		File exampleImagesFolder = runConfig.existingTrainingInputsFolder;
		if(exampleImagesFolder == null || !exampleImagesFolder.exists())
			exampleImagesFolder = new File(runConfig.runFolder, "training");
		if(!exampleImagesFolder.exists())
			return result;
		for(File f : exampleImagesFolder.listFiles()) {
			if(f.isDirectory())
				continue;
			if(f.getName().startsWith("example") && f.getName().endsWith(".png"))
				result.add(f);
		}
		return result;
	}
	/**
	 * All four optional sections are included.
	 */
	public FigGroup buildFigsForLayout(Editor ed) {
		return buildFigsForLayout(ed, true, true, true, true);
	}
	/**
	 * Only the header, training populations and filters sections.
	 */
	public FigGroup buildFigs(Editor ed) {
		return buildFigsForLayout(ed, false, false, false, false);
	}
	/**
	 * A Point cursor stacks figs downward, each placed at the cursor and the cursor then moved by
	 * that fig's height plus a gap. Section order is fixed: header, populations, filters, then
	 * example images, network table, plots and model info as flagged.
	 */
	public FigGroup buildFigsForLayout(Editor ed, boolean includeExampleImages, boolean includeCNNDescr, boolean includePlots, boolean includeModelDescr) {
		FigList figList = new FigList(new Fig[0]);
		Point location = new Point();
		Font font = FontUtil.SansSerif14;
		Font headerFont = new Font("SansSerif",Font.BOLD,20);
		String headerDescription = "Neural Net Model: " + getName();
		FigStyledText dataText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, headerDescription);
		dataText.setFont(headerFont);
		dataText.setAutoFitToText(true);
		figList.add(dataText);
		location.move(location.x, location.y + dataText.getHeight() + 10);

		FigStyledText trainingPopsDescriptionText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildTrainingPopulationsDescriptionTable(ed.getWorkspace()));
		trainingPopsDescriptionText.setFont(font);
		trainingPopsDescriptionText.setAutoFitToText(true);
		figList.add(trainingPopsDescriptionText);
		location.move(location.x, location.y + trainingPopsDescriptionText.getHeight());
		
		FigStyledText filtersDescriptionText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildImageFiltersDescriptionTable());
		filtersDescriptionText.setFont(font);
		filtersDescriptionText.setAutoFitToText(true);
		figList.add(filtersDescriptionText);
		location.move(location.x, location.y + filtersDescriptionText.getHeight());
		
		if(includeExampleImages) {
			String exampleImagesHeaderDescription = "Example training images";
			dataText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, exampleImagesHeaderDescription);
			dataText.setFont(font);
			dataText.setAutoFitToText(true);
			figList.add(dataText);
			// Example images are indented 20 px to the right of the section header.
			location.move(location.x + 20, location.y + dataText.getHeight() + 10);
			
			List<File> exampleFiles = findExampleImageFiles();
			boolean isMultiChannel = runConfig.outputMultiChannelData;
			int figsHeight = 0;
			for(File f : exampleFiles) {
				try {
					URL fileUrl = f.toURI().toURL();
					FigImage img = ML_GUI_Mgr.makeFigImage(location, fileUrl, ed);
					// An image that cannot be made is skipped without moving the cursor.
					if(img == null)
						continue;
					figList.add(img);
					// Multi-channel images stack vertically, others run in a row, 5 px apart; e.g.
					// 64 px wide images in a row advance x by 69 each.
					int xMove = isMultiChannel ? 0 : (img.getWidth()+5);
					int yMove = isMultiChannel ? (img.getHeight()+5) : 0;
					// Records only the first image's height plus 5, which serves as the row height
					// in the row layout.
					if(figsHeight == 0)
						figsHeight = img.getHeight() + 5;
					location.move(location.x + xMove, location.y + yMove);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			// Returns x to 0, undoing the indent and row offsets, and moves below the images by
			// figsHeight plus 20.
			location.move(0, location.y + figsHeight + 20);
		}

		if(includeCNNDescr) {
			FigStyledText deepLearningDescriptionText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildNeuralNetDescriptionTable());
			deepLearningDescriptionText.setFont(font);
			deepLearningDescriptionText.setAutoFitToText(true);
			figList.add(deepLearningDescriptionText);
			location.move(location.x, location.y + deepLearningDescriptionText.getHeight() + 20);
		}

		if(includePlots) {
			try {
				// Loss plot comes first, then accuracy; each is added only when its file exists
				// and its image could be made.
				File lossCurvesFile = getLossCurvesFile();
				if(lossCurvesFile != null) {
					URL lossCurvesUrl = lossCurvesFile.toURI().toURL();
					FigImage lossImg = ML_GUI_Mgr.makeFigImage(location, lossCurvesUrl, ed);
					if(lossImg != null) {
						figList.add(lossImg);
						location.move(location.x, location.y + lossImg.getHeight()+5);
					}
				}
				File accuracyCurvesFile = getAccuracyCurvesFile();
				if(accuracyCurvesFile != null) {
					URL accuracyCurvesUrl = accuracyCurvesFile.toURI().toURL();
					FigImage accuracyImg = ML_GUI_Mgr.makeFigImage(location, accuracyCurvesUrl, ed);
					if(accuracyImg != null) {
						figList.add(accuracyImg);
						location.move(location.x, location.y + accuracyImg.getHeight()+5);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		if(includeModelDescr) {
			FigStyledText modelDescriptionText = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildModelDescriptionTable());
			modelDescriptionText.setFont(font);
			modelDescriptionText.setAutoFitToText(true);
			figList.add(modelDescriptionText);
			location.move(location.x, location.y + modelDescriptionText.getHeight() + 20);
		}

		return new FigGroup(ed,figList, false,true, 0);
	}
	/**
	 * Population names in runInfo order; empty names are dropped, while duplicates and commas are
	 * kept, unlike getSortedClassNamesString.
	 */
	public List<String> getClassNames() {
		List<String> result = new ArrayList<>();
		if(runInfo==null)
			return result;
		for(SElement e : runInfo.getChildren("BD_CellView_Lens")) {
			String className = e.getString("population");
			if(!className.isEmpty())
				result.add(className);
		}
		return result;
	}
}
