package com.treestar.fensaza.core;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.opencsv.CSVReader;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.lib.core.ParameterID;
import com.treestar.lib.fjml.types.Keyword;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's sample, loaded from a CSV file: the first row that does not start with
 * "$" names the parameters, each further row is one event. Rows "$NAME,value" are keywords.
 * A column whose values are not all numbers is a text column (see {@link GParameter}).
 */
public class Sample {

	/** Name of the event number parameter the stand-in adds when the file has none. */
	public static final String EVENT_NUMBER = "EventNumber";

	private static final AtomicInteger sNextID = new AtomicInteger(1);

	private final Workspace fWorkspace;
	private final File fFile;
	private final String fSampleID;
	private final ParameterList fParameters = new ParameterList();
	private final KeywordList fKeywords = new KeywordList();
	private int fTotal;
	private SampleNode fSampleNode;
	private volatile int fDataVersion;
	private boolean fNoFastPreview;

	/**
	 * Loads the sample from the CSV file into the workspace.
	 */
	public Sample(Workspace workspace, File csvFile) throws IOException {
		fWorkspace = workspace;
		fFile = csvFile.getAbsoluteFile();
		fSampleID = String.valueOf(sNextID.getAndIncrement());
		load();
		fSampleNode = new SampleNode(workspace, this);
	}

	private void load() throws IOException {
		List<String[]> rows = new ArrayList<>();
		String[] header = null;
		try (CSVReader reader = new CSVReader(new FileReader(fFile))) {
			String[] row;
			while ((row = reader.readNext()) != null) {
				if (row.length == 0 || (row.length == 1 && row[0].trim().isEmpty())) {
					continue;
				}
				if (row[0].startsWith("$")) {
					fKeywords.add(new Keyword(row[0].trim(), String.join(",", java.util.Arrays.copyOfRange(row, 1, row.length))));
				} else if (header == null) {
					header = row;
				} else {
					rows.add(row);
				}
			}
		}
		if (header == null) {
			throw new IOException("No header row in " + fFile);
		}
		fTotal = rows.size();
		for (int c = 0; c < header.length; c++) {
			String[] text = new String[fTotal];
			double[] values = new double[fTotal];
			boolean numeric = true;
			for (int r = 0; r < fTotal; r++) {
				String s = c < rows.get(r).length ? rows.get(r)[c].trim() : "";
				text[r] = s;
				if (numeric) {
					try {
						values[r] = s.isEmpty() ? Double.NaN : Double.parseDouble(s);
					} catch (NumberFormatException e) {
						numeric = false;
					}
				}
			}
			if (!numeric) {
				Map<String, Integer> codes = new LinkedHashMap<>();
				for (int r = 0; r < fTotal; r++) {
					values[r] = codes.computeIfAbsent(text[r], k -> codes.size() + 1);
				}
			}
			fParameters.add(new GParameter(this, header[c].trim(), null, values, numeric ? null : text, false));
		}
		fKeywords.add(new Keyword("$TOT", String.valueOf(fTotal)));
		fKeywords.add(new Keyword("$PAR", String.valueOf(header.length)));
		fKeywords.add(new Keyword("$FIL", fFile.getName()));
	}

	/**
	 * Returns a number that changes whenever parameters are added (caches compare it).
	 */
	public int getDataVersion() {
		return fDataVersion;
	}

	/**
	 * Adds a derived parameter with one value per event (NaN for events without a value).
	 */
	public GParameter addDerivedParameter(String name, double[] values, String[] text) {
		GParameter old = getParameter(name);
		if (old != null) {
			fParameters.remove(old);
		}
		GParameter p = new GParameter(this, name, null, values, text, true);
		fParameters.add(p);
		fDataVersion++;
		return p;
	}

	/**
	 * Adds the event number parameter (0-based event index) if the sample has none.
	 */
	public GParameter addEventParameter() {
		for (GParameter p : fParameters) {
			if (p.isEventNumber()) {
				return p;
			}
		}
		double[] v = new double[fTotal];
		for (int i = 0; i < fTotal; i++) {
			v[i] = i;
		}
		return addDerivedParameter(EVENT_NUMBER, v, null);
	}

	/**
	 * Returns the event number parameter (added when missing).
	 */
	public GParameter getEventParameter() {
		return addEventParameter();
	}

