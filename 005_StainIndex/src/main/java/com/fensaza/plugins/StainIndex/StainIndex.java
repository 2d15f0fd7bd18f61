package com.fensaza.plugins.StainIndex;

import com.treestar.fensaza.application.graphwindow.gatewindow.GateWinController;
import com.treestar.fensaza.application.teditor.TEditor;
import com.treestar.fensaza.application.teditor.TableTemplate;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.histogram.Histogram;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.ExternalPopulationAlgorithmInterface;
import com.treestar.lib.data.Range;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.fjml.types.DisplayType;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.swing.SwingUtil;
import com.treestar.lib.i18n.StatKey;
import com.treestar.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * FensaZa population plugin that computes the stain index for one parameter, or for several, from a
 * positive and a negative gate. It adds median and robust SD statistics, a table with a formula
 * column, and layout figures.
 */
public class StainIndex implements ExternalPopulationAlgorithmInterface
{
	private static String pluginName = "Stain_Index";
	private String POSITIVE_GATE_NAME = "Positive_Gate";
	private String POSITIVE_GATE_LABEL = "Positive Gate";
	private String NEGATIVE_GATE_LABEL = "Negative Gate";
	private String STAIN_INDEX_PARAMETER = "Stain Index Parameter";
	private String INDEX_PARAMETERS = "Stain Index Parameters";
	private String AUTO_FIND_POPULATION_LABEL = "Auto-find gate";
	private String positiveGatePopulationName = "";
	private String negativeGatePopulationName = "";
	private String stainIndexParameterName = "";
	private List<String> stainIndexParameters = new ArrayList<>();
	private boolean multiParCheck = false;
	private int stainIndexParameterIndex = 0;
	private static Icon myIcon = null;
	private boolean invFlag = false;
	private String pnn = "";
	private boolean keeppluginnode;
	private boolean runAgain = false;
	private String fPopName;
	private boolean hasTable = false;

	public PopNode selectedNode;

	@Override
	public String getName()
	{
		// A non-empty population name replaces the default plugin name in the saved element tag,
		// auto gate names and table names.
		if (fPopName == null || fPopName.isEmpty())
		{
			return pluginName;
		}

		return fPopName;
	}


