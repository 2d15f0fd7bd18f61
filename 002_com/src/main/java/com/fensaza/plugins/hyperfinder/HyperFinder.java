/*
 * A population plugin that searches for a gate sequence isolating a chosen target population and
 * returns it as GatingML. promptForOptions loads the sample and its populations, filters out
 * parameters matching configured forbidden patterns, and shows the options dialog. It keeps the
 * sample and options in static fields and arms RecalculationInterlock, so it must run before
 * invokeAlgorithm. invokeAlgorithm bins the sample. For POLYGON or HYPERBOX initialization it runs
 * the search in this process behind a JavaFX progress window. For POLYTOPE it writes CSV inputs,
 * runs Standalone as a separate process and parses that process's JSON output. getElement and
 * setElement save and restore the selected parameter names.
 */
package com.fensaza.plugins.hyperfinder;

import com.bd.fensaza.plugins.ns_plugins_common.PopulationClassification;
import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.GatingMLGenerator;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.HyperFinderAlgorithm;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.gui.HyperFinderUI_FX;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.options.OptionsController;
import com.fensaza.plugins.hyperfinder.gui.options.OptionsModel;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.fensaza.plugins.hyperfinder.util.OptionPaneUtilities;
import com.fensaza.plugins.hyperfinder.util.ProcessSpawner;
import com.fensaza.plugins.hyperfinder.util.RandomString;
import com.fensaza.plugins.hyperfinder.util.RecalculationInterlock;
import com.gilecode.reflection.ReflectionAccessUtils;
import com.gilecode.reflection.ReflectionAccessor;
import com.google.gson.Gson;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.awt.Polygon;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * A plugin to find a gating strategy to identify a population of interest.
 */
public class HyperFinder implements PopulationPluginInterface{			
	/**
	 * Workspace string left on the result when invokeAlgorithm catches an exception.
	 */
	public static final String Failed = "Failed";	
	
	//properties
	private static final String gVersion = "0.8.1-beta";
	/**
	 * Not final: invokeAlgorithm replaces it with "HyperFinder of <population>", so getName
	 * changes after a run, for every instance.
	 */
	private static String gName = "HyperFinder v." + gVersion;
	/**
	 * Shared by all instances; null until promptForOptions gets a non-null answer from the dialog,
	 * then read by setElement and invokeAlgorithm.
	 */
	private static OptionsModel options;
	/**
	 * Set in promptForOptions and read later by invokeAlgorithm and runHyperFinderInProcess, so
	 * those need a prior prompt.
	 */
	private static Sample sample = null;
	public List<String> parameterNames = new ArrayList<String>();
	public final String ParametersElName = "Parameters";
	private final ExportFileTypes fileType = ExportFileTypes.NONE;
	private static final String nameElName = "name";
	/**
	 * Its forbiddenColumns patterns decide which sample parameters the options dialog offers.
	 */
	private static HyperfinderConfig Config = HyperfinderConfig.getInstance();

	@Override
	public Icon getIcon() {	return HyperFinderUI_FX.getIcon(); }

	@Override
	public String getName() { return gName; }

	@Override
	public List<String> getParameters() { return parameterNames; }

	@Override
	public SElement getElement() {
		//Returns an element containing the selected parameter names
		SElement result = new SElement("HyperFinder");
		// With no selected parameters the element has no Parameters child, which setElement then
		// treats as nothing to restore.
		if (getParameters().isEmpty()) return result;
		SElement elem = new SElement(ParametersElName);
		result.addContent(elem);
		
		// One P child per name in list order, e.g. ["CD3","CD4"] gives two P children whose "name"
		// entries are CD3 and CD4.
		for (String pName : parameterNames) {
			SElement e = new SElement("P");
			e.setString(nameElName, pName);
			elem.addContent(e);
		}
		
		return result;
	}
	
