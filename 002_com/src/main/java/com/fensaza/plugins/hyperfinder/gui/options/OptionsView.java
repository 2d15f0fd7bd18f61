package com.fensaza.plugins.hyperfinder.gui.options;

import com.fensaza.plugins.hyperfinder.gui.PopNodeCheckboxTree;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.gui.FJButtonGroup;
import com.treestar.lib.gui.FJList;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJRadioButton;
import com.treestar.lib.gui.swing.FJSpinner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;

/**
 * This class is a GUI that prompts the user to select the options for the HyperFinder algorithm.
 * It extends the JPanel class to act as a panel.
 * It provides the following options to the user:
 * <ul>
 *  <li>initial gate construction mode: hyperpolytope, convex polygons or hyper-rectangle</li>
 *  <li>gate boundary optimization</li>
 *  <li>max number of gates</li>
 *  <li>beta for F-measure</li>
 *  <li>downsampling limit</li>
 *  <li>select the parameters to be used</li>
 *  <li>select the target subpopulation </li>
 * </ul>
 */
@SuppressWarnings("serial")
public class OptionsView extends JPanel{
	/**
	 * List to show the selectable parameters for the HyperFinder algorithm.
	 * All the available parameters are contained as options in this component.
	 * The user can select multiple parameters.
	 */
	private JList lstParameterNames;
	/**
	 * Spinner to set the downsampling limit
	 */
	private final JSpinner spinDownsample;
	/**
	 * Spinner to set the maximum number of gates
	 */
	private final JSpinner spinNumGates;
	/**
	 * Spinner to set the beta value for F-measure
	 */
	private final JSpinner spinBeta;
	/**
	 * Enum to store the type of initialization. It gets updated once a user selects the gate type.
	 */
	private OptionsModel.Initialization init = OptionsModel.Initialization.POLYGON;
	/**
	 * Component to show the population tree. It is used to select the target population.
	 */
	private final PopNodeCheckboxTree populationCBTree;
	private final JCheckBox chkGBO;
	
	public JCheckBox getChkGBO() {
		return this.chkGBO;
	}
	
	/**
	 * @return the initialisation
	 */
	public OptionsModel.Initialization getInitialization() {
		return init;
	}

	/**
	 * @return the spinBeta
	 */
	public JSpinner getSpinBeta() {
		return spinBeta;
	}

	/**
	 * @return the lstParameterNames
	 */
	public JList getLstParameterNames() {
		return lstParameterNames;
	}

	/**
	 * @return the spinNumGates
	 */
	public JSpinner getSpinNumGates() {
		return spinNumGates;
	}

	/**
	 * @return the spinDownsample
	 */
	public JSpinner getSpinDownsample() {
		return spinDownsample;
	}

	/**
	 * @return the populationCBTree
	 */
	public PopNodeCheckboxTree getPopulationCBTree() {
		return populationCBTree;
	}

