package com.treestar.fensaza.engine.utility;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's base class of the population plug-ins that run an R script: it keeps the
 * chosen parameters and options (<code>fOptions</code>, with the number of clusters under
 * <code>"cluster"</code>), saves and restores them, builds the options prompt from
 * {@link #getPromptComponents(SElement, List)} and asks for the population's events as CSV.
 * Subclasses write and run the script (see {@link RFlowCalculator}).
 */
public abstract class R_Algorithm implements PopulationPluginInterface {

	/** Option key of the number of clusters. */
	public static final String CLUSTER_OPTION = "cluster";

	/** Options of the algorithm, by name. */
	protected Map<String, String> fOptions = new LinkedHashMap<>();
	/** Path of the kept R output of the last run, or "". */
	protected String fRoutFile = "";
	/** Whether the R output of a run is kept. */
	protected boolean fShowOutput = false;
	/** Parameters the algorithm runs on. */
	protected List<String> fParameters = new ArrayList<>();

	private final String fAlgorithmName;
	private boolean fUseExistingFiles = false;
	private JList<String> fParameterList;
	private JTextField fClusterField;
	private JCheckBox fShowOutputBox;

	/**
	 * @param algorithmName name of the algorithm, also the name of its saved element
	 */
	public R_Algorithm(String algorithmName) {
		fAlgorithmName = algorithmName;
		fOptions.put(CLUSTER_OPTION, "10");
	}

	@Override
	public SElement getElement() {
		SElement element = new SElement(fAlgorithmName);
		element.setBool("showOutput", fShowOutput);
		element.setString("routFile", fRoutFile);
		for (Map.Entry<String, String> option : fOptions.entrySet()) {
			SElement e = new SElement("Option");
			e.setString("name", option.getKey());
			e.setString("value", option.getValue());
			element.addContent(e);
		}
		for (String parameter : fParameters) {
			SElement e = new SElement("Parameter");
			e.setString("name", parameter);
			element.addContent(e);
		}
		return element;
	}

	@Override
	public void setElement(SElement element) {
		fShowOutput = element.getBool("showOutput", fShowOutput);
		fRoutFile = element.getString("routFile", fRoutFile);
		List<String> parameters = new ArrayList<>();
		for (SElement e : element.getChildren()) {
			if ("Option".equals(e.getName()))
				fOptions.put(e.getString("name"), e.getString("value"));
			else if ("Parameter".equals(e.getName()))
				parameters.add(e.getString("name"));
		}
		if (!parameters.isEmpty())
			fParameters = parameters;
	}

	@Override
	public List<String> getParameters() {
		return fParameters;
	}

	@Override
	public ExportFileTypes useExportFileType() {
		return ExportFileTypes.CSV_SCALE;
	}

	/**
	 * Shows the components of {@link #getPromptComponents(SElement, List)} in a dialog and keeps
	 * the chosen parameters and options; false when cancelled.
	 */
	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames) {
		List<Component> components = getPromptComponents(fcmlQueryElement, parameterNames);
		int option = JOptionPane.showConfirmDialog(null, components.toArray(), getName() + " " + getVersion(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getIcon());
		if (option != JOptionPane.OK_OPTION)
			return false;
		fParameters = new ArrayList<>(fParameterList.getSelectedValuesList());
		fOptions.put(CLUSTER_OPTION, fClusterField.getText().trim());
		fShowOutput = fShowOutputBox.isSelected();
		return true;
	}

	/**
	 * Returns the components of the options prompt: the parameter list (the saved parameters, or
	 * all, selected), the number of clusters and the "keep R output" box.
	 */
	protected List<Component> getPromptComponents(SElement prevOptions, List<String> includedParams) {
		List<Component> components = new ArrayList<>();
		fParameterList = new JList<>(includedParams.toArray(new String[0]));
		List<Integer> selected = new ArrayList<>();
		for (int i = 0; i < includedParams.size(); i++) {
			if (fParameters.isEmpty() || fParameters.contains(includedParams.get(i)))
				selected.add(i);
		}
		fParameterList.setSelectedIndices(selected.stream().mapToInt(Integer::intValue).toArray());
		JScrollPane scroll = new JScrollPane(fParameterList);
		scroll.setPreferredSize(new Dimension(300, 150));
		components.add(new JLabel("Parameters"));
		components.add(scroll);
		fClusterField = new JTextField(fOptions.get(CLUSTER_OPTION), 6);
		components.add(new HBox(new JLabel("Number of clusters "), fClusterField));
		fShowOutputBox = new JCheckBox("Keep the R output", fShowOutput);
		components.add(fShowOutputBox);
		return components;
	}

	/**
	 * Returns a button that shows the kept R output of the last run.
	 */
	protected Component createShowOutputButton() {
		JButton button = new JButton("Show Output");
		button.addActionListener(e -> {
			String text;
			try {
				text = new String(Files.readAllBytes(new File(fRoutFile).toPath()), StandardCharsets.UTF_8);
			} catch (IOException ex) {
				text = "Can't read " + fRoutFile;
			}
			JTextArea area = new JTextArea(text, 25, 80);
			area.setEditable(false);
			JOptionPane.showMessageDialog(button, new JScrollPane(area), getName() + " output", JOptionPane.PLAIN_MESSAGE);
		});
		return button;
	}

	/**
	 * Reads from the run's settings whether files of an earlier run are to be used again.
	 */
	protected void checkUseExistingFiles(SElement settings) {
		fUseExistingFiles = settings != null && settings.getBool("useExistingFiles", false);
	}

	/**
	 * Whether files of an earlier run are to be used again.
	 */
	protected boolean useExistingFiles() {
		return fUseExistingFiles;
	}

	/**
	 * Returns the chosen parameters under the names they have in the exported events file
	 * (without the " :: " description).
	 */
	protected List<String> preprocessCompParameterNames() {
		List<String> names = new ArrayList<>();
		for (String parameter : fParameters) {
			int i = parameter.indexOf(" :: ");
			names.add(i > 0 ? parameter.substring(0, i) : parameter);
		}
		return names;
	}
}