	@Override
	public void setElement(SElement element) {
		//Takes an element containing the selected parameter names
		SElement params = element.getChild(ParametersElName);
		// A missing Parameters child leaves the current selection untouched rather than clearing
		// it.
		if (params == null) return;
		parameterNames.clear();
		for (SElement elem: params.getChildren())
			parameterNames.add(elem.getString(nameElName));
		// Once a dialog has produced options, the restored names are mirrored into its
		// selected-parameter list too.
		if (options != null) {
			options.getSelectedParameters().clear();
			options.getSelectedParameters().addAll(parameterNames);
		}
	}
	
	@Override
	public ExportFileTypes useExportFileType() { return fileType; }

	@Override
	public String getVersion() {	return gVersion; }

	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) { // Configure UI
		
		System.out.println("HyperFinder::promptForOptions , instance:" + this);

		Workspace ws = FJApplication.getInstance().getWorkspaces().first();

		// When no workspace exists one is created, so the later null check only fails if creation
		// also yields null.
		if (ws == null) {
			ws = FJApplication.getInstance().newWorkspace();
		}
		
		sample = FJPluginHelper.getSample(fcmlQueryElement); 
		PopNode rootNode  = FJPluginHelper.getParentPopNode(fcmlQueryElement);
		// The query element may name no parent population; the search then starts from the whole
		// sample.
		if (rootNode == null) rootNode = sample.getSampleNode(); //no root defined
		
		List<PopNode> populations = rootNode.collectPopNodes();

		if (populations.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Cannot run HyperFinder: no populations were found in the workspace", "HyperFinder error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Keep only the parameters that match none of the excluded column patterns
		List<String> lst = Arrays.stream(sample.getParameterLongNamesArray(true, false))
				.filter(s -> !Config.forbiddenColumns.stream().anyMatch(fbc -> s.matches(fbc)))
				.collect(Collectors.toList());
		
		HashMap<PopNode, int[]> populationMembershipResults = new PopulationClassification(sample).getResults();
		
		// The classification includes an entry for ungated data, so a size of one means no real
		// gates exist.
		if (populationMembershipResults.size() <= 1) { //the first population (ungated data) always exist
			JOptionPane.showMessageDialog(null, "Cannot run HyperFinder: no populations were found in the workspace");
			return false;
		}
		
		if (ws == null) return false;

	    // Set up the OptionsManager
	    final OptionsController ocm = new OptionsController(populationMembershipResults, rootNode);
	            
	    PopNode rootNodeF = rootNode;
		// The dialog receives the event total, the filtered parameter list, the root node and the
		// previous selection; a null answer cancels the run.
		options = ocm.promptForOptions(sample.getTotal(), 
						lst, 
						rootNodeF,
						parameterNames);

		if (options == null) return false;
		
		//Update our list of parameters that were used:		
		parameterNames = options.getSelectedParameters();
		
System.out.println(this + ", options=" + options);

		if (options != null) RecalculationInterlock.setReadyToRun(true);
		
		// invokeAlgorithm checks this same flag first and returns an empty result when it is
		// false.
		return RecalculationInterlock.isReadyToRun();
	}

	/**
	 * The progress and gating-strategy controllers are shared by the window and the algorithm,
	 * which is how the algorithm's progress reaches the display.
	 */
	private GatingStrategy runHyperFinderInProcess(Binner binner,
			OptionsModel.Initialization init, 
			int maxNumGates,
			String popName) throws IOException, InterruptedException {
		
		GatingStrategyControllerFX gsController = new GatingStrategyControllerFX();
		ProgressControllerFX progressController = new ProgressControllerFX();
		HyperFinderUI_FX hyperFinderUI = new HyperFinderUI_FX(progressController, gsController, popName);
		HyperFinderAlgorithm algorithm = new HyperFinderAlgorithm(progressController, gsController, binner, init, maxNumGates);
		
		long startTime = System.currentTimeMillis();
		
		hyperFinderUI.sizeAndShowFrame(); // display the GUI
		
		List<PopNode> populations;
		populations = sample.getSampleNode().collectPopNodes();
		GatingStrategy gatingStrategy = null;

		boolean test = false;
		if (test) {
		// For iterations testing:
		PopNode pop;
		
		Path path = Paths.get("C:\\HyperFinder\\HyperFinderTestRun.csv");
		//write using output stream
		Files.write(path, ("PopName,Method,Recall,Precision,Fm\n").getBytes());
		
		int trials;
		for(Iterator iterator = populations.iterator(); iterator.hasNext();) {  // for debugging
		  pop=(PopNode) iterator.next();
		  if (pop.getName().contains("pop")) {
			  options.setTargetPopulation(pop);
		      for (trials = 0; trials<10; ++trials){  //constant number of iterations
				  gatingStrategy = algorithm.invoke();
			      RecalculationInterlock.setReadyToRun(true);
			  	}
		    }
		  }
		} else {
			System.out.println("invoking algorithm: ");
			gatingStrategy = algorithm.invoke();
		}
		
		// The elapsed milliseconds are divided as integers, so 2999 ms reports 2 s.
		int runtime = (int) (System.currentTimeMillis() - startTime)/1000; //s
		System.out.println("Elapsed time(s):" + runtime);

		// Marking the progress controller done switches the window to its final layout after the
		// algorithm returns.
		progressController.setDone(true); //shows the final layout

		return gatingStrategy;
	}
	
	private GatingStrategy spawnHyperFinder(Binner binner, 
			Path tempDir,
			String runID,
			String sampleName,
			OptionsModel.Initialization init, 
			String targetPopName,
			int maxNumGates) throws IOException {

		// Files go into a subfolder named by the run ID, so separate runs do not overwrite each
		// other's inputs.
		tempDir = tempDir.resolve(runID);

		// binnedCols is indexed [column][event]; the loop below transposes it into one CSV row per
		// event and needs at least one column. With columns A,B and 3 events, the header is
		// "EvtID,A,B" and the rows run from Evt1 to Evt3.
		int[][] binnedCols = binner.getBinnedColumns();
		String[] col = binner.getColumnNames();
		int[] classif = binner.getPopulationAssignmentsCopy();
		
		File mainData = tempDir.resolve(Standalone.getBinnedDataFileName(sampleName)).toFile();
		mainData.getParentFile().mkdirs();
		File out = tempDir.resolve(Standalone.getHyperFinderGatingOutFileName(sampleName)).toFile();
		File err = tempDir.resolve(Standalone.getHyperFinderGatingErrFileName(sampleName)).toFile();

		// A stale JSON file is removed first so that its existence after the child run means this
		// run produced it.
		if (out.exists()) out.delete();
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(mainData));

		bw.write("EvtID");
		for (String s : col) {
			bw.write(",");
			bw.write(s);
		}
		
	    int k = 0;
		for (int i = 0; i < binnedCols[0].length; i++) {
			bw.write("\n");
			bw.write("Evt" + (++k));
			for (int j = 0; j < binnedCols.length; j++) {
				bw.write(",");
				bw.write(String.valueOf(binnedCols[j][i]));
			}		
		}
		bw.close();
	
	
		File popAssignmentData = tempDir.resolve(Standalone.getPopAssignmentsFileName(sampleName)).toFile();
	
		k = 0;
		bw = new BufferedWriter(new FileWriter(popAssignmentData));
		bw.write("EventID," + targetPopName);
		// Each assignment value must be 0 to 3 or the counting throws
		// ArrayIndexOutOfBoundsException; the counts are only printed.
		int[] assignmentCount = new int[4];
		for (int i = 0; i < classif.length; i++) {
			assignmentCount[classif[i]]++;
			// Event IDs restart at Evt1 so each row lines up with the same row of the binned-data
			// file.
			bw.write("\nEvt" + (++k) + "," + classif[i]);
		}
		bw.close();
		System.out.println("spawnHyperFinder");
		System.out.println("Assignment counts: " + Arrays.toString(assignmentCount));
		
		// One row per binned column, with its scale minimum and maximum taken from the binner at
		// the same index as the column name.
		File scales = tempDir.resolve(Standalone.getBinningScalesFileName(sampleName)).toFile();
		bw = new BufferedWriter(new FileWriter(scales));
		bw.write("Column,ScaleMin,ScaleMax");
		String[] cols = binner.getColumnNames();

		for (int i = 0; i < cols.length; i++) {
			bw.write("\n" + cols[i] + "," + binner.getScaleMin()[i] + "," + binner.getScaleMax()[i]);
		}
		bw.close();

		// Positional arguments for Standalone are: working folder, sample name, initialization
		// name, the literal "true", the boundary-optimization flag, the maximum gate count and
		// beta.
		try {
			//args[0] -> working directory relative to which the data files are located
			ProcessSpawner.runProcess(Standalone.class, new String[] { tempDir.toFile().getAbsolutePath(), sampleName, init.toString(), "true", String.valueOf(HyperfinderConfig.DO_BOUNDARY_OPTIMIZATION), String.valueOf(maxNumGates), String.valueOf(FStats.beta)});
																						
		} catch (InterruptedException | URISyntaxException e) {
			// Interruption or a URI failure while launching yields null, which invokeAlgorithm
			// treats as no strategy.
			e.printStackTrace();
			return null;
		}

		// Without a JSON output, the child's error file is shown if it exists, otherwise the
		// expected output path.
		if (!out.exists())	{

			if (err.exists()) {
				JOptionPane.showMessageDialog(null, "HyperFinder error:\n" + new String(Files.readAllBytes(err.toPath())));
			} else {
				JOptionPane.showMessageDialog(null,"HyperFinder process did not return a JSON file:\n" + out.getAbsolutePath());
			}

			return null;
			
		} else {
			
			try {
				// Makes java.awt.Polygon's private bounds field reflectively accessible before
				// Gson, which reads fields by reflection, parses the results; a missing field only
				// prints a stack trace.
				ReflectionAccessor accessor = ReflectionAccessUtils.getReflectionAccessor();
			    Field target = Polygon.class.getDeclaredField("bounds");
			    accessor.makeAccessible(target);
							
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}			

			Gson gson = new Gson();
			String json = new String(Files.readAllBytes(out.toPath()));
			PolygonGateResult[] res = gson.fromJson(json, PolygonGateResult[].class);		
			// Each polygon is rebuilt from the vector-length weights stored in the JSON.
			for (PolygonGateResult r : res) r.changePolygonShape(r.getVecLenWeights()); // the polygon is not in the JSON
			return new GatingStrategy(res, binner);
		} 
 
	}


	@Override
	public ExternalAlgorithmResults invokeAlgorithm(
			SElement fcmlQueryElement, //FCMLFactoryQuery, input (can be used to retrieve a sample file or gate data, but this is memory based application)
			File sampleFile, //points to the temporary sample file
			File outputFolder) { //the path that HyperFinder "returns" the result in

      ExternalAlgorithmResults result = new ExternalAlgorithmResults();
	    
	    // Without the interlock armed by promptForOptions the result is returned empty and nothing
	    // runs.
	    if (!RecalculationInterlock.isReadyToRun()) return result;
System.out.println(this + ", options=" + options); 
		// Set the beta
		FStats.beta = options.getBeta();

		// Get option for gate boundary optimization
		HyperfinderConfig.DO_BOUNDARY_OPTIMIZATION = options.doGateBoundaryOptimization();
		
	    // Only the last "/" segment is kept, e.g. "Lymphocytes/CD4" becomes "CD4" for the window
	    // caption and gName.
	    String[] tpNames = getPopNodeName(options.getTargetPopulation()).split("[/]"); //to get a simpler name for the output docking UI caption
	    String popName = tpNames[tpNames.length - 1];
	    gName = "HyperFinder of " + popName;
		
		// The six-character ID names the POLYTOPE temp subfolder and is passed to the GatingML
		// generator.
		final String runID = new RandomString(6).nextString();  

		Binner binner = Binner.createFromSample(sample, options);
		GatingStrategy gatingStrategy = null;
		
	    try {
		    // POLYGON and HYPERBOX both run in this JVM; POLYTOPE runs out of process inside the
		    // plugin output folder.
		    switch(options.getInitialization()) {
		      case POLYGON:
		      case HYPERBOX:
		    	  gatingStrategy = runHyperFinderInProcess(binner, options.getInitialization(), options.getMaxNumGates(), popName);
		        break;
		      case POLYTOPE:
		     	File tempDir = FJPluginHelper.getPluginOutputFolder(fcmlQueryElement, this);
		     	gatingStrategy = spawnHyperFinder(binner, tempDir.toPath(), runID, sample.getName(),
		     			options.getInitialization(), popName, options.getMaxNumGates());		    	  

		        break;
		      default:
		        throw new IllegalArgumentException("Unknown initialization: " + options.getInitialization());
		    }
			
			// A null strategy leaves the result without GatingML or summary; it is only logged to
			// the console.
			if (gatingStrategy != null) {
				String gatingML = GatingMLGenerator.convertGatesToGateML(gatingStrategy, getPopNodeName(options.getTargetPopulation()), sample, runID);
	
				result.setGatingML(gatingML);

				// Test mode shows validation recall, precision and F-measure, tab-separated to
				// four decimals.
				if (HyperfinderConfig.getInstance().TEST_MODE) {
					String msg = String.format("%.4f\t%.4f\t%.4f", gatingStrategy.getFMeasure_Validation().recall,
							gatingStrategy.getFMeasure_Validation().precision, gatingStrategy.getFMeasure_Validation().FMeasure);
					JOptionPane.showMessageDialog(null, msg);
				}
	
				result.setWorkspaceString(String.format("Done: Final Recall=%.4f Prec=%.4f Fmeas=%.4f",
						gatingStrategy.getFMeasure_Validation().recall, gatingStrategy.getFMeasure_Validation().precision,
						gatingStrategy.getFMeasure_Validation().FMeasure));
				result.setGatingML(gatingML);
			} else System.out.println("Gating Strategy is null");

	    } catch (Exception e) {
	      // Any exception, including an unknown initialization, becomes the result's error message
	      // and a dialog, and the workspace string ends as Failed.
	      result.setErrorMessage(e.getMessage());
	      result.setWorkspaceString("Error");
	      OptionPaneUtilities.showMessage(e);
	      result.setWorkspaceString(Failed);
	    }
	    
	    return result;
	}
	
	/**
	 * A node without a parent is named by its analysis path; any other node by its own name.
	 */
	public static String getPopNodeName(PopNode pNode) {
		return pNode.getParent() == null ? pNode.getAnalysisPathString() : pNode.getName();
	}

	private void WriteOutTestInfo(Sample aSample, String aTargetPopName, List<String> parameterNames) {		
		PrintWriter pw = null;
		try {
			
			PopNode targetPopNode = null;
			List<PopNode> allGates;
			allGates = aSample.getSampleNode().getAllGates();
			for(int i=0;i<allGates.size();++i) {
				if (allGates.get(i).getAnalysisPathString().equals(aTargetPopName)) {
					targetPopNode = allGates.get(i);
					break;
				}
			}			
			// When no gate's analysis path equals the given name, nothing is written.
			if (targetPopNode == null) return;			
			
			String tmpFilename = aSample.getFileUriString();
			
			// Clean up filename for writing out info
			tmpFilename = tmpFilename.replaceAll("%20"," ");
			File tmpFile = new File(tmpFilename);
			tmpFilename = tmpFile.getName();
			String tmpFilePath = tmpFile.getParent();
			tmpFilePath = tmpFilePath.replaceAll("%20"," ");
			tmpFilePath = tmpFilePath.replaceAll("file:\\\\","");
			// Open test file for writing out info
			String newFileName = tmpFilePath + "\\Hyperfinder_runInfo.csv";
			// Open csv file
			File newFile = new File(newFileName);
			newFile.getParentFile().mkdirs();
			FileWriter writer;
			// The CSV goes beside the sample file and is overwritten, not appended.
			writer = new FileWriter(newFile, false);
			pw = new PrintWriter(writer);
			
			// Generate test info for writing to file
			List<String> gatePathList = targetPopNode.getFullPath();
			// Dotted paths are built from the node path: [A,B,C] gives full "A.B.C" and parent
			// "A.B"; a one-element path gives "A" for both.
			String fullGatePath = gatePathList.get(0);
			String parentGatePath = gatePathList.get(0);
			
			for (int gateCntr = 1; gateCntr < gatePathList.size(); ++gateCntr){
				if ( gateCntr < gatePathList.size() - 1 ){
					parentGatePath += "." + gatePathList.get(gateCntr);
				}
				fullGatePath += "." + gatePathList.get(gateCntr);
			}
			
			if (parentGatePath == ""){
				parentGatePath = "AllEvents";
			}
			// The list text "[A, B, C]" becomes "A-B-C", then "AllEvents-A-B-C".
			String gatePathListString = gatePathList.toString();
			gatePathListString = gatePathListString.substring(1,gatePathListString.length()-1);
			gatePathListString = gatePathListString.replaceAll(", ","-");		 
			gatePathListString = "AllEvents-" + gatePathListString;
			
			
			// Counts run from the root down to the target, e.g. [1000, 400, 120] is written as
			// "1000-400-120", and their number fills the hierarchy-size column.
			List<Integer> numCellsPerGate = GetGateHierarchyStats(targetPopNode);
			String numCellsPerGateString = numCellsPerGate.toString();
			numCellsPerGateString = numCellsPerGateString.substring(1,numCellsPerGateString.length()-1);
			numCellsPerGateString = numCellsPerGateString.replaceAll(", ","-");
			
			// assemble info
			StringBuilder sb = new StringBuilder();
			// One "Parameter n" header column is added per name, numbered from 1, matching the
			// names appended to the data row.
			sb.append("Folder Path,Data File Name,Parent Population,Target Population,Gate Hierarchy Size,Gate Hierarchy,Num Cells Per Gate");
			for (int cntr = 0; cntr < parameterNames.size(); ++cntr){
				sb.append(',');
				sb.append("Parameter " + Integer.toString(cntr + 1));
			}		
			sb.append('\n');
			sb.append(tmpFilePath + "," + tmpFilename + "," + parentGatePath + "," + fullGatePath + "," + numCellsPerGate.size() + "," + gatePathListString + "," + numCellsPerGateString);			
			for (int cntr = 0; cntr < parameterNames.size(); ++cntr){
				sb.append(',');
				sb.append(parameterNames.get(cntr));
			}		
			sb.append('\n');
			pw.write(sb.toString());

		} catch (Exception e) {

		} finally {
			// Any exception above ends the method with no message; this still closes the writer if
			// it was opened.
			if (pw != null) {
				pw.close();

			}
		}
	}
	
	// Method for retrieving parent gate, target pop gate and gate hierarchy stats
	private List<Integer>GetGateHierarchyStats(PopNode aTargetPopNode){
		List<Integer> numCellsInGate = new ArrayList<Integer>();
		PopNode curNode = aTargetPopNode;
		// Climbs getParentPop until null, collecting counts from the target upward; the reverse
		// puts the root's count first.
		while (curNode != null){
			numCellsInGate.add(curNode.getCount());
			curNode = curNode.getParentPop();
		}
		Collections.reverse(numCellsInGate);
		return numCellsInGate;
	}	
}
