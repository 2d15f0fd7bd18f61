package com.treestar.fensaza.application.engine;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.application.workspace.manager.FJApplication;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's export request: writes the events of the request's populations, one
 * after the other, to its output file, in the stand-in's sample format (keyword rows
 * "$name,value" with the request's keywords, a header row of the parameter names, one row per
 * event). Each population's "KeywordParameters" give the values of the parameters its sample
 * lacks (e.g. the sample id of a concatenated export).
 */
public class ExportRequest extends EngineRequestElement {

	public ExportRequest(SElement request) {
		super(request.getName());
		copyAttributes(request);
		for (SElement child : request.getChildren()) {
			addContent(child);
		}
	}

	@Override
	public SElement execute() {
		File out = new File(getString("outputFile"));
		List<String> names = new ArrayList<>();
		SElement params = getChild("Parameters");
		if (params != null) {
			for (SElement p : params.getChildren("Parameter"))
				names.add(p.getString("name"));
		}
		try (PrintWriter w = new PrintWriter(out, "UTF-8")) {
			SElement keywords = getChild("Keywords");
			if (keywords != null) {
				for (SElement k : keywords.getChildren("Keyword")) {
					String name = k.getString("name");
					w.println((name.startsWith("$") ? name : "$" + name) + "," + csv(k.getString("value")));
				}
			}
			w.println(String.join(",", names));
			for (SElement pop : getChildren("Population")) {
				SElement dataSet = pop.getChild("DataSet");
				Sample sample = findSample(dataSet.getString("sampleID"));
				if (sample == null)
					continue;
				PopNode node = sample.getSampleNode();
				SElement gate = pop.getChild("Gate");
				if (gate != null && !gate.getString("path").isEmpty())
					node = sample.getSampleNode().findAnalysisNodeDeep(gate.getString("path"));
				SElement kw = dataSet.getChild("KeywordParameters");
				for (int e : node.getEvents()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < names.size(); i++) {
						if (i > 0)
							sb.append(',');
						GParameter p = sample.getParameter(names.get(i));
						if (p != null) {
							sb.append(p.getValue(e));
						} else {
							sb.append(keywordValue(kw, names.get(i)));
						}
					}
					w.println(sb);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	private static String keywordValue(SElement kw, String name) {
		if (kw != null) {
			for (SElement k : kw.getChildren("Keyword")) {
				if (name.equals(k.getString("name")))
					return k.getString("value");
			}
		}
		return "0";
	}

	private static String csv(String s) {
		return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	private static Sample findSample(String sampleID) {
		for (Workspace ws : FJApplication.getInstance().getWorkspaces()) {
			Sample s = ws.getSampleMgr().findSampleForID(sampleID);
			if (s != null)
				return s;
		}
		return null;
	}
}
