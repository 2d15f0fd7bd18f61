package com.fensaza.plugins.model.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.util.ml.ML_PluginUtility;
import com.fensaza.plugins.util.ml.PredictionModelRunConfig;
import com.treestar.fensaza.charting.FigChartBox;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigFactory;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigList;
import com.treestar.layout.presentation.FigStyledText;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.xml.SElement;
import com.treestar.lib.xml.XMLUtil;

import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is meant to hold info about an individual probability prediction run.
 * It is built from a top level ML model run folder.
 *
 */
public class ML_PredictionRun
{
	/** the info found in the runInfo.xml */
	public SElement runInfo;
	/** the model run config  */
	public PredictionModelRunConfig modelRunConfig;
	/** the model Run for this prediction run  */
	public ML_TrainingRun modelRun;
	public PopNode node; //used for display in the main table

	/** This is the tree path for display */
	public String pathString;
	
	/** the model run output captured during running into a file and then here into a string  */
	private String runOutput;

	/** Holds the model data of interest (ex: thresholds and predicted gates)  */
	public PredictionRun predictionRun;  // the name and threshold are duplicates in the predictionRun (so should match)
	

	
	public ML_PredictionRun(File folder, ML_Mgr mgr) 
	{
		readModelInfoFromFolder(folder, mgr);
	}


	/**
	 * Reads in the file info and returns the new ML_PredictionRun obj.
	 * If the folder has no runInfo.xml, returns null
	 * From a ml_run folder in dot ml, it builds the related obj
	 */
	public static ML_PredictionRun createPredictionRun(File folder, ML_Mgr mgr)
	{
		File file = new File(folder, "runInfo.xml");
		if(!file.exists())
			return null;

		return new ML_PredictionRun(folder, mgr);
	}


	/**
	 * This reads in the config info from the folder and sets the members.
	 * 
	 * @param folder    expects a valid machine_learning model folder
	 */
	private void readModelInfoFromFolder(File folder, ML_Mgr mgr)  
	{
		// Reads in our info
		File file = new File(folder, "runInfo.xml");
		if(file.exists())
		{
			runInfo = new XMLUtil().fileToElement(file);
			SElement configElem = runInfo.getChild("ModelRunConfig");
			if(configElem != null)
			{
				modelRunConfig = new PredictionModelRunConfig();
				modelRunConfig.setElement( configElem );
				if(modelRunConfig.modelFolder.exists())
				{
					modelRun = ML_TrainingRun.createModelRun(modelRunConfig.modelFolder);
				}
			}
		}
		
		// Finds our predicted ExternalPopNode which gives us our plugin settings
		ExternalPopNode eNode = ML_Mgr.findExternalPopNode( mgr.workspace, folder.getParentFile().getName() );
		if(eNode != null) {
			node = eNode.getParentPop();
			SElement elem = eNode.getElement().getChild("BD_CellView_Lens");
			if(elem != null) {
				BD_CellView_Lens plugin = new BD_CellView_Lens();
				plugin.setElement(elem);
				pathString = plugin.getPathForDisplay(node.getWorkspace(), false);
			}
		}
		
		// Requires runInfo.xml with a ModelRunConfig element and an existing model folder;
		// otherwise modelRunConfig or modelRun is null and predictionRun stays null.
		if(modelRunConfig != null && modelRun != null)
		{
			double threshold = modelRunConfig.probabilityThresholdValue;

			predictionRun = ML_PluginUtility.getPredictionRun( runInfo.getChild("PredictionInfo"), modelRun.runConfig.runName, threshold);
		}
	}

	/** Gets a File object which represents the output file of the prediction run */
	public File getRunOutputFile() {
		return new File (modelRunConfig.scriptFolder, "predictOutput.txt" );
	}

	
	/** Reads the prediction output file once and returns its contents */
	public String getRunOutput() {
		// Cached after the first call, including the not-found message, so a file created later is
		// not picked up.
		if(runOutput == null) {
			runOutput = "Prediction output not found";
			File file = getRunOutputFile();
			if(file.exists()) {
				runOutput  =  FileUtil.readFile(file);
			}
		}
		return runOutput;
	}	
	