	/**
	 * The constructor that takes the values for the components that are being displayed in the view.
	 * 
	 * @param maxSubsampleLimit initial downsampling limit that is shown in the spinner
	 * @param availableParameters the parameters that are shown in the parameter list
	 * @param rootNode the root node to set the tree for population
	 * @param populationMembershipResults the results of population classification (not used by the view)
	 * @param selectedParams the parameters that are initially selected in the list
	 */
	public OptionsView(int maxSubsampleLimit, List<String> availableParameters, PopNode rootNode, HashMap<PopNode, int[]> populationMembershipResults, List<String> selectedParams) {
		//////////////////////////////////////////
		// Create the parameter list
		//////////////////////////////////////////
		// JList to be displayed on the top side of the splitter
		lstParameterNames = new FJList();
		// Create a list model holding the parameter names
		DefaultListModel<String> lstModel = new DefaultListModel<>();
		for (int i = 0; i < availableParameters.size(); i++) {
			lstModel.addElement(availableParameters.get(i));
		}
		// set the list of parameter names to JList
		lstParameterNames.setModel(lstModel); 
		
		// Indices of the available parameters whose names appear in selectedParams; names not in
		// the list are ignored and a duplicate name selects every matching entry.
		int[] selectedIndices = IntStream.range(0, availableParameters.size()).filter(index -> selectedParams.stream().anyMatch(selected -> selected.equals(availableParameters.get(index)))).toArray();
		
		// set multiple selections for JList
		lstParameterNames.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		for(int idx: selectedIndices) {
			lstParameterNames.getSelectionModel().addSelectionInterval(idx, idx);
		}
		//////////////////////////////////////////
		// Create the option controls
		//////////////////////////////////////////
		// create the spinner for the number of gates
		// set the model with the default values
		spinNumGates = new FJSpinner();
		// Default 8 gates, allowed range 1 to 128, step 1.
		spinNumGates.setModel(new SpinnerNumberModel(HyperfinderConfig.getInstance().DEFAULT_NUM_GATES, 1, 128, 1));
		
		// spinner to set the beta of F-measure
		spinBeta = new FJSpinner();
		// Default beta 1.0, range 0.01 to 100 in steps of 0.01; the double model is why the
		// controller can cast the value to double.
		spinBeta.setModel(new SpinnerNumberModel(1.0, 0.01, 100, 0.01));
		
		int row = 0;
		int col = 0;
		JPanel pan = new FJPanel();
		pan.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row++;
		pan.add(new FJLabel("Max number of gates:"), gbc);
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		pan.add(spinNumGates, gbc);

		row = 0;
		col++;
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.gridx = col;
		pan.add(new FJLabel("F-measure beta:"), gbc);
		// spinner to set the beta value
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.gridx = col;
		pan.add(spinBeta, gbc);
		// radio button group
		JRadioButton rbPolytope, rbConvex, rbHyperrect;
		rbPolytope = new FJRadioButton("Hyperpolytope");
		rbConvex = new FJRadioButton("Convex polygons");
		rbHyperrect = new FJRadioButton("Hyper-rectangle");
		chkGBO = new JCheckBox("Gate Boundary Optimization");
		// Each shape sets both the initialization and a default for boundary optimization: on for
		// hyper-rectangle and convex polygons, off for hyperpolytope. The user can still change
		// the check box afterwards.
		rbHyperrect.addActionListener(e->{
			init = OptionsModel.Initialization.HYPERBOX;
			chkGBO.setSelected(true);
		});
		rbPolytope.addActionListener(e->{
			init = OptionsModel.Initialization.POLYTOPE;
			chkGBO.setSelected(false);
		});
		rbConvex.addActionListener(e->{
			init = OptionsModel.Initialization.POLYGON;
			chkGBO.setSelected(true);
		});
		/*
		add the radio buttons to the group of buttons to make sure that the radio buttons work
		as predefined in the Swing buttons group.
		 */
		new FJButtonGroup(rbConvex, rbHyperrect, rbPolytope);
		// setSelected does not fire the action listeners, so init is set by hand to match. chkGBO
		// stays unchecked, the hyperpolytope default.
		rbPolytope.setSelected(true);
		init = OptionsModel.Initialization.POLYTOPE;
		
		// add label to panel to specify the radio buttons
		row = 0;
		col++;
		JLabel l = new JLabel("Initial polygon construction mode");
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.gridx = col;
		pan.add(l, gbc);
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.gridx = col;
		pan.add(rbPolytope, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row++;
		pan.add(rbConvex, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row++;
		pan.add(rbHyperrect, gbc);
		
		row=0;
		col++;
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.gridx = col;
		pan.add(new JLabel("Downsampling limit"),gbc);
		spinDownsample = new FJSpinner();
		// The starting value is maxSubsampleLimit and the minimum is 10; SpinnerNumberModel throws
		// IllegalArgumentException if that value is outside 10 to 5000000.
		spinDownsample.setModel(new SpinnerNumberModel(maxSubsampleLimit, 10, 5000000, 1));
		gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row++;
		pan.add(spinDownsample, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row++;
		pan.add(chkGBO, gbc);
		
		///////////////////////////////////
		// grid row of the splitter, below the option controls
		row = 5;
		// The split pane spans all four control columns.
		int width = col + 1;
		JSplitPane split = new JSplitPane();
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		gbc = new GridBagConstraints();
		gbc.gridy = row++;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = width;
		pan.add(split, gbc);
		
		JScrollPane jsp = new JScrollPane(lstParameterNames);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		split.setLeftComponent(jsp);
		// create the tree of populations
		populationCBTree = new PopNodeCheckboxTree(rootNode, false);
		populationCBTree.setSingleSelection(true);
		JPanel populationPanel = new JPanel();
		populationPanel.setLayout(new BoxLayout(populationPanel, BoxLayout.Y_AXIS));
		// gbc belongs to the GridBagLayout; BoxLayout ignores the constraint.
		populationPanel.add(new JLabel("Select target population:"), gbc);
		populationPanel.add(populationCBTree, gbc);
		split.setRightComponent(populationPanel);
		// A proportional divider location only has effect once the split pane has a size, so this
		// early call may not take effect.
		split.setDividerLocation(0.5);
		add(pan);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		populationCBTree.setMaximumSize(new Dimension((int)(screenSize.width * 0.75), Integer.MAX_VALUE));
		populationCBTree.setPreferredSize(
				new Dimension((int)(screenSize.width * 0.75), populationCBTree.getPreferredSize().height));
		
		lstParameterNames.setFixedCellHeight(20);
		// The list's preferred height is one row more than the number of parameters at 20 pixels
		// each; for example, 12 parameters give 260 pixels.
		lstParameterNames.setPreferredSize(new Dimension((int) (screenSize.width*.75), (1+lstParameterNames.getModel().getSize())*lstParameterNames.getFixedCellHeight()));
		lstParameterNames.setMaximumSize(new Dimension((int) (screenSize.width*.75), Integer.MAX_VALUE));
	}
}