	@Override
	public SElement getElement()
	{
		SElement element = new SElement(getName());

		//Save the list of stain index parameters
		if (!stainIndexParameters.isEmpty())
		{
			SElement elem = new SElement("Parameters");
			element.addContent(elem);

			stainIndexParameters.stream()
					.map(pName ->
					{
						SElement e = new SElement("P");
						e.setString("name", pName);
						return e;
					})
					.forEachOrdered(e -> elem.addContent(e));
		}

		//Save the multiSelect Box state, if true then run Auto-Find on multiple fluorochrome parameters that were chosen
		element.setBool("multiSelect", multiParCheck);

		element.setString("pluginName", pluginName); //Name of this plugin
		element.setString("stainIndexParameterName", stainIndexParameterName); //Chosen stain index parameter
		element.setString("positiveGatePopulationName", positiveGatePopulationName); //Chosen positive gate
		element.setString("negativeGatePopulationName", negativeGatePopulationName); //Chosen negative gate
		element.setBool("runAgain", runAgain); //Set when the plugin node is kept after a run
		element.setBool("invokeThis", invFlag); //Open the histogram and remove the plugin node on the next save
		element.setInt("stainIndex", stainIndexParameterIndex); //Index of the chosen parameter in the combo box
		element.setString("pnn", pnn); //Parameter name (PnN) of the chosen parameter
		element.setBool("keepPluginNode", keeppluginnode); //Keep the plugin node after finishing
		element.setBool("hasTable", hasTable);

		//Set the populationName if passed in
		if (fPopName != null && !fPopName.isEmpty())
		{
			element.setString("populationName", fPopName);
		}

		if (invFlag == true)
		{
			//Plugin node is not kept: open a histogram of the parameter and
			//remove the plugin node on a background thread

			ExecutorService threadPool = Executors.newFixedThreadPool(1);
			// The flag is cleared before the task is queued, so the next save does not queue a
			// second histogram window and removal.
			invFlag = false;
			FJPluginHelper.getSample(element);

			try
			{
				// Exceptions thrown in this task go into the discarded Future, so the catch below
				// only sees failures from submit itself.
				threadPool.submit(new Runnable()
				{
					@Override
					public void run()
					{
						//Wait before opening the graph window and removing the plugin node
						try
						{Thread.sleep(2000);}
						catch (InterruptedException e)
						{e.printStackTrace();}

						//Open a histogram window for the selected node
						GraphSpec nodeSpec = selectedNode.getGraphSpec().clone(selectedNode.getSample());
						nodeSpec.setXAxisName(stainIndexParameterName);
						nodeSpec.setType(DisplayType.Histogram);
						GateWinController ctrl = new GateWinController(selectedNode,nodeSpec);
						Point pter = selectedNode.getWorkspace().getJFrame().getLocationOnScreen();
						ctrl.init(pter);

						if (UtilitiesIJT.isSeqGeq())
						{
							selectedNode.getSample().exportAnalyticParameters();
						}

						ctrl.eval(true);
						ctrl.getFrame().setVisible(true);

						//Remove the plugin node
						ExternalPopNode pluginNode = (ExternalPopNode)selectedNode.getChildren().stream().filter(appNode -> appNode.getName().contains("Stain_Index")).findFirst().get();
						selectedNode.removeAnalysisNode(pluginNode);

					}
				});
				element.clearAttributes();
				element.remove(element);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}

		return element;
	}


	@Override
	public void setElement(SElement element)
	{
		// pluginName is static, so restoring it changes it for every instance.
		pluginName = element.getString("pluginName", pluginName); //Name of this plugin
		stainIndexParameterName = element.getString("stainIndexParameterName", stainIndexParameterName); //Chosen stain index parameter
		positiveGatePopulationName = element.getString("positiveGatePopulationName", positiveGatePopulationName); //Chosen positive gate
		negativeGatePopulationName = element.getString("negativeGatePopulationName", negativeGatePopulationName); //Chosen negative gate
		runAgain = element.getBool("runAgain", runAgain); //Set when the plugin node is kept after a run
		invFlag = element.getBool("invokeThis", invFlag); //Open the histogram and remove the plugin node on the next save
		stainIndexParameterIndex = element.getInt("stainIndex", stainIndexParameterIndex); //Index of the chosen parameter in the combo box
		pnn = element.getString("pnn", pnn); //Parameter name (PnN) of the chosen parameter
		keeppluginnode = element.getBool("keepPluginNode", keeppluginnode); //Keep the plugin node after finishing

		// An empty saved population name leaves fPopName unchanged.
		String popName = element.getString("populationName");
		if (!popName.isEmpty())
		{
			fPopName = popName;
		}

		multiParCheck = element.getBool("multiSelect", multiParCheck); // Did we run on multiple fluor parameters
		hasTable = element.getBool("hasTable", hasTable);

		//Restore the list of stain index parameters
		SElement params = element.getChild("Parameters");
		// The list is replaced only when a Parameters child is present.
		if (params != null)
		{
			stainIndexParameters.clear();
			params.getChildren()
					.forEach(elem -> stainIndexParameters.add(elem.getString("name")));
		}
	}


	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement element, File sampleFile, File outputFolder)
	{
		//The plugin takes parameter to calculate the stain index on
		ExternalAlgorithmResults results = new ExternalAlgorithmResults();

		List<String> parMap = new ArrayList<>();
		String popName = (fPopName != null && !fPopName.isEmpty()) ? fPopName : "StainIndex";

		/* BEFORE CODE RUNS */
		PopNode parentPopNode = FJPluginHelper.getParentPopNode(element);
		// A null parent means the root was selected, so the sample node is used.
		if (parentPopNode == null)
		{
			parentPopNode = (PopNode)FJPluginHelper.getSample(element).getSampleNode();
		}

		Sample sample = FJPluginHelper.getSample(element);
		Workspace workspace = parentPopNode.getWorkspace();

		// RUN MULTI-FLUOR TRIGGER
		if (multiParCheck == false) //If we did not use multiList
		{
			/* POSITIVE MEDIAN VARIABLES */
			double positiveGateMedian = 0;

			/* NEGATIVE MEDIAN VARIABLES */
			double negativeGateMedian = 0;

			/* NEGATIVE rSD VARIABLES */
			double negativeGateRSD = 0;

			/* PARAMETER VARIABLES */
			GParameter parameter = sample.getParameter(pnn);
			// pnn holds the parameter name without its " :: " description, as split off in
			// promptForOptions.
			Histogram histo = parentPopNode.getHistogram(parameter.getName());
			int valleyChannel = histo.getValleyChannel();
			// Both auto gates are offset 50 from the valley channel, leaving a band around the
			// valley in neither gate. For example, a valley at 400 gives a negative range of min
			// to 350 and a positive range of 450 to max.
			double splitPoint = (double)valleyChannel;

			/* START POSITIVE SIDE STAIN INDEX GATE */
			PopNode positiveRangeGatePopNode;
			// The match ignores case, so a user gate named "Auto-find gate" in any case is also
			// treated as auto-find.
			if (positiveGatePopulationName.equalsIgnoreCase(AUTO_FIND_POPULATION_LABEL))
			{
				RangeGate positiveRangeGate = new RangeGate(pnn, new Range(splitPoint + 50.0, parameter.getMax()), 0.3);
				positiveRangeGate.setUserDefined(false);
				GraphSpec graphSpec = new GraphSpec(pnn);
				String positiveAutoGateName = getName() + "_" + POSITIVE_GATE_NAME;
				positiveRangeGatePopNode = new PopNode(positiveAutoGateName, positiveRangeGate, graphSpec, workspace, sample);

				//Add the positive node to the tree
				parentPopNode.addAnalysisNode(positiveRangeGatePopNode);
				positiveRangeGatePopNode.setGateColor(new Color(63, 131, 133), true, LineWeight.NORMAL);
				positiveRangeGatePopNode.setDirty();
				positiveRangeGatePopNode.updateIfDirty();
			}
			else
			{
				// This takes the first gate under the parent whose name matches ignoring case. If
				// none matches, get() throws NoSuchElementException and the run stops before any
				// table is made.
				positiveRangeGatePopNode = (PopNode)parentPopNode.getAllGates().stream()
						.filter(popNode -> popNode.getName().equalsIgnoreCase(positiveGatePopulationName))
						.findFirst()
						.get();
			}

			StatisticNode positivePopNodeMedian = new StatisticNode(StatKey.Median, pnn, 50.0, "", workspace, positiveRangeGatePopNode);
			positiveRangeGatePopNode.addAnalysisNode(positivePopNodeMedian);
			positivePopNodeMedian.setDirty();
			// Each statistic is added to its gate and updated before getValue is read, so the
			// value comes from the current gate.
			positivePopNodeMedian.updateIfDirty();

			// Median value of positive gate
			positiveGateMedian = positivePopNodeMedian.getValue();
			/* END POSITIVE SIDE STAIN INDEX GATE */


			//START NEGATIVE GATE
			PopNode negativeRangeGatePopNode;
			if (negativeGatePopulationName.equalsIgnoreCase(AUTO_FIND_POPULATION_LABEL))
			{
				RangeGate negativeRangeGate = new RangeGate(pnn, new Range(parameter.getMin(), splitPoint - 50.0), 0.3);
				negativeRangeGate.setUserDefined(false);
				GraphSpec negativeGraphSpec = new GraphSpec(pnn);
				String negativeAutoGateName = getName() + "_" + NEGATIVE_GATE_LABEL;
				negativeRangeGatePopNode = new PopNode(negativeAutoGateName, negativeRangeGate, negativeGraphSpec, workspace, sample);

				//Add the negative node to the tree
				parentPopNode.addAnalysisNode(negativeRangeGatePopNode);
				negativeRangeGatePopNode.setGateColor(new Color(90, 64, 133), true, LineWeight.NORMAL);
				negativeRangeGatePopNode.setDirty();
				negativeRangeGatePopNode.updateIfDirty();
			}
			else
			{
				negativeRangeGatePopNode = (PopNode)parentPopNode.getAllGates().stream()
						.filter(popNode -> popNode.getName().equalsIgnoreCase(negativeGatePopulationName))
						.findFirst()
						.get();
			}

			StatisticNode negativePopNodeMedian = new StatisticNode(StatKey.Median, pnn, 50.0, "", workspace, negativeRangeGatePopNode);
			negativeRangeGatePopNode.addAnalysisNode(negativePopNodeMedian);
			negativePopNodeMedian.setDirty();
			negativePopNodeMedian.updateIfDirty();
			negativePopNodeMedian.updateTraversal();

			//Start of rSD code
			StatisticNode negativePopNodeRSD = new StatisticNode(StatKey.RobustSD, pnn, 50.0, "", workspace, negativeRangeGatePopNode);
			negativeRangeGatePopNode.addAnalysisNode(negativePopNodeRSD);
			negativePopNodeRSD.setDirty();
			negativePopNodeRSD.updateIfDirty();
			negativePopNodeRSD.updateTraversal();
			//end of rSD code

			//Median value of negative gate
			negativeGateMedian = negativePopNodeMedian.getValue();

			//rSD value of negative gate
			negativeGateRSD = negativePopNodeRSD.getValue();

			/* END NEGATIVE SIDE STAIN INDEX GATE */

			//Update both gate nodes
			negativeRangeGatePopNode.update();
			positiveRangeGatePopNode.update();


			/* START OF CALCULATING THE STAIN INDEX CALCULATION */
			double stainIndex = (positiveGateMedian - negativeGateMedian) / (2 * negativeGateRSD);
			DecimalFormat df = new DecimalFormat("#.##");
			/* END OF CALCULATING THE STAIN INDEX CALCULATION */

			/* START TABLE EDITOR */
			TEditor dn = parentPopNode.getWorkspace().getTableEditor();

			SElement tableElement = dn.getElement();
			List<SElement> tableList = tableElement.getChildren();

			String haveThisTable = "";
			for (SElement table : tableList)
			{
				if (table.getAttribute("name") != null)
				{
					if (table.getAttribute("name").equals(getName() + "_" + stainIndexParameterName))
					{
						haveThisTable = getName() + "_" + stainIndexParameterName;
					}
				}
			}

			// If a table with this name already exists, no columns or layout figures are added.
			// The gates and statistics above are still added again to the tree.
			if (haveThisTable.equals("")) //If table name does not exist yet
			{
				TableTemplate curTemplate = dn.doNamedTemplate(getName() + "_" + stainIndexParameterName);

				//Create postive gate column spec for MFI for fluorochrome
				ColumnSpec positiveMFIColumnSpec = new ColumnSpec(positivePopNodeMedian);
				positiveMFIColumnSpec.setRename(positiveRangeGatePopNode.getName() + " | Median (" + stainIndexParameterName + ")");

				//Create negative gate column spec for MFI for fluorochrome
				ColumnSpec negativeMFIColumnSpec = new ColumnSpec(negativePopNodeMedian);
				negativeMFIColumnSpec.setRename(negativeRangeGatePopNode.getName() + " | Median (" + stainIndexParameterName + ")");

				//Create negative gate column spec for rSD for parameter
				ColumnSpec negativeRSDColumnSpec = new ColumnSpec(negativePopNodeRSD);
				negativeRSDColumnSpec.setRename(negativeRangeGatePopNode.getName() + " | Robust SD (" + stainIndexParameterName + ")");

				//Add columnspecs to cur template
				curTemplate.addColumnSpec(positiveMFIColumnSpec);
				curTemplate.addColumnSpec(negativeMFIColumnSpec);
				curTemplate.addColumnSpec(negativeRSDColumnSpec);

				ColumnSpec formulaColumnSpec = new ColumnSpec();


				//FJML cell references used to build the stain index formula
				String positiveMFIFJML = "<Cell column=\"" +
						positiveRangeGatePopNode.getName() +
						" | Median (" +
						stainIndexParameterName +
						")" +
						"\" relativeRow=\"0\" />";

				String negativeMFIFJML = "<Cell column=\"" +
						negativeRangeGatePopNode.getName() +
						" | Median (" +
						stainIndexParameterName +
						")" +
						"\" relativeRow=\"0\" />";

				String negativeRSDFJML = "<Cell column=\"" +
						negativeRangeGatePopNode.getName() +
						" | Robust SD (" +
						stainIndexParameterName +
						")" +
						"\" relativeRow=\"0\" />";

				String stainIndexFormula = "(" +
						positiveMFIFJML +
						" - " +
						negativeMFIFJML +
						")" +
						"/(2 * " +
						negativeRSDFJML +
						")";

				formulaColumnSpec.setFormula(stainIndexFormula);
				formulaColumnSpec.setRename("Stain_Index_" + stainIndexParameterName);


				curTemplate.addColumnSpec(formulaColumnSpec); //Add the stain index formula column

				parMap.add(pnn);//for layout editor

				dn.show();

				UtilitiesIJT.addFiguresToLE(1, parMap, "Histogram", sample, "First Tile - Stain Index AutoGating", 4, true, true, 0, false, parentPopNode);

			}

		/* END TABLE EDITOR */

		}
		else if (multiParCheck == true) //If we did use multiList
		{
			TEditor dn = parentPopNode.getWorkspace().getTableEditor();
			TableTemplate curTemplate = null;
			// hasTable is set to true after every multi-parameter run and is saved, so only the first
			// multi-parameter run builds a table. On later runs curTemplate stays null and is used
			// only inside the hasTable blocks.
			if (hasTable == false)
			{
				curTemplate = dn.doNamedTemplate("MultiParameter " + getName());
			}

			/* RUN THROUGH EACH PARAMETER LIKE THE SINGLE PARAMETER CASE, ALWAYS AUTO-FINDING THE GATES */
			for (String parName : stainIndexParameters)
			{
				/* POSITIVE MEDIAN VARIABLES */
				double positiveGateMedian = 0;

				/* NEGATIVE MEDIAN VARIABLES */
				double negativeGateMedian = 0;

				/* NEGATIVE rSD VARIABLES */
				double negativeGateRSD = 0;

                /* PARAMETER VARIABLES */
				GParameter parameter = sample.getParameter(parName);
				Histogram histo = parentPopNode.getHistogram(parameter.getName());
				int valleyChannel = histo.getValleyChannel();
				double splitPoint = (double)valleyChannel;

				/* START POSITIVE SIDE STAIN INDEX GATE */
				RangeGate positiveRangeGate = new RangeGate(parName, new Range(splitPoint + 50.0, parameter.getMax()), 0.3);
				positiveRangeGate.setUserDefined(false);
				GraphSpec graphSpec = new GraphSpec(parName);
				// In multi-parameter mode, gate names are prefixed with the parameter name, not
				// the plugin name. Listing the same parameter twice therefore gives two gates with
				// the same name.
				String positiveAutoGateName = parName + "_" + POSITIVE_GATE_NAME;
				PopNode positiveRangeGatePopNode = new PopNode(positiveAutoGateName, positiveRangeGate, graphSpec, workspace, sample);
				positiveRangeGatePopNode.setGateColor(new Color(63, 131, 133), true, LineWeight.NORMAL);

				//Add the positive node to the tree
				parentPopNode.addAnalysisNode(positiveRangeGatePopNode);
				positiveRangeGatePopNode.setDirty();
				positiveRangeGatePopNode.updateIfDirty();

				StatisticNode positivePopNodeMedian = new StatisticNode(StatKey.Median, parName, 50.0, "", workspace, positiveRangeGatePopNode);
				positiveRangeGatePopNode.addAnalysisNode(positivePopNodeMedian);
				positivePopNodeMedian.setDirty();
				positivePopNodeMedian.updateIfDirty();


				// Median value of positive gate
				positiveGateMedian = positivePopNodeMedian.getValue();
				/* END POSITIVE SIDE STAIN INDEX GATE */


				//START NEGATIVE GATE
				RangeGate negativeRangeGate = new RangeGate(parName, new Range(parameter.getMin(), splitPoint - 50.0), 0.3);
				negativeRangeGate.setUserDefined(false);
				GraphSpec negativeGraphSpec = new GraphSpec(parName);
				String negativeAutoGateName = parName + "_" + NEGATIVE_GATE_LABEL;
				PopNode negativeRangeGatePopNode = new PopNode(negativeAutoGateName, negativeRangeGate, negativeGraphSpec, workspace, sample);
				negativeRangeGatePopNode.setGateColor(new Color(90, 64, 133), true, LineWeight.NORMAL);

				//Add the negative node to the tree
				parentPopNode.addAnalysisNode(negativeRangeGatePopNode);
				negativeRangeGatePopNode.setDirty();
				negativeRangeGatePopNode.updateIfDirty();

				StatisticNode negativePopNodeMedian = new StatisticNode(StatKey.Median, parName, 50.0, "", workspace, negativeRangeGatePopNode);
				negativeRangeGatePopNode.addAnalysisNode(negativePopNodeMedian);
				negativePopNodeMedian.setDirty();
				negativePopNodeMedian.updateIfDirty();
				negativePopNodeMedian.updateTraversal();

				//Start of rSD code
				StatisticNode negativePopNodeRSD = new StatisticNode(StatKey.RobustSD, parName, 50.0, "", workspace,negativeRangeGatePopNode);
				negativeRangeGatePopNode.addAnalysisNode(negativePopNodeRSD);
				negativePopNodeRSD.setDirty();
				negativePopNodeRSD.updateIfDirty();
				negativePopNodeRSD.updateTraversal();
				//end of rSD code

				//Median value of negative gate
				negativeGateMedian = negativePopNodeMedian.getValue();

				//rSD value of negative gate
				negativeGateRSD = negativePopNodeRSD.getValue();

				/* END NEGATIVE SIDE STAIN INDEX GATE */

				//Update both gate nodes
				negativeRangeGatePopNode.update();
				positiveRangeGatePopNode.update();

				if (hasTable == false)
				{
					//Create postive gate column spec for MFI for fluorochrome
					ColumnSpec positiveMFIColumnSpec = new ColumnSpec(positivePopNodeMedian);
					positiveMFIColumnSpec.setRename(positiveRangeGatePopNode.getName() + " | Median (" + parName + ")");
					// The per-gate statistic columns are hidden; only the stain index column shows
					// numbers, with a heat map.
					positiveMFIColumnSpec.setShowNumbers(false);


					//Create negative gate column spec for MFI for fluorochrome
					ColumnSpec negativeMFIColumnSpec = new ColumnSpec(negativePopNodeMedian);
					negativeMFIColumnSpec.setRename(negativeRangeGatePopNode.getName() + " | Median (" + parName + ")");
					negativeMFIColumnSpec.setShowNumbers(false);


					//Create negative gate column spec for rSD for parameter
					ColumnSpec negativeRSDColumnSpec = new ColumnSpec(negativePopNodeRSD);
					negativeRSDColumnSpec.setRename(negativeRangeGatePopNode.getName() + " | Robust SD (" + parName + ")");
					negativeRSDColumnSpec.setShowNumbers(false);


					//Add columnspecs to cur template
					curTemplate.addColumnSpec(positiveMFIColumnSpec);
					curTemplate.addColumnSpec(negativeMFIColumnSpec);
					curTemplate.addColumnSpec(negativeRSDColumnSpec);

					/* START OF CALCULATING THE STAIN INDEX CALCULATION */
					ColumnSpec formulaColumnSpec = new ColumnSpec();


					//FJML cell references used to build the stain index formula
					String positiveMFIFJML = "<Cell column=\"" +
							positiveRangeGatePopNode.getName() +
							" | Median (" +
							parName +
							")" +
							"\" relativeRow=\"0\" />";

					String negativeMFIFJML = "<Cell column=\"" +
							negativeRangeGatePopNode.getName() +
							" | Median (" +
							parName +
							")" +
							"\" relativeRow=\"0\" />";

					String negativeRSDFJML = "<Cell column=\"" +
							negativeRangeGatePopNode.getName() +
							" | Robust SD (" +
							parName +
							")" +
							"\" relativeRow=\"0\" />";

					String stainIndexFormula = "(" +
							positiveMFIFJML +
							" - " +
							negativeMFIFJML +
							")" +
							"/(2 * " +
							negativeRSDFJML +
							")";

					formulaColumnSpec.setFormula(stainIndexFormula);
					formulaColumnSpec.setRename("Stain_Index_" + parName);
					formulaColumnSpec.setShowNumbers(true);
					formulaColumnSpec.setHeatMap(true);

					// Each formula column is placed at index 0, ahead of every column already
					// added. With parameters A then B, Stain_Index_B comes before Stain_Index_A,
					// and the hidden statistic columns follow in loop order.
					curTemplate.addColumnSpec(0, formulaColumnSpec); //Add the stain index formula column

					parMap.add(parName);//for layout editor

				}
			}

			if (hasTable == false)
			{
				dn.show();

				UtilitiesIJT.addFiguresToLE(1, parMap, "Histogram", sample, "First Tile - Stain Index AutoGating", 4, true, true, 0, false, parentPopNode);

			}
		}


		parentPopNode.update(); //Update parent node

		// When the node is not kept, the parent is stored and invFlag is set. The next getElement
		// call then opens the histogram and removes this plugin node.
		if (keeppluginnode == false)
		{
			// A null parent again means the sample root.
			selectedNode = (FJPluginHelper.getParentPopNode(element) == null) ? (PopNode)sample.getSampleNode() : FJPluginHelper.getParentPopNode(element);
			invFlag = true;
		}
		else
		{
			invFlag = false;
			runAgain = true;
		}

		// This is set only after a multi-parameter run.
		hasTable = hasTable || multiParCheck;
		return results;
	}


