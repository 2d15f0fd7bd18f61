package com.treestar.fensaza.application.engine;

import com.treestar.fensaza.core.Sample;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in of the host's request to import a CSV file as derived parameters. Run by a Query, it
 * answers with an "FcmlQuery" element holding one "DerivedParameter" element per column of the
 * file (name, file, columnIndex, range). Columns are named by the file's header row, or, without
 * one, by the request's name (numbered when there are several columns).
 */
public class FlowDxDerivedParameterRequest extends EngineRequestElement {
	private final Sample fSample;

	public FlowDxDerivedParameterRequest(Sample sample, String name, String filePath, String importType, boolean unused) {
		super("FlowDxDerivedParameter");
		fSample = sample;
		setString("name", name);
		setString("file", filePath);
		setString("importType", importType);
		SElement q = new SElement("FcmlQuery");
		q.addContent(sample.getDataSetTag(sample.getSampleNode()));
		addContent(q);
	}

	@Override
	public SElement execute() {
		String name = getString("name");
		String file = getString("file");
		SElement response = new SElement("FlowDxDerivedParameter");
		SElement q = new SElement("FcmlQuery");
		q.addContent(fSample.getDataSetTag(fSample.getSampleNode()));
		response.addContent(q);
		String[] header = null;
		int columns = 0;
		double[] max = new double[0];
		try (BufferedReader r = new BufferedReader(new FileReader(new File(file)))) {
			String line;
			boolean first = true;
			while ((line = r.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				String[] tokens = line.split(",");
				if (first) {
					first = false;
					columns = tokens.length;
					max = new double[columns];
					try {
						Double.parseDouble(tokens[0].trim());
					} catch (NumberFormatException e) {
						header = tokens;
						continue;
					}
				}
				for (int i = 0; i < Math.min(columns, tokens.length); i++) {
					try {
						max[i] = Math.max(max[i], Double.parseDouble(tokens[i].trim()));
					} catch (NumberFormatException e) {
						// a value that is no number counts as 0
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return response;
		}
		for (int i = 0; i < columns; i++) {
			SElement p = new SElement("DerivedParameter");
			String pName = header != null ? header[i].trim().replace("\"", "") : (columns == 1 ? name : name + "." + (i + 1));
			p.setString("name", pName);
			p.setString("file", file);
			p.setInt("columnIndex", i + 1);
			p.setInt("range", (int) Math.ceil(max[i]) + 1);
			q.addContent(p);
		}
		return response;
	}
}