	/**
	 * Writes the events of the population to a CSV file: a header row of the parameter names, then
	 * one row per event. Channel values when channel is true, else scale values (text columns keep
	 * their text).
	 */
	public void exportEvents(PopNode node, List<String> parameterNames, File csv, boolean channel) throws IOException {
		List<GParameter> params = new ArrayList<>();
		for (String n : parameterNames) {
			GParameter p = getParameter(n);
			if (p != null && !params.contains(p)) {
				params.add(p);
			}
		}
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			List<String> names = new ArrayList<>();
			for (GParameter p : params) {
				names.add(csvField(p.getName()));
			}
			w.println(String.join(",", names));
			for (int e : node.getEvents()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < params.size(); i++) {
					GParameter p = params.get(i);
					if (i > 0) {
						sb.append(',');
					}
					sb.append(channel && !p.isText() ? String.valueOf(p.getTransform().scaleToChannel(p.getValue(e))) : csvField(p.getText(e)));
				}
				w.println(sb);
			}
		}
	}

	/**
	 * Writes the events of the population for a plug-in, as the host does: one column per
	 * requested name, in order ("Event #" is the event number, a name the sample lacks gives NaN),
	 * then the column "EventNumberDP" holding the event number counted from 1.
	 */
	public void exportPluginEvents(PopNode node, List<String> parameterNames, File csv, boolean channel) throws IOException {
		List<String> names = new ArrayList<>();
		for (String n : parameterNames) {
			names.add(csvField(n));
		}
		names.add("EventNumberDP");
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println(String.join(",", names));
			for (int e : node.getEvents()) {
				StringBuilder sb = new StringBuilder();
				for (String n : parameterNames) {
					GParameter p = getParameter(n);
					if (p == null) {
						sb.append("Event #".equals(n) ? String.valueOf(e) : "NaN");
					} else {
						sb.append(channel && !p.isText() ? String.valueOf(p.getTransform().scaleToChannel(p.getValue(e))) : csvField(p.getText(e)));
					}
					sb.append(',');
				}
				w.println(sb.append(e + 1));
			}
		}
	}

	private static String csvField(String s) {
		return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	/**
	 * Returns the workspace.
	 */
	public Workspace getWorkspace() {
		return fWorkspace;
	}

	/**
	 * Returns the root node.
	 */
	public SampleNode getSampleNode() {
		return fSampleNode;
	}

	/**
	 * Returns the sample id (unique in the program run).
	 */
	public String getSampleID() {
		return fSampleID;
	}

	/**
	 * Returns the file name.
	 */
	public String getName() {
		return fFile.getName();
	}

	/**
	 * Returns the file name.
	 */
	public String getShortFilename() {
		return fFile.getName();
	}

	/**
	 * Returns the sample's file.
	 */
	public File getLocalFileRef() {
		return fFile;
	}

	/**
	 * Returns the reference of the sample's file.
	 */
	public com.treestar.lib.file.FJFileRef getFileRef() {
		return new com.treestar.lib.file.FJFileRef(fFile);
	}

	/**
	 * Returns the file URI.
	 */
	public URI getFileUri() {
		return fFile.toURI();
	}

	/**
	 * Returns the file URI as text.
	 */
	public String getFileUriString() {
		return fFile.toURI().toString();
	}

	/**
	 * Returns the number of events.
	 */
	public int getTotal() {
		return fTotal;
	}

	/**
	 * Returns the number of parameters.
	 */
	public int getNParms() {
		return fParameters.size();
	}

	/**
	 * Returns the parameter with the name (or long name), or null; "Event #" is the event number
	 * parameter.
	 */
	public GParameter getParameter(String name) {
		GParameter p = fParameters.getParameter(name);
		return p == null && "Event #".equals(name) ? getEventParameter() : p;
	}

	/**
	 * Returns parameter i.
	 */
	public GParameter getParameter(int i) {
		return fParameters.get(i);
	}

	/**
	 * Tells whether the sample has the parameter.
	 */
	public boolean hasParameter(String name) {
		return getParameter(name) != null;
	}

	/**
	 * Makes the sample's derived (analytic) parameters available to the engine; the stand-in
	 * holds all parameters in memory, so there is nothing to write.
	 */
	public void exportAnalyticParameters() {
	}

	/**
	 * Returns all parameters.
	 */
	public ParameterList getAllParameters() {
		ParameterList l = new ParameterList();
		l.addAll(fParameters);
		return l;
	}

	/**
	 * Returns the parameters; with derived false, those read from the file only.
	 */
	public ParameterList getParameters(boolean derived) {
		ParameterList l = new ParameterList();
		for (GParameter p : fParameters) {
			if (derived || !p.isDerived()) {
				l.add(p);
			}
		}
		return l;
	}

	/**
	 * Returns the parameters to analyse: compensated ones, and those with no compensated twin.
	 */
	public ParameterList getCompensatedParameters() {
		ParameterList l = new ParameterList();
		for (GParameter p : fParameters) {
			if (p.isCompensated() || p.getCompensatedEquivalent() == null) {
				l.add(p);
			}
		}
		return l;
	}

	/**
	 * Returns the fluorescence parameters (all but scatter, time, event number and text columns).
	 */
	public ParameterList getFluorescentParameters() {
		ParameterList l = new ParameterList();
		for (GParameter p : getCompensatedParameters()) {
			String n = p.getName().toUpperCase();
			if (!n.startsWith("FSC") && !n.startsWith("SSC") && !n.equals("TIME") && !p.isEventNumber() && !p.isText()) {
				l.add(p);
			}
		}
		return l;
	}

	/**
	 * Tells whether the sample has compensated parameters.
	 */
	public boolean isCompensated() {
		for (GParameter p : fParameters) {
			if (p.isCompensated()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first parameter whose name starts with "FSC", or null.
	 */
	public GParameter getForwardScatter() {
		return firstStartingWith("FSC");
	}

	/**
	 * Returns the first parameter whose name starts with "SSC", or null.
	 */
	public GParameter getSideScatter() {
		return firstStartingWith("SSC");
	}

	private GParameter firstStartingWith(String prefix) {
		for (GParameter p : fParameters) {
			if (p.getName().toUpperCase().startsWith(prefix)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the parameter names.
	 */
	public String[] getParameterNames() {
		return getParameterNameList().toArray(new String[0]);
	}

	/**
	 * Returns the parameter names.
	 */
	public List<String> getParameterNameList() {
		List<String> l = new ArrayList<>();
		for (GParameter p : fParameters) {
			l.add(p.getName());
		}
		return l;
	}

	/**
	 * Returns the long names; with compensated, only the analysis parameters; with derived, also
	 * derived ones.
	 */
	public String[] getParameterLongNamesArray(boolean compensated, boolean derived) {
		List<String> l = new ArrayList<>();
		for (GParameter p : compensated ? getCompensatedParameters() : fParameters) {
			if (derived || !p.isDerived()) {
				l.add(p.getLongName());
			}
		}
		return l.toArray(new String[0]);
	}

	/**
	 * Returns the parameter identities, chosen as in getParameterLongNamesArray.
	 */
	public List<ParameterID> getParameterIDs(boolean compensated, boolean derived) {
		List<ParameterID> l = new ArrayList<>();
		for (GParameter p : compensated ? getCompensatedParameters() : fParameters) {
			if (derived || !p.isDerived()) {
				l.add(new ParameterID(p.getName(), p.getLongName(), ""));
			}
		}
		return l;
	}

	/**
	 * Returns the keywords.
	 */
	public KeywordList getKeywordList() {
		return fKeywords;
	}

	/**
	 * Returns the keyword value, or null when the sample has no such keyword (as the host; 003
	 * stops reading numbered keywords at the first null). The CSV format marks every keyword row
	 * with "$", so a keyword without "$" (such as one a plug-in writes) is also found as "$" + name.
	 */
	public String get(String keyword) {
		Keyword k = fKeywords.getKeyword(keyword);
		if (k == null && !keyword.startsWith("$"))
			k = fKeywords.getKeyword("$" + keyword);
		return k == null ? null : k.getValue();
	}

	/**
	 * Returns the keyword value as a number, or 0.
	 */
	public int getInt(String keyword) {
		try {
			return (int) Double.parseDouble(get(keyword).trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Returns the keywords as a "Keywords" element of "Keyword" (name, value) children.
	 */
	public SElement keywordListToElement() {
		SElement e = new SElement("Keywords");
		for (Keyword k : fKeywords) {
			SElement c = new SElement("Keyword");
			c.setString("name", k.getAttribute());
			c.setString("value", k.getValue());
			e.addContent(c);
		}
		return e;
	}

	/**
	 * Returns the "DataSet" element (uri, sampleID) of the sample for a query on the population.
	 */
	public SElement getDataSetTag(PopNode node) {
		SElement e = new SElement("DataSet");
		e.setString("uri", fFile.getAbsolutePath());
		e.setString("file", getFileUriString());
		e.setString("sampleID", fSampleID);
		return e;
	}

	/**
	 * Turns off the fast preview of the sample (kept as a flag).
	 */
	public void setNoFastPreview() {
		fNoFastPreview = true;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Returns the compensation matrix applied to the sample; null, since CSV samples are not
	 * compensated.
	 */
	public com.treestar.fensaza.application.compeditor.model.CompensationMatrix getCompensationMatrix() {
		return null;
	}

	/**
	 * Adds an imported parameter: its values are read from its file and added as the parameter
	 * of its name (replacing one of that name).
	 */
	public void addParameter(ImportedParameter parameter) {
		double[] values = parameter.compute(this);
		if (values != null) {
			GParameter p = addDerivedParameter(parameter.getName(), values, null);
			parameter.setTransform(p.getTransform());
			parameter.setSampleParameter(p);
		}
	}
}
