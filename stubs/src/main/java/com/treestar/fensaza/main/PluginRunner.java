package com.treestar.fensaza.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.opencsv.CSVReader;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.GatingMLReader;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.core.WorkspacePluginInterface;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's plug-in run: on a population it makes the plug-in node, calls
 * promptForOptions, exports the population's events to CSV, calls invokeAlgorithm, then applies
 * the results (a result CSV joined to the sample as new parameters, Gating-ML gates made into
 * child populations of the population) and prints them to stdout and the window's log.
 */
public class PluginRunner {

	/** The resource listing the plug-in classes, one a line. */
	public static final String PLUGIN_LIST = "/com/treestar/fensaza/main/plugins.txt";

	private static final Map<String, ExternalPopNode> sNodes = new HashMap<>();

	/** What a plug-in run writes on standard error, kept by the run's thread (see invoke). */
	private static final ThreadLocal<ByteArrayOutputStream> sErr = new ThreadLocal<>();

	static {
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				err.write(b);
				if (sErr.get() != null) {
					sErr.get().write(b);
				}
			}
		}, true));
	}

	/**
	 * Returns the plug-in classes of the list that are on the classpath.
	 */
	public static List<Class<?>> loadPluginClasses() {
		List<Class<?>> list = new ArrayList<>();
		try (InputStream in = PluginRunner.class.getResourceAsStream(PLUGIN_LIST)) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				try {
					list.add(Class.forName(line));
				} catch (ClassNotFoundException | LinkageError e) {
					// not in this build
				}
			}
		} catch (IOException | NullPointerException e) {
			System.err.println("No plug-in list " + PLUGIN_LIST);
		}
		return list;
	}

	/**
	 * Makes the plug-in of the class and runs it on the population (a workspace plug-in runs on
	 * the workspace); prompt false skips promptForOptions. Returns the results, or null.
	 */
	public static ExternalAlgorithmResults run(String pluginClass, Workspace workspace, PopNode pop, boolean prompt) {
		try {
			Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
			if (plugin instanceof WorkspacePluginInterface) {
				WorkspacePluginInterface wp = (WorkspacePluginInterface) plugin;
				print(workspace, "Workspace plug-in " + wp.getName() + " " + wp.getVersion());
				SElement we = workspace.toElement();
				boolean done = wp.openWorkspace(we);
				wp.save(we);
				wp.endSession();
				print(workspace, wp.getName() + " done: " + done);
				return null;
			}
			if (pop == null) {
				print(workspace, "No population to run " + pluginClass + " on: add a sample first.");
				return null;
			}
			return run((PopulationPluginInterface) plugin, pop, prompt);
		} catch (Exception e) {
			e.printStackTrace();
			print(workspace, "Plug-in " + pluginClass + " failed: " + e);
			return null;
		}
	}

	/**
	 * Runs the plug-in on the population the way the host does; prompt false skips
	 * promptForOptions. Returns the results, or null when the prompt was cancelled.
	 */
	public static ExternalAlgorithmResults run(PopulationPluginInterface plugin, PopNode pop, boolean prompt) throws IOException {
		Sample sample = pop.getSample();
		Workspace ws = sample.getWorkspace();
		ExternalPopNode node = new ExternalPopNode(pop, plugin.getClass().getName(), null);
		node.setPlugin(plugin);
		node.setName(plugin.getName());
		print(ws, "Running " + plugin.getName() + " (" + plugin.getVersion() + ") on " + sample.getName() + (pop.getParent() == null ? "" : "/" + pop.getAnalysisPathString()) + " (" + pop.getCount() + " events)");
		SElement query = makeQueryElement(node);
		if (prompt && !plugin.promptForOptions(query, sample.getParameterNameList())) {
			pop.removeAnalysisNode(node, true);
			print(ws, plugin.getName() + ": cancelled");
			return null;
		}
		// as in the host, the plug-in node joins the tree once its options are accepted
		pop.addAnalysisNode(node, null, false);
		node.setName(plugin.getName());
		query = makeQueryElement(node);
		File outDir = new File(ws.getPluginFolder(), safe(plugin.getName()));
		ExternalAlgorithmResults results = invoke(plugin, query, exportEvents(plugin, pop, outDir), outDir, ws);
		apply(results, pop, ws);
		node.savePluginElement();
		ws.repaint();
		return results;
	}

	/**
	 * Applies and prints the results: error message, result CSV joined as parameters, Gating-ML
	 * gates made into child populations (with their counts), workspace string.
	 */
	public static void apply(ExternalAlgorithmResults results, PopNode pop, Workspace ws) throws IOException {
		if (results == null) {
			print(ws, "Results: none");
			return;
		}
		if (results.getErrorMessage() != null && !results.getErrorMessage().isEmpty()) {
			print(ws, "Error message: " + results.getErrorMessage());
		}
		File csv = results.getCSVFile();
		if (csv != null && csv.isFile()) {
			joinCSV(csv, pop, ws);
		} else if (csv != null) {
			print(ws, "Result CSV missing: " + csv);
		}
		String gml = results.getGatingML();
		if (gml != null && !gml.trim().isEmpty()) {
			Map<String, PopNode> made = new HashMap<>();
			for (GatingMLReader.Entry en : GatingMLReader.read(gml)) {
				PopNode parent = en.parentId != null && made.containsKey(en.parentId) ? made.get(en.parentId) : pop;
				PopNode p = new PopNode(en.id, en.gate, null, ws, pop.getSample());
				parent.addNodeAndUpdate(p);
				made.put(en.id, p);
				print(ws, "Population " + p.getAnalysisPathString() + ": " + p.getCount() + " events (" + String.format("%.2f", p.getFrequency()) + "% of " + parent.getName() + ") gate " + en.gate);
			}
		}
		if (results.getWorkspaceString() != null && !results.getWorkspaceString().isEmpty()) {
			print(ws, "Workspace string: " + results.getWorkspaceString());
		}
	}

	/**
	 * Joins a result CSV to the population's sample as new parameters. When its first column names
	 * a sample parameter, rows join the events with the same value of it; else rows join the
	 * population's events in order. Events without a row get NaN.
	 */
	public static void joinCSV(File csv, PopNode pop, Workspace ws) throws IOException {
		Sample sample = pop.getSample();
		List<String[]> rows;
		try (CSVReader r = new CSVReader(new FileReader(csv))) {
			rows = r.readAll();
		}
		if (rows.isEmpty()) {
			print(ws, "Result CSV is empty: " + csv);
			return;
		}
		String[] header = rows.remove(0);
		GParameter key = sample.getParameter(header[0].trim());
		int first = key != null ? 1 : 0;
		int n = sample.getTotal();
		int[] rowOfEvent = new int[n];
		java.util.Arrays.fill(rowOfEvent, -1);
		if (key != null) {
			Map<String, Integer> rowOfKey = new LinkedHashMap<>();
			for (int i = 0; i < rows.size(); i++) {
				rowOfKey.put(rows.get(i)[0].trim(), i);
			}
			for (int e : pop.getEvents()) {
				Integer row = rowOfKey.get(key.getText(e));
				if (row != null) {
					rowOfEvent[e] = row;
				}
			}
		} else {
			int[] events = pop.getEvents();
			for (int i = 0; i < events.length && i < rows.size(); i++) {
				rowOfEvent[events[i]] = i;
			}
		}
		int matched = 0;
		for (int e = 0; e < n; e++) {
			if (rowOfEvent[e] >= 0) {
				matched++;
			}
		}
		for (int c = first; c < header.length; c++) {
			double[] v = new double[n];
			String[] text = new String[n];
			boolean numeric = true;
			for (int e = 0; e < n; e++) {
				String s = rowOfEvent[e] >= 0 && c < rows.get(rowOfEvent[e]).length ? rows.get(rowOfEvent[e])[c].trim() : "";
				text[e] = s;
				try {
					v[e] = s.isEmpty() ? Double.NaN : Double.parseDouble(s);
				} catch (NumberFormatException ex) {
					numeric = false;
				}
			}
			if (!numeric) {
				Map<String, Integer> codes = new LinkedHashMap<>();
				for (int e = 0; e < n; e++) {
					v[e] = text[e].isEmpty() ? Double.NaN : codes.computeIfAbsent(text[e], k -> codes.size() + 1);
				}
			}
			sample.addDerivedParameter(header[c].trim(), v, numeric ? null : text);
		}
		print(ws, "Joined " + csv.getName() + " to " + sample.getName() + ": parameters " + java.util.Arrays.asList(header).subList(first, header.length)
				+ ", " + matched + " of " + pop.getCount() + " events matched" + (key != null ? " by " + key.getName() : " in order"));
	}

	/**
	 * Makes the query element the host hands to the plug-in: an "ExternalAlgorithm" element with
	 * an "FcmlQuery" holding the "DataSet" (uri, sampleID), the "Gate" of the population and the
	 * "ExternalPopNode" (path of the plug-in node).
	 */
	public static SElement makeQueryElement(ExternalPopNode node) {
		PopNode pop = node.getParent();
		Sample sample = node.getSample();
		SElement e = new SElement("ExternalAlgorithm");
		e.setString("name", node.getName());
		SElement q = new SElement("FcmlQuery");
		q.setInt("numEvents", pop.getCount());
		q.setString("sampleName", sample.getName());
		q.addContent(sample.getDataSetTag(pop));
		pop.writeGateQuery(q, null);
		SElement x = new SElement("ExternalPopNode");
		x.setString("name", node.getName());
		x.setString("path", node.getAnalysisPathString());
		q.addContent(x);
		// the plug-in finds the node of its query (and the node's parent) by the node's name
		register(node);
		e.addContent(q);
		return e;
	}

	private static synchronized void register(ExternalPopNode node) {
		sNodes.put(node.getName(), node);
	}

	/**
	 * Returns the plug-in node of a plug-in name (the name of the plug-in's element), or null.
	 */
	public static synchronized ExternalPopNode findPluginNode(String name) {
		return sNodes.get(name);
	}

	/**
	 * Calls the plug-in's invokeAlgorithm. A plug-in that catches an exception prints it on
	 * standard error only: the exceptions it prints meanwhile go to the window's log too.
	 */
	private static ExternalAlgorithmResults invoke(PopulationPluginInterface plugin, SElement query, File data, File outDir, Workspace ws) {
		ByteArrayOutputStream outer = sErr.get(); // a run within a run keeps its own
		sErr.set(new ByteArrayOutputStream());
		try {
			return plugin.invokeAlgorithm(query, data, outDir);
		} finally {
			for (String line : sErr.get().toString().split("\\R")) {
				if (line.matches("\\S+(Exception|Error)(: .*)?")) {
					print(ws, plugin.getName() + ": " + line);
				}
			}
			sErr.set(outer);
		}
	}

	private static String safe(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Prints a line to stdout and to the workspace window's log and status.
	 */
	public static void print(Workspace ws, String text) {
		System.out.println(text);
		if (ws != null && Main.isWindowShown(ws)) {
			ws.getJFrame().log(text);
			ws.getJFrame().setStatus(text);
		}
	}

	/**
	 * Makes the plug-in's output folder and returns the file the plug-in reads: the population's
	 * events exported to CSV in that folder (the parameters the plug-in asks for, else all), or the
	 * sample's own file when the plug-in asks for no export.
	 */
	private static File exportEvents(PopulationPluginInterface plugin, PopNode pop, File outDir) throws IOException {
		Sample sample = pop.getSample();
		outDir.mkdirs();
		ExportFileTypes type = plugin.useExportFileType();
		if (type == null || type == ExportFileTypes.NONE) {
			return sample.getLocalFileRef();
		}
		List<String> params = plugin.getParameters();
		if (params == null || params.isEmpty()) {
			params = sample.getParameterNameList();
		}
		File data = new File(outDir, safe(sample.getName()) + "." + safe(pop.getName()) + ".ExtNode.csv");
		sample.exportPluginEvents(pop, params, data, type == ExportFileTypes.CSV_CHANNEL);
		print(sample.getWorkspace(), "Exported " + pop.getCount() + " events of " + params + " to " + data);
		return data;
	}

	/**
	 * Runs the plug-in of an existing plug-in node again, as the host does when a plug-in asks
	 * for its node to be re-run: exports the parent population's events (unless the plug-in asks
	 * for none), calls invokeAlgorithm with the query, applies the results and stores the
	 * plug-in's element in the node.
	 */
	public static ExternalAlgorithmResults rerun(ExternalPopNode node, SElement query) throws IOException {
		PopulationPluginInterface plugin = node.getPlugin();
		PopNode pop = node.getParent();
		Sample sample = pop.getSample();
		Workspace ws = sample.getWorkspace();
		print(ws, "Re-running " + plugin.getName() + " on " + sample.getName() + "/" + pop.getAnalysisPathString());
		File outDir = new File(ws.getPluginFolder(), safe(plugin.getName()));
		ExternalAlgorithmResults results = invoke(plugin, query, exportEvents(plugin, pop, outDir), outDir, ws);
		apply(results, pop, ws);
		node.savePluginElement();
		ws.repaint();
		return results;
	}
}
