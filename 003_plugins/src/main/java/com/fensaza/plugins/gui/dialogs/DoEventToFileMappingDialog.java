package com.fensaza.plugins.gui.dialogs;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.bdrc.BDRC_ImageHandler;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.EventToFileMapping;
import com.fensaza.plugins.model.IndexSortInfo;
import com.fensaza.plugins.util.PluginExportUtility;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.i18n.DictKey;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that maps the events of a sample to their image files: the images folder, the
 * file name prefix, the number of event-number digits, the suffix and extension, numerical
 * subfolders, an index sort CSV and a CSV for remapping events. It guesses the mapping from
 * the image files it finds beside the sample and, when asked to, accepts that guess without
 * showing itself.
 */
public class DoEventToFileMappingDialog extends CellViewDialog
{
	/**
	 * The kinds of file that can be chosen in BD Research Cloud for a mapping.
	 */
	public enum BDRC_Selection_Type { Images_CVW, IndexSort_CSV, Remapping_CSV }

	/** True once the user (or auto-accept) accepted the mapping. */
	public boolean ok = false;
	/** The mapping the dialog edits; a copy of the mapping it was given, or a new one. */
	public EventToFileMapping evtToFile;

	protected PopNode node;
	protected BD_CellView_Lens cellViewPlugin;
	protected BDRC_ImageHandler bdrcImageHandler;
	protected String exampleFileName = "";
	protected File indexSortFile = null;
	protected IndexSortInfo indexSortInfo = null;
	protected JCheckBox useIndexSortCheckbox;

	private JTextField folderField, prefixField, lengthField, suffixField, extensionField, filesPerFolderField, altCsvField;
	private JCheckBox subfoldersCheckbox, aspectRatioCheckbox;
	private JLabel exampleLabel, indexSortLabel;

	protected DoEventToFileMappingDialog(PopNode n, EventToFileMapping etf, JFrame frame, BD_CellView_Lens plugin)
	{
		super(frame, "Image Files Mapping for " + n.getSample().getShortFilename(), true);
		this.node = n;
		this.cellViewPlugin = plugin;
		if (etf != null) {
			// edit a copy, so that a cancelled dialog leaves the given mapping as it was
			evtToFile = EventToFileMapping.createEventToFileMapping();
			evtToFile.setElement(etf.getElement());
			File example = evtToFile.findExampleImageFile(plugin, n.getWorkspace());
			exampleFileName = (example == null) ? "" : example.getAbsolutePath();
		} else {
			evtToFile = findMapping(n.getSample());
		}
		setContentPane(makeRootPanel());
		updateFields();
		adjustSize();
		setLocationRelativeTo(frame);
	}

