/*
 * Imports annotation CSV files as rectangle gates on a sample as a population plugin:
 * promptForOptions collects CSV paths and one gate-name prefix per file, getElement/setElement
 * persist those pairs, and invokeAlgorithm turns them into a Gating-ML result. Each CSV row maps a
 * numeric value to a label, and each label becomes a narrow gate around that value on the sample
 * parameter named after the file. The two lists astrolabeCSVFiles and gatePrefixes are kept
 * index-aligned, and invokeAlgorithm refuses to run unless they are both non-empty and the same
 * length.
 */
package com.fensaza.plugins.astrolabe;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.ExtensionFileFilter;
import com.treestar.lib.file.FileChooserRequest;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.file.ui.FJFileChooser;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.FJFormattedTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.i18n.DictKey;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class AstrolabeImport implements PopulationPluginInterface {
	private static final String gVersion = "0.6";
	private static final String gName = "Astrolabe Import";
	/**
	 * Half-width of every gate, so a row with value 3 gates 2.95 to 3.05.
	 */
	private static final double gEpsilon = 0.05;
	private static final ExportFileTypes gFileType = ExportFileTypes.NONE;
	private static final String astrolabeCSVFileOptionName = "csvFile";
	private static final String gatePrefixOptionName = "prefix";

	private static Icon myIcon = null;
	private static Icon myHiResIcon = null;

	/**
	 * Absolute CSV paths; entry i pairs with gatePrefixes entry i.
	 */
	private List<String> astrolabeCSVFiles = null;
	private List<String> gatePrefixes = null;
	/**
	 * Dataset location read from the query, used only as the file chooser's starting folder.
	 */
	private String dataLocation = null;
	
	@Override
	public String getName() {
		return gName;
	}

	@Override
	public SElement getElement() {
		// Writes one csvFile child per file, carrying the path and its prefix; with no files only
		// the empty root element is returned.
		SElement result = new SElement(this.getClass().getName());
		if ((astrolabeCSVFiles == null) || astrolabeCSVFiles.isEmpty()) {
			return result;
		}
		int i=0;
		for (String astrolabeCSVFile : astrolabeCSVFiles) {			
			SElement astrolabeCSVEl = new SElement(astrolabeCSVFileOptionName);
			astrolabeCSVEl.setAttribute(astrolabeCSVFileOptionName, astrolabeCSVFile);
			// getGatePrefix falls back to a name-based default when no prefix is stored at this
			// index.
			astrolabeCSVEl.setAttribute(gatePrefixOptionName,getGatePrefix(i));
			result.addContent(astrolabeCSVEl);
			++i;
		}

		return result;
	}

	@Override
	public void setElement(SElement element) {
		astrolabeCSVFiles = new ArrayList<>();
		gatePrefixes = new ArrayList<>();

		for (SElement child : element.getChildren()) {
			if (child.getName().compareTo(astrolabeCSVFileOptionName) == 0) {
				String astrolabeCSVFile = child.getString(astrolabeCSVFileOptionName);
				String gatePrefix = child.getString(gatePrefixOptionName);

				// A child with no path or no prefix attribute is dropped entirely, so both lists
				// stay aligned; an empty prefix is still accepted.
				if ((astrolabeCSVFile == null) || astrolabeCSVFile.isEmpty() || (gatePrefix == null)) {
					continue;
				}
				astrolabeCSVFiles.add(astrolabeCSVFile);
				gatePrefixes.add(gatePrefix);
			}
		}
	}

	@Override
	public List<String> getParameters() {
		// No parameters are requested from the host.
		return new ArrayList<String>();
	}

	@Override
	public Icon getIcon() {
		// Loaded lazily and cached in a static field; if the resource is missing the field stays
		// null and the lookup repeats on the next call.
		if (myIcon == null) {
			URL url = getClass().getClassLoader().getResource("images/AstrolabeIcon.png");
			if (url != null) {
				myIcon = new ImageIcon(url);
			}
		}
		return myIcon;
	}

	@Override
	public Icon getHiResIcon() {
		if (myHiResIcon == null) {
			URL url = getClass().getClassLoader().getResource("images/AstrolabeImport.png");
			if (url != null) {
				myHiResIcon = new ImageIcon(url);
			}
		}
		return myHiResIcon;
	}

	@Override
	public ExportFileTypes useExportFileType() {
		return gFileType;
	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		// A failure while reading the dataset location is ignored, leaving the chooser to fall
		// back to the home folder.
		try {
			// pre-populate file chooser with location of FCS files if possible
			SElement dsEl = fcmlQueryElement.findAnyChildWithName("DataSet");
			if (dsEl != null) {
				dataLocation = dsEl.getString("uri");
			}
		} catch (Exception ex) {
		}

		// Once files are configured and at least one still exists on disk, the user only sees
		// their names and the method returns false without re-prompting.
		if ((astrolabeCSVFiles != null) && !astrolabeCSVFiles.isEmpty()) {
			try {
				List<String> namesOfFilesUsed = new ArrayList<>();

				for (String astrolabeCSVFile : astrolabeCSVFiles) {
					File f = new File(astrolabeCSVFile);
					if ((f != null) && f.exists()) {
						namesOfFilesUsed.add(f.getName());
					}
				}
				if (!namesOfFilesUsed.isEmpty()) {
					String message = "<html><p>Astrolabe CSV files used:<ul>";
					for (String name : namesOfFilesUsed) {
						message += ("<li>" + name);
					}
					message += "</ul></p></html>";

					JOptionPane.showMessageDialog(null, message);
					return false;
				}
			} catch (Exception ex) {
			}
		}

		FileChooserRequest r = new FileChooserRequest();
		r.title = new DictKey("Select Astrolabe Population Annotation CSV File");
		ExtensionFileFilter csvFilter = new ExtensionFileFilter(new DictKey("fj.document.type.csv"), true, new String[]{"csv"});
		r.filter = csvFilter;
		r.saveFile = false;
		r.filesOnly = true;
		r.multiple = true;

		if ((dataLocation != null) && !dataLocation.isEmpty()) {
			File f = new File(dataLocation);
			r.startLocation = new LocalFile(f.getAbsolutePath());
		}

		// Null means the chooser was cancelled or failed.
		List<File> files = browseForFiles(r);

		if ((files == null) || files.isEmpty()) {
			return false;
		}
		// Replaced only after a non-empty selection, so cancelling keeps the earlier
		// configuration.
		astrolabeCSVFiles = new ArrayList<>();

		ArrayList<Component> componentList = new ArrayList<Component>();
		ArrayList<FJFormattedTextField> textFields = new ArrayList<FJFormattedTextField>();
		
		for (File f : files) {
			astrolabeCSVFiles.add(f.getAbsolutePath());

			FJLabel label = new FJLabel("Prefix for " + f.getName());
			label.setHorizontalAlignment(SwingConstants.RIGHT);

			FJFormattedTextField textfield = new FJFormattedTextField();
			// Default prefix, e.g. "cluster.csv" gives "cluster - ".
			textfield.setText(getNameWithoutExtension(f.getName()) + " - ");
			textfield.setToolTipText(makeHTMPar("Prefix for gates created from file " + f.getName(), 250, false));
			textfield.setHorizontalAlignment(SwingConstants.RIGHT);

			GuiFactory.setSizes(label, new Dimension(150, 25));
			GuiFactory.setSizes(textfield, new Dimension(120, 25));

			componentList.add(new HBox(new Component[]{label, textfield}));
			textFields.add(textfield);
		}

		int option = JOptionPane.showConfirmDialog(null,
				componentList.toArray(), getName() + " version " + getVersion(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, getHiResIcon());
		if (option == JOptionPane.OK_OPTION) {
			// Prefixes are collected in chooser order, matching the paths added above.
			gatePrefixes = new ArrayList<>();
			
			for (FJFormattedTextField textfield : textFields) {
				gatePrefixes.add(textfield.getText());
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		final ExternalAlgorithmResults result = new ExternalAlgorithmResults();

		// Guards the index pairing that the loop below relies on.
		if ((astrolabeCSVFiles == null) || astrolabeCSVFiles.isEmpty() ||
				(gatePrefixes == null) || gatePrefixes.isEmpty() ||
				(gatePrefixes.size() != astrolabeCSVFiles.size())) {
			result.setWorkspaceString("Astrolabe CSV files and gate prefixes not matching.");
			return result;
		}

		Sample sample = null;

		try {
			sample = getPopNode(fcmlQueryElement).getSample();

			if (sample == null) {
				throw new Exception();
			}
		} catch (Exception ex) {
			try {
				result.setWorkspaceString("Failed to find sample.");
			} catch (Exception ex2) {
			}

			return result;
		}

		List<String> parNames = new ArrayList<>();
		List<String> prefixesToPassOn = new ArrayList<>();
		List<Map<Double, String>> astrolabeEntriesMaps = new ArrayList<>();
		List<String> failedToReadCSVFiles = new ArrayList<>();
		
		// Counts position in astrolabeCSVFiles; it is incremented before any continue so prefix
		// lookup stays aligned when a file is skipped.
		int i = -1;
		
		for (String astrolabeCSVFile : astrolabeCSVFiles) {
			Scanner scanner = null;
			String parName = "";
			
			++i;
			
			Map<Double, String> astrolabeEntriesMap = new HashMap<>();			
			try {
				File f = new File(astrolabeCSVFile);
				// The parameter name is the file name with its last four characters removed, so
				// "cluster.csv" must match a sample parameter named "cluster".
				parName = getNameWithoutExtension(f.getName());
				scanner = new Scanner(f);
				boolean header = true; // the first line is a header and is skipped
				String headerLine = "";

				while (scanner.hasNextLine()) {
					if (header) {
						headerLine = scanner.nextLine();
						header = false;
					} else {
						// The header text is passed along with each data row; rows that fail to
						// parse are silently dropped by addMapEntry.
						addMapEntry(headerLine, scanner.nextLine(), astrolabeEntriesMap);
					}
				}
			} catch (Exception ex) {
				try {
					failedToReadCSVFiles.add(new File(astrolabeCSVFile).getName() + " - read failed");
				} catch (Exception ex2) {
				}
				continue;
			} finally {
				if (scanner != null) {
					try {
						scanner.close();
					} catch (Exception ex) {
					}
				}
			}

			// A file whose rows all failed to parse is reported separately from one that could not
			// be opened.
			if (astrolabeEntriesMap.isEmpty()) {
				try {
					failedToReadCSVFiles.add(new File(astrolabeCSVFile).getName() + " - parse failed");
				} catch (Exception ex2) {
				}
				continue;
			}

			try {
				// Skips a file whose derived parameter name is absent from the sample.
				GParameter p = getPopNode(fcmlQueryElement).getSample().getAllParameters().getParameter(parName);

				if (p == null) {
					throw new Exception();
				}
			} catch (Exception ex) {
				try {
					failedToReadCSVFiles.add(new File(astrolabeCSVFile).getName() + " - parameter " + parName + " not in sample");
				} catch (Exception ex2) {
				}
				continue;
			}

			if (i < gatePrefixes.size()) {
				parNames.add(parName);
				astrolabeEntriesMaps.add(astrolabeEntriesMap);
				prefixesToPassOn.add(gatePrefixes.get(i));
			} else {
				failedToReadCSVFiles.add(new File(astrolabeCSVFile).getName() + " - gate prefix mismatch");
			}		
		}

		// Only files that passed every check reach addGating, each with its own prefix.
		addGating(result, parNames.toArray(new String[parNames.size()]), astrolabeEntriesMaps.toArray(new Map[astrolabeEntriesMaps.size()]), prefixesToPassOn.toArray(new String[parNames.size()]));

		String strRes;
		
		// Failures do not stop the import; valid files are still gated and the message lists each
		// skipped file with its reason.
		if ((failedToReadCSVFiles != null) && !failedToReadCSVFiles.isEmpty()) {
			strRes = "Failed to import: ";
			boolean first = true;
			for (String s : failedToReadCSVFiles) {
				if (!first) {
					strRes += ", ";
				}
				strRes += s;
				first = false;
			}
		} else {
				strRes = "Astrolabe import completed";				
		}
		result.setWorkspaceString(strRes);
		return result;
	}

	/**
	 * Builds one Gating-ML document in which every map entry becomes a one-dimensional rectangle
	 * gate on that file's parameter; n is the shortest array length, so extra entries in any array
	 * are ignored.
	 */
	private void addGating(ExternalAlgorithmResults result, String[] parNames, Map<Double,String>[] astrolabeEntriesMaps, String[] gateNamePrefixes) {
		SElement gate = new SElement("gating:Gating-ML");
		int n = Math.min(parNames.length, Math.min(astrolabeEntriesMaps.length, gateNamePrefixes.length));
		
		for (int i=0; i<n; ++i) {		
			String parName = parNames[i];
			Map<Double,String> astrolabeEntriesMap = astrolabeEntriesMaps[i];

			for (Map.Entry<Double, String> entry : astrolabeEntriesMap.entrySet()) {
				SElement rectGateElem = new SElement("gating:RectangleGate");
				// Gate id is prefix plus label, e.g. "cluster - " and "T cells" give "cluster - T
				// cells".
				rectGateElem.setString("gating:id", gateNamePrefixes[i] + entry.getValue());
				gate.addContent(rectGateElem);
				SElement dimElem = new SElement("gating:dimension");
				// Row value 3.0 yields min 2.95 and max 3.05.
				dimElem.setDouble("gating:min", entry.getKey() - gEpsilon);
				dimElem.setDouble("gating:max", entry.getKey() + gEpsilon);
				rectGateElem.addContent(dimElem);
				SElement fcsDimElem = new SElement("data-type:fcs-dimension");
				fcsDimElem.setString("data-type:name", parName);
				dimElem.addContent(fcsDimElem);
			}	
		}
		result.setGatingML(gate.toString());
	}

	/**
	 * Parses one "value,label" row into the map; the label is everything after the first comma, so
	 * it may itself contain commas.
	 */
	private void addMapEntry(String header, String entry, Map<Double,String> astrolabeEntriesMap) {
		String k = null, v = null;
		Double d = null;

		try {
			int firstComma = entry.indexOf(",");

			// A row with no comma or starting with a comma is skipped.
			if (firstComma > 0) {
				k = entry.substring(0, firstComma);
				v = entry.substring(firstComma + 1);

				if (k.startsWith("\"")) {
					// When a field starts with a quote, its first and last characters are removed,
					// e.g. "\"T cells\"" becomes "T cells".
					k = k.substring(1, k.length() - 1);
				}

				if (v.startsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}

				d = Double.parseDouble(k);
				// A repeated value overwrites the earlier label, so duplicates collapse to the
				// last row read.
				astrolabeEntriesMap.put(d, v);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Uses the parent population node, else the sample's root node; returns null when neither is
	 * found.
	 */
	public static PopNode getPopNode(SElement fcmlElem) {
		Object parentPopNode = FJPluginHelper.getParentPopNode(fcmlElem);
		if (parentPopNode == null) {
			Sample sample = FJPluginHelper.getSample(fcmlElem);
			if (sample != null) {
				parentPopNode = sample.getSampleNode();
			}
		}
		return (PopNode) parentPopNode;
	}

	/**
	 * Shows a file chooser configured from the request and returns the chosen files, or null on
	 * cancel or when showing the dialog fails.
	 */
	public static List<File> browseForFiles(final com.treestar.lib.file.FileChooserRequest request) {
		final FJFileChooser chooser = new FJFileChooser();
		chooser.setDialogTitle(request.getTitle().lookup());

		File directory = null;

		// set the open location
		if (request.startLocation instanceof LocalFile) {
			directory = ((LocalFile) request.startLocation).getLocalFile();
			if (directory.isFile()) {
				directory = directory.getParentFile();
			}
		}

		// safety measure to use if start location fails
		if (directory == null) {
			directory = new File(System.getProperty("user.home"));
		}

		chooser.setCurrentDirectory(directory);

		if (request.saveFile) {
			// When saving, the visible filter shows folders only and the request's filter becomes
			// the save filter.
			chooser.setFileFilter(new FileFilter () {
				@Override
				public String getDescription() { return ""; }
				@Override
				public boolean accept(File f) { return f.isDirectory(); }
			});
			chooser.setSaveFilter(request.filter);
			chooser.setAcceptAllFileFilterUsed(false);
		} else {
			chooser.setFileFilter(request.filter);
		}

		int mode = JFileChooser.FILES_AND_DIRECTORIES;

		if (request.filesOnly) {
			mode = JFileChooser.FILES_ONLY;
		}

		// Checked after filesOnly, so directoriesOnly wins when both are set.
		if (request.directoriesOnly) {
			mode = JFileChooser.DIRECTORIES_ONLY;
		}

		chooser.setFileSelectionMode(mode);
		chooser.setMultiSelectionEnabled(request.multiple);

		if (request.approveButton != null) {
			chooser.setApproveButtonText(request.getApproveButton().lookup());
		}

		// set default file or directory when saving
		if (request.saveFile && !StringUtil.isEmpty(request.defaultFilename)) {
			chooser.setSelectedFile(new File(directory, request.defaultFilename));
		}

		int result;

		// The dialog must run on the Swing event thread; off that thread invokeAndWait blocks
		// until the user closes it.
		if (SwingUtilities.isEventDispatchThread()) {
			result = request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent);
		} else {
			final AtomicInteger aResult = new AtomicInteger();

			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						aResult.set(request.saveFile ? chooser.showSaveDialog(request.parentComponent) : chooser.showOpenDialog(request.parentComponent));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			result = aResult.get();
		}

		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		} else if (request.multiple && !request.saveFile) {
			// Multiple selection applies only to open dialogs; otherwise a single file is returned
			// in a one-element list.
			return Arrays.asList(chooser.getSelectedFiles());
		} else {
			File file = chooser.getSelectedFile();

			if (request.saveFile && request.saveFile) {
				FileUtil.ensureParentExists(file);
			}
			return Arrays.asList(file);
		}
	}

	/**
	 * Wraps text in an HTML paragraph of fixed pixel width, optionally bold, for Swing labels and
	 * tooltips.
	 */
	public static String makeHTMPar(String s, int w, boolean bold) {
		String ret = "<html><p style=\"width: " + w + "px;\">";
		if (bold) {
			ret += "<b>";
		}
		ret += s;
		if (bold) {
			ret += "</b>";
		}
		ret += "</p></html>";

		return ret;
	}

	/**
	 * Drops the last four characters whenever the name is longer than four, assuming a dot plus
	 * three-letter extension; "a.csv" gives "a", while "x.csv" of length five gives "x".
	 */
	public static String getNameWithoutExtension(String name) {
		String ret = name;
        
		if (ret.length() > 4) {
			ret = ret.substring(0, ret.length() - 4);
		}

		return ret;
	}
	
	/**
	 * Returns the stored prefix at index i, else the default derived from the file name at i, else
	 * an empty string.
	 */
	private String getGatePrefix(int i) {
		if ((gatePrefixes != null) && (gatePrefixes.size() > i)) {
			return gatePrefixes.get(i);
		} else if ((astrolabeCSVFiles != null) && (astrolabeCSVFiles.size() > i)) {
			try {
				File f = new File(astrolabeCSVFiles.get(i));

				return getNameWithoutExtension(f.getName()) + " - ";
			} catch (Exception ex) {			
			}
		}
		return "";
	}
}