	/**
	 * This builds the string from the time of the run starting.
	 */
	public String getTimestampString()  // used when displaying it
	{
		return ML_GUI_Mgr.getTimestampString(runInfo.getLong("beginTimestamp", 0L));
	}


	/**
	 * This builds the HH:MM:SS string of the duration of the run.
	 */
	public String getDurationString()
	{
		// Only this method guards against a missing runInfo; the timestamp and folder getters do
		// not.
		if (runInfo == null)
			return "";
		else
		{
			long begin = runInfo.getLong("beginTimestamp", 0L);
			long end = runInfo.getLong("endTimestamp", 0L);
			return ML_GUI_Mgr.getDurationString(begin, end);
		}	
	}


	
	
	/**
	 * This finds the number of classes that have thresholds and resulted in predicted gates.
	 */
	public int getNumberOfClasses()
	{
		if(predictionRun != null)
			return predictionRun.predictionGates.size();
		System.out.println("ML_PredictionRun.getNumberOfClasses did not have a predictionRun");
		return 0;
	}


	/**
	 * Gets the parameter names for this run from the predictionRun definition
	 */
	public List<String> getParameterNames()
	{
		if(predictionRun != null)
			return predictionRun.getParameterNames();
		System.out.println("ML_PredictionRun.getParameterNames did not have a predictionRun");
		return new ArrayList<String>();
	}	


	/**
	 * This returns the run script folder for this run.
	 * Gets it from the runConfig element that we stored.
	 */
	public File getRunFolder()
	{
		// Reads scriptFolder from the stored element rather than modelRunConfig, so it reflects
		// the saved path.
		SElement elem = runInfo.getChild("ModelRunConfig");
		String scriptFolderPath = elem.getString("scriptFolder");
		return new File(scriptFolderPath);
	}	

	/**
	 * This returns the run script folder for this prediction run, but we replace the folder's main path with ...
	 */
	public String getRunFolderString()  // used when displaying it
	{
		// remove the home directory
		String home = modelRunConfig.modelFolder.getParentFile().getParentFile().getParentFile().getParent();
		
	  	String run = getRunFolder().getAbsolutePath();
	  	if(run.startsWith(home)) {
	  		run = "..." + run.substring(home.length());
	  	}
		return run;
	}	
	
	
	/**
	 * This returns the threshold for gating the classes in this run.
	 */
	public double getProbabilityGatingThreshold()
	{
		if(predictionRun != null)
			return predictionRun.probabilityThresholdValue;
		System.out.println("ML_PredictionRun.getProbabilityGatingThreshold did not have a predictionRun");
		return 0.0;
	}


	/**
	 * This puts out an html table containing the date, duration and folder of the run
	 */
	public String buildPredictionDescriptionTable()
	{
		StringWriter sWriter = new StringWriter();
		sWriter.append("<table><tr><td colspan=\"3\"><b>Prediction Info:</b></td></tr>");
		
		sWriter.append("<tr><td></td><td>Date</td><td>").append(getTimestampString()).append("</td></tr>");
		sWriter.append("<tr><td></td><td>Duration</td><td>").append( getDurationString() ).append("</td></tr>");
		sWriter.append("<tr><td></td><td>Folder</td><td>").append( getRunFolderString() ).append("</td></tr>");
		
		sWriter.append("</table>");
		return sWriter.toString();
	}
	
	/**
	 * Build the graphs and text comments which document the prediction gates,
	 * including the prediction info table.
	 * Used for laying out in a figure in the main workspace 
	 * @param ed   Editor to create the figures within
	 *  
	 * @return FigGroup the main group
	 */
	public FigGroup buildFigsForLayout (Editor ed) {
		return buildFigsForLayout(ed, true);
	}
	