	/**
	 * Opens the dialog for the node's sample. With autoAccept (or when the program runs without a
	 * screen) a mapping whose example image file was found is accepted without showing the dialog.
	 *
	 * @param etf the current mapping, or null to guess one from the files beside the sample
	 * @return the closed dialog; read ok and evtToFile from it
	 */
	public static DoEventToFileMappingDialog open(PopNode node, EventToFileMapping etf, JFrame frame, BD_CellView_Lens plugin, boolean autoAccept)
	{
		// The cloud dialog is used when the plugin's sample comes from BD Research Cloud or when
		// the given mapping already has a BD Research Cloud organization.
		boolean bdrc = plugin.isBDRCSample || ((etf != null) && etf.hasBDRCOrganization());
		DoEventToFileMappingDialog dialog = bdrc ?
				new DoEventToFileMappingWithBDRCDialog(node, etf, frame, plugin) :
				new DoEventToFileMappingDialog(node, etf, frame, plugin);
		// CVW files are resolved only for a new mapping of a cloud sample. The fields are filled
		// again because the constructor already filled them from the unresolved mapping.
		if (bdrc && (etf == null) && plugin.isBDRCSample) {
			((DoEventToFileMappingWithBDRCDialog) dialog).resolveCVWFiles();
			dialog.updateFields();
		}
		boolean headless = FJApplication.getInstance().isHeadless();
		// A mapping is accepted without the dialog only when its example image file exists on
		// disk. Otherwise the dialog is shown, or, when headless, returned unshown with ok still
		// false.
		if ((autoAccept || headless) && dialog.hasExampleFile()) {
			dialog.doOK();
			return dialog;
		}
		if (!headless)
			dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Looks for a mapping: first in the keywords of a concatenated sample, then in the folders
	 * beside the sample (with numerical subfolders, then without), and for an index sort CSV
	 * named after the sample. Without any, an empty mapping is returned.
	 */
	private EventToFileMapping findMapping(Sample sample)
	{
		// Mappings stored in the keywords take precedence, and the folder search is skipped when
		// one is found.
		EventToFileMapping etf = PluginExportUtility.extractMappingsFromKeywords(sample);
		if (etf != null) {
			File example = etf.findExampleImageFile(cellViewPlugin, node.getWorkspace());
			exampleFileName = (example == null) ? "" : example.getAbsolutePath();
			return etf;
		}
		// Without a local sample file, the folder search and the index sort search are both
		// skipped.
		if ((sample.getLocalFileRef() == null) || !sample.getLocalFileRef().exists()) {
			return EventToFileMapping.createEventToFileMapping();
		}
		List<File> examples = new ArrayList<File>();
		// The first attempt assumes numerical subfolders. Subfolders are kept only if that attempt
		// succeeds; the fallback without them fills the same examples list.
		etf = EventToFileMapping.determineEventToFileMapping(sample, true, examples);
		boolean useSubfolders = (etf != null);
		if (etf == null) {
			etf = EventToFileMapping.determineEventToFileMapping(sample, false, examples);
		}
		if (etf == null) {
			etf = EventToFileMapping.createEventToFileMapping();
		} else {
			etf.useNumericalSubfolders = useSubfolders;
			// A mapping that was found is expected to come with at least one example file in the
			// list.
			exampleFileName = examples.get(0).getAbsolutePath();
		}
		File sortFile = EventToFileMapping.findIndexSortFile(sample);
		// The prefix is replaced by the sort record name only when the CSV reads as a valid index
		// sort file.
		if ((sortFile != null) && readIndexSortFile(sortFile)) {
			etf.indexSortInfoFilePath = sortFile.getAbsolutePath();
			etf.prefix = indexSortInfo.sortRecordName;
		}
		return etf;
	}

	private boolean hasExampleFile()
	{
		// The file is checked again each time, because the stored name can point to a file that no
		// longer exists.
		return !exampleFileName.isEmpty() && new File(exampleFileName).exists();
	}

	/**
	 * This runs from the constructor, before the field initializers of a subclass run. Overrides
	 * must not rely on subclass fields.
	 */
	protected JPanel makeRootPanel()
	{
		JPanel root = new JPanel(new BorderLayout());
		root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		folderField = new JTextField(40);
		JButton folderButton = new JButton("Choose...");
		folderButton.addActionListener(e -> chooseImagesFolder());
		prefixField = new JTextField(20);
		lengthField = new JTextField(4);
		suffixField = new JTextField(20);
		extensionField = new JTextField(6);
		subfoldersCheckbox = new JCheckBox("Images are in numerical subfolders");
		filesPerFolderField = new JTextField(8);
		aspectRatioCheckbox = new JCheckBox("Use aspect ratio correction");
		useIndexSortCheckbox = new JCheckBox("Use index sort file");
		JButton indexSortButton = new JButton("Choose...");
		indexSortButton.addActionListener(e -> chooseIndexSortFile());
		exampleLabel = new JLabel(" ");
		exampleLabel.setFont(infoFont);
		indexSortLabel = new JLabel(" ");
		indexSortLabel.setFont(infoFont);

		JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
		fields.add(row(label("Images folder:"), folderField, folderButton));
		fields.add(row(exampleLabel));
		fields.add(row(label("File name prefix:"), prefixField, label("Event number digits:"), lengthField));
		fields.add(row(label("Suffix:"), suffixField, label("Extension:"), extensionField));
		fields.add(row(subfoldersCheckbox, label("Files per folder:"), filesPerFolderField));
		fields.add(row(aspectRatioCheckbox));
		fields.add(row(useIndexSortCheckbox, indexSortButton, indexSortLabel));
		// Without this option altCsvField stays null, which is why the other methods check it.
		if (ML_GUI_Mgr.altCsvEventsFileEnabled) {
			altCsvField = new JTextField(40);
			JButton altCsvButton = new JButton("Choose...");
			altCsvButton.addActionListener(e -> chooseAltCsvFile());
			fields.add(row(label("Remapping CSV:"), altCsvField, altCsvButton));
		}
		// The cloud file buttons appear only in the cloud dialog. Their clicks go to
		// bdrcButtonClicked.
		if (this instanceof DoEventToFileMappingWithBDRCDialog) {
			fields.add(row(bdrcButton("Cloud CVW File...", BDRC_Selection_Type.Images_CVW),
					bdrcButton("Cloud Index Sort CSV...", BDRC_Selection_Type.IndexSort_CSV),
					bdrcButton("Cloud Remapping CSV...", BDRC_Selection_Type.Remapping_CSV)));
		}
		root.add(fields, BorderLayout.CENTER);

		JButton helpButton = new JButton("Help");
		helpButton.addActionListener(e -> {
			ML_Mgr mgr = ML_Mgr.getInstance(node.getWorkspace());
			ML_GUI_Mgr.showWebFile(mgr.scriptFileMgr.getHelpEventMappingFile(mgr.pluginFolder), "");
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> {
			// This button closes the dialog directly, so doCancel and its overrides are not called
			// here.
			ok = false;
			setVisible(false);
			dispose();
		});
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			// The fields are read before the check, so the search uses the folder and names as
			// edited. A confirmation is asked only when neither the stored example nor a fresh
			// search finds an image.
			extractFields();
			if (!hasExampleFile() && evtToFile.findExampleImageFile(cellViewPlugin, node.getWorkspace()) == null
					&& !SDialogs.confirm(new DictKey("No image file was found for this mapping in\n" + evtToFile.getRootImagesFolderPath() + "\nUse it anyway?"))) {
				return;
			}
			doOK();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(helpButton);
		buttons.add(cancelButton);
		buttons.add(okButton);
		getRootPane().setDefaultButton(okButton);
		root.add(buttons, BorderLayout.SOUTH);
		return root;
	}

	private JButton bdrcButton(String text, BDRC_Selection_Type selType)
	{
		JButton button = new JButton(text);
		button.addActionListener(e -> bdrcButtonClicked(e, selType));
		return button;
	}

	private JLabel label(String text)
	{
		JLabel label = new JLabel(text);
		label.setFont(labelFont);
		return label;
	}

	private static JPanel row(java.awt.Component... comps)
	{
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (java.awt.Component c : comps) {
			row.add(c);
		}
		return row;
	}

	/**
	 * Hook for the buttons that choose files in BD Research Cloud; the cloud dialog overrides it.
	 */
	protected void bdrcButtonClicked(ActionEvent e, BDRC_Selection_Type selType)
	{
	}

	/**
	 * Shows the mapping in the dialog's fields.
	 */
	protected void updateFields()
	{
		folderField.setText(evtToFile.getRootImagesFolderPath());
		prefixField.setText(evtToFile.prefix);
		lengthField.setText(Integer.toString(evtToFile.eventLength));
		suffixField.setText(evtToFile.suffix);
		extensionField.setText(evtToFile.extension);
		subfoldersCheckbox.setSelected(evtToFile.useNumericalSubfolders);
		filesPerFolderField.setText(Integer.toString(evtToFile.numFilesPerFolder));
		aspectRatioCheckbox.setSelected(evtToFile.useAspectRatioCorrection);
		// The checkbox only shows whether a path is set. Checking it sets nothing; the file is
		// chosen with its button.
		useIndexSortCheckbox.setSelected(!evtToFile.indexSortInfoFilePath.isEmpty());
		indexSortLabel.setText(evtToFile.indexSortInfoFilePath.isEmpty() ? " " : new File(evtToFile.indexSortInfoFilePath).getName());
		if (altCsvField != null)
			altCsvField.setText(evtToFile.altCsvFilePath);
		exampleLabel.setText(hasExampleFile() ? "Example: " + new File(exampleFileName).getName() : "No example image file found");
	}

	/**
	 * Reads the dialog's fields into the mapping.
	 */
	private void extractFields()
	{
		evtToFile.setImagesFolderPath(folderField.getText().trim());
		evtToFile.prefix = prefixField.getText();
		evtToFile.suffix = suffixField.getText();
		evtToFile.extension = extensionField.getText().trim();
		// Text that is not a number keeps the previous value.
		evtToFile.eventLength = parseInt(lengthField.getText(), evtToFile.eventLength);
		evtToFile.useNumericalSubfolders = subfoldersCheckbox.isSelected();
		evtToFile.numFilesPerFolder = parseInt(filesPerFolderField.getText(), evtToFile.numFilesPerFolder);
		evtToFile.setUseAspectRatioCorrection(aspectRatioCheckbox.isSelected());
		// Unchecking clears the index sort info. Checking it keeps whatever path the mapping
		// already has.
		if (!useIndexSortCheckbox.isSelected())
			evtToFile.clearIndexSortInfo();
		if (altCsvField != null)
			evtToFile.altCsvFilePath = altCsvField.getText().trim();
	}

	private static int parseInt(String text, int defaultValue)
	{
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Sets the prefix, the event number length and the suffix from an image file name without
	 * its extension.
	 */
	protected void guessPrefixSuffix(String name)
	{
		// The array holds a prefix String, an event length Integer and a suffix String, in that
		// order. A null entry leaves that part of the mapping unchanged.
		Object[] guesses = EventToFileMapping.guessPrefixSuffix(name);
		if (guesses[0] != null)
			evtToFile.prefix = (String) guesses[0];
		if (guesses[1] != null)
			evtToFile.eventLength = (Integer) guesses[1];
		if (guesses[2] != null)
			evtToFile.suffix = (String) guesses[2];
	}

	/**
	 * Takes the remaining options from the example image file of the mapping: its extension,
	 * whether it lies in a numerical subfolder of the images folder, and its channel names.
	 */
	protected void extractPromptOptions()
	{
		File example = evtToFile.findExampleImageFile(cellViewPlugin, node.getWorkspace());
		if (example == null)
			return;
		exampleFileName = example.getAbsolutePath();
		String name = example.getName();
		int dot = name.lastIndexOf('.');
		// For example, "cell_0001.tif" gives "tif". A name with no dot, or whose only dot comes
		// first, keeps the current extension.
		if (dot > 0)
			evtToFile.extension = name.substring(dot + 1);
		// The example's parent folder is compared with the root folder through File.equals, which
		// compares paths, not files. A different spelling of the same folder counts as a
		// subfolder.
		evtToFile.useNumericalSubfolders = !example.getParentFile().equals(new File(evtToFile.getRootImagesFolderPath()));
		// Old channel names are dropped first. They are determined afresh only when verification
		// leaves none.
		evtToFile.channelNames.clear();
		evtToFile.verifyChannelNames(cellViewPlugin, node.getWorkspace());
		if (evtToFile.channelNames.isEmpty())
			evtToFile.determineChannelNames(cellViewPlugin, node.getWorkspace());
	}

	/**
	 * Reads an index sort CSV; true if it holds wells.
	 */
	protected boolean readIndexSortFile(File file)
	{
		IndexSortInfo info = new IndexSortInfo(file);
		if (!info.isValid())
			return false;
		indexSortFile = file;
		indexSortInfo = info;
		return true;
	}

	private void chooseImagesFolder()
	{
		File start = new File(folderField.getText().trim());
		File folder = SDialogs.askUserDirectory(start.exists() ? start : null, new DictKey("Choose the folder of the image files"), false);
		if ((folder == null) || !folder.isDirectory())
			return;
		List<File> examples = new ArrayList<File>();
		// Here only the search with numerical subfolders is tried.
		EventToFileMapping etf = EventToFileMapping.determineEventToFileMapping(folder, true, examples);
		if (etf == null) {
			SDialogs.notify("Did not find image files in\n" + folder.getAbsolutePath());
			// Only the folder changes, and the example is cleared, so OK will ask for
			// confirmation.
			evtToFile.setImagesFolderPath(folder.getAbsolutePath());
			exampleFileName = "";
		} else {
			// The guessed mapping replaces evtToFile, so only the index sort and remapping CSV
			// paths carry over. The other options come from the guess.
			etf.indexSortInfoFilePath = evtToFile.indexSortInfoFilePath;
			etf.altCsvFilePath = evtToFile.altCsvFilePath;
			evtToFile = etf;
			exampleFileName = examples.get(0).getAbsolutePath();
			evtToFile.useNumericalSubfolders = !examples.get(0).getParentFile().equals(new File(evtToFile.getRootImagesFolderPath()));
			// The guess overwrote the prefix, so the sort record name is applied again while an
			// index sort file is in use.
			if (indexSortInfo != null && !evtToFile.indexSortInfoFilePath.isEmpty())
				evtToFile.prefix = indexSortInfo.sortRecordName;
		}
		updateFields();
	}

	private void chooseIndexSortFile()
	{
		File dir = node.getSample().getLocalFileRef() == null ? null : node.getSample().getLocalFileRef().getParentFile();
		File file = SDialogs.askUserOpenFile(this, new DictKey("Import Index Sort Experiment File"), dir, new DictKey("Choose index sort experiment file"), new String[] {"csv"});
		if ((file == null) || !file.exists())
			return;
		if (!readIndexSortFile(file)) {
			SDialogs.notify("Not an index sort file:\n" + file.getAbsolutePath());
			return;
		}
		// The path is stored only after the file reads as a valid index sort file.
		evtToFile.indexSortInfoFilePath = file.getAbsolutePath();
		evtToFile.prefix = indexSortInfo.sortRecordName;
		updateFields();
	}

	private void chooseAltCsvFile()
	{
		File dir = node.getSample().getLocalFileRef() == null ? null : node.getSample().getLocalFileRef().getParentFile();
		File file = SDialogs.askUserOpenFile(this, new DictKey("Choose CSV File for Remapping Events"), dir, new DictKey("Choose the CSV file whose last column holds the image event numbers"), new String[] {"csv"});
		if ((file != null) && file.exists()) {
			// Only the field is set. The mapping takes the path on OK, through extractFields.
			altCsvField.setText(file.getAbsolutePath());
		}
	}

	/**
	 * Accepts the mapping: reads its channel names and makes it the mapping of the sample.
	 */
	private void doOK()
	{
		// Channel names must be known before the mapping is handed to the manager.
		if (evtToFile.channelNames.isEmpty())
			evtToFile.determineChannelNames(cellViewPlugin, node.getWorkspace());
		else
			evtToFile.verifyChannelNames(cellViewPlugin, node.getWorkspace());
		// Only here does the sample get the edited mapping; a cancelled dialog leaves the manager
		// unchanged.
		ML_Mgr.getInstance(node.getWorkspace()).updateSampleToEventFileMap(node.getSample(), evtToFile);
		ok = true;
		setVisible(false);
		dispose();
	}

	/**
	 * Closes without a mapping; the cloud dialog overrides it to return from its file browser.
	 */
	protected void doCancel()
	{
		ok = false;
		setVisible(false);
		dispose();
	}

	protected void adjustSize()
	{
		pack();
	}
}