	@Override
	public List<String> getParameters()
	{
		List<String> params = new ArrayList<>();
		// This always returns a list holding one empty string.
		params.add("");
		// no parameter options
		return params;
	}


	@Override
	public Icon getIcon()
	{
		// The icon is cached in a static field. If the resource is missing, null is returned and
		// the lookup is tried again on the next call.
		if (myIcon == null)
		{
			URL url = this.getClass().getResource("tinyIcon.png");
			if (url == null)
			{
				return null;
			}

			myIcon = new ImageIcon(url);
		}
		return myIcon;
	}


	@Override
	public boolean promptForOptions(SElement element, List<String> parameterNames)
	{
		// In headless mode no dialog is shown, and the run uses the settings already restored.
		if (SDialogs.isHeadless())
		{
			return true;
		}

		/* BEFORE CODE RUNS */
		//Get the parent population
		//If the parent population is null, then the user selected root
		PopNode parentPopNode = FJPluginHelper.getParentPopNode(element);

		if (parentPopNode == null)
		{
			parentPopNode = (PopNode)FJPluginHelper.getSample(element).getSampleNode();
		}

		// ASK WHETHER TO COMPUTE THE STAIN INDEX FOR MULTIPLE FLUORS
		FJLabel checkLabel = new FJLabel("SI for Multiple Fluors: ");
		FJCheckBox check = new FJCheckBox();
		check.setSelected(false);

		// The same gate list fills both combo boxes, after the auto-find entry, so auto-find is
		// the default.
		List<PopNode> childrenPopNodes = parentPopNode.getAllGates();
		JLabel stainIndexParameterNameLabel = new JLabel(STAIN_INDEX_PARAMETER);    //Label Parameter
		JComboBox<String> stainIndexParameterComboBox = new JComboBox<String>(); //Combo Box for Parameter
		JLabel positiveGateLabel = new JLabel(POSITIVE_GATE_LABEL);
		JComboBox<String> positiveGateComboBox = new JComboBox<String>(); //Combo box for positive gate
		JLabel negativeLabel = new JLabel(NEGATIVE_GATE_LABEL);
		JComboBox<String> negativeGateComboBox = new JComboBox<String>(); //Combo box for negative gate
		positiveGateComboBox.addItem(AUTO_FIND_POPULATION_LABEL);
		negativeGateComboBox.addItem(AUTO_FIND_POPULATION_LABEL);

		JLabel keepPluginNodeLabel = new JLabel("Keep the PluginNode:");
		JCheckBox keepPluginNodeCheckBox = new JCheckBox();
		keepPluginNodeCheckBox.setToolTipText("Make sure to delete left over plugin node\nafter calculations have been completed");
		// Keeping the plugin node is the default. Unchecking it sends the run through the
		// histogram and removal path in getElement.
		keepPluginNodeCheckBox.setSelected(true);


		parameterNames.stream()
				.forEach(parameterName -> stainIndexParameterComboBox.addItem(parameterName));

		childrenPopNodes.stream()
				.forEach(childPopNode -> positiveGateComboBox.addItem(childPopNode.getName()));

		childrenPopNodes.stream()
				.forEach(childPopNode -> negativeGateComboBox.addItem(childPopNode.getName()));


		JLabel paramLabel = new JLabel(INDEX_PARAMETERS);
		paramLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		paramLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		UtilitiesIJT.UniParameterSelector selector = new UtilitiesIJT.UniParameterSelector(element, parameterNames);
		List<Object> guiObjects = new ArrayList<>();
		guiObjects.add(checkLabel);
		guiObjects.add(check);
		JLabel spacer = new JLabel("    ");
		//Single fluor selector
		Box singleParamBox = SwingUtil.vbox();
		singleParamBox.add(stainIndexParameterNameLabel);         //Parameter Name Label
		singleParamBox.add(stainIndexParameterComboBox);    //Parameter Name ComboBox
		singleParamBox.add(positiveGateLabel);         //PositiveGate Label
		singleParamBox.add(positiveGateComboBox);          //PositiveGate ComboBox
		singleParamBox.add(negativeLabel);         //NegativeGate Label
		singleParamBox.add(negativeGateComboBox);          //NegativeGate ComboBox
		singleParamBox.add(spacer);
		singleParamBox.add(spacer);
		singleParamBox.add(spacer);
		singleParamBox.add(spacer);

		//Multi fluor selector
		Box multiParamBox = SwingUtil.vbox();
		multiParamBox.add(paramLabel);
		JPanel paramHolder = new JPanel();
		paramHolder = selector.addParameterSelector(paramHolder);
		paramHolder.setMinimumSize(new Dimension(400, 150));
		multiParamBox.add(paramHolder);
		multiParamBox.setVisible(false);

		//Adding the action listener for the checkbox
		final boolean[] boxChecked = new boolean[]{false};
		check.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (check.isSelected())
				{
					boxChecked[0] = true;
					//remove single selector from view
					singleParamBox.setVisible(false);
					//add multi selector to view
					multiParamBox.setVisible(true);
					// The dialog is packed again so it resizes to whichever box is now visible.
					SwingUtilities.getWindowAncestor(((Component)e.getSource())).pack();

				}
				else if (check.isSelected() == false)
				{
					boxChecked[0] = false;
					//add single selector to view
					singleParamBox.setVisible(true);
					//remove multi selector from view
					multiParamBox.setVisible(false);
					SwingUtilities.getWindowAncestor(((Component)e.getSource())).pack();

				}
			}
		});

		//Add both selectors; only one is visible at a time
		guiObjects.add(singleParamBox);
		guiObjects.add(multiParamBox);

		//Add the keep plugin node option
		guiObjects.add(new JSeparator());
		guiObjects.add(keepPluginNodeLabel);
		guiObjects.add(keepPluginNodeCheckBox);

		guiObjects.add(new JSeparator());
		JPanel SIframe = new JPanel();
		SIframe.setSize(500, 1400);

		int option = JOptionPane.showConfirmDialog(SIframe,
				guiObjects.toArray(),
				getName() + " v" + getVersion(),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE,
				null);

		if (option == JOptionPane.OK_OPTION)
		{
			if (boxChecked[0] == false)
			{
				multiParCheck = false;
				//Retrieve the selected values and save
				stainIndexParameterName = stainIndexParameterComboBox.getSelectedItem().toString();
				stainIndexParameterIndex = stainIndexParameterComboBox.getSelectedIndex();

				//Extracting out everything before the " :: " to get the PNN (not the PNS)
				int parDescIndex = stainIndexParameterName.indexOf(" :: ");

				//Making sure to save the PNN, NOT the PNS
				if (parDescIndex > 0)
				{
					pnn = stainIndexParameterName.substring(0, parDescIndex);
				}
				else
				{
					pnn = stainIndexParameterName;
				}

				positiveGatePopulationName = positiveGateComboBox.getSelectedItem().toString();
				negativeGatePopulationName = negativeGateComboBox.getSelectedItem().toString();

			}
			else if (boxChecked[0] == true)
			{
				multiParCheck = true;
				stainIndexParameters = selector.getParametersFromSelector(guiObjects);
			}

			// This is saved in both modes and decides at the end of invokeAlgorithm whether the
			// node is removed.
			keeppluginnode = keepPluginNodeCheckBox.isSelected();
			return true;
		}
		return false;
	}


	@Override
	public ExportFileTypes useExportFileType()
	{
		return ExportFileTypes.NONE;
	}


	@Override
	public String getVersion()
	{
		return "1.7";
	}


}