	/**
	 * Build the graphs and text comments which document the prediction gates,
	 * without the prediction info table
	 * @param ed   Editor to create the figures within
	 *  
	 * @return FigGroup the main group
	 */
	public FigGroup buildFigs (Editor ed) {
		return buildFigsForLayout(ed, false);
	}
	
	
	/**
	 * Build the graphs and text comments which document the prediction gates and gating threshold.
	 * Depending on parameter, the prediction info table is included.
	 * 
	 * @param ed   Editor to create the figures within
	 * @param includePredInfo   whether to add the prediction info table
	 *  
	 * @return FigGroup the main group
	 */
	public FigGroup buildFigsForLayout(Editor ed, boolean includePredInfo)
	{
		// Figures are stacked top to bottom by moving location after each one by its height plus a
		// gap.
		FigList figList = new FigList(new Fig[0]);
		Point location = new Point();
		
		Font font = FontUtil.SansSerif14;
		Font headerFont = new Font(Font.SANS_SERIF, Font.BOLD, 20);
		
		int xOffset = 90;
		

		// Model Template (Formatted) -Bold
		String headerHtml = pathString;
		FigStyledText modelHeader = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, headerHtml);
		modelHeader.setFont( headerFont );
		modelHeader.setAutoFitToText(true);
		figList.add(modelHeader);

		location.move(location.x, location.y + modelHeader.getHeight() + 10);

		// add gates and labels
		String gatesHeaderHtml = "Probability gated subpopulations";
		FigStyledText gatesHeader= FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, gatesHeaderHtml);
		gatesHeader.setFont( font );
		gatesHeader.setAutoFitToText(true);
		figList.add(gatesHeader);
		
		// Histograms are laid out in one row, starting 100 to the right.
		location.move(location.x+100, location.y+ gatesHeader.getHeight() + 30);
		int graphsHeight = 0;
		for(String pName : getParameterNames() ){
			String xAxisText = pName;
			for(String className : modelRun.getClassNames()) {
				// Commas in class names are compared as spaces against the parameter name; the
				// last matching class sets the label.
				if( pName.contains(  className.replaceAll(",", " ")  )){
					xAxisText ="Probability of "+className;  // for the X-axis label
				}
			}
			GraphSpec gs = new GraphSpec(pName, null, DisplayType.Histogram);
			gs.setShowGateNames(false);  // do not show the big gate vertical lines
			FigChartBox box = FigFactory.makeFigChartBox(location, null, node, ed, gs, true, false);
			box.adjustDependents();
			box.getChartAttributes().getGraphSpec().setLabel(xAxisText, true );
			figList.addWithDependents(box);
			location.move(location.x+ box.getWidth()+xOffset, location.y );
			// Row height is taken from the first graph only, plus 100 for its labels.
			if(graphsHeight == 0) {
				graphsHeight = box.getHeight()+100;
			}
		}

		// The threshold text restarts at the left edge below the graph row.
		location.move(0, location.y+graphsHeight);
		String thresholdString = "Gating Threshold: "+Double.toString(getProbabilityGatingThreshold())+" %";
		FigStyledText thresholdText= FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, thresholdString);
		thresholdText.setFont( font );
		thresholdText.setAutoFitToText(true);
		figList.add(thresholdText);
		location.move(location.x, location.y+ thresholdText.getHeight()+10);

		if(includePredInfo) {
			FigStyledText predictionDescriptionTable = FigFactory.makeFigHtmlText(location.x, location.y, 200, 100, ed, buildPredictionDescriptionTable());
			predictionDescriptionTable.setFont( font );
			figList.add(predictionDescriptionTable);
			location.move(location.x, location.y+ predictionDescriptionTable.getHeight()+20);
		}
		return new FigGroup(ed, figList, false, true, 0);
	}
	


	/** Returns the child populations created by this predict run.
	 * @return a list possibly with probability gates. Empty list if predictRun is unknown
	 */
	public List<PopNode> getChildPopulations() {
		List<PopNode > result = new ArrayList<>();
		// Without a node or prediction definition there is nothing to resolve against, so an empty
		// list is returned.
		if(node == null || predictionRun == null) {
			return result;
		}
		
		SampleNode sampleNode = node.getSampleNode();

		for( PredictionGate gate :predictionRun.predictionGates) {
			AppNode childNode = sampleNode.findAnalysisNodeDeep(gate.gatingNodePath);
			// Gates whose path no longer resolves, or resolves to a non-population node, are
			// skipped.
			if(childNode != null && childNode.isPopNode()) {
				result.add((PopNode)childNode);
			}
		}
		
		return result;
	}	
	
}
