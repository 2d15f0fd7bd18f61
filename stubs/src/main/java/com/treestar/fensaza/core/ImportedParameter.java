package com.treestar.fensaza.core;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's imported parameter: a derived parameter whose values are one column of
 * a CSV file, one row per event of the sample (a first row that is not numeric is a header).
 */
public class ImportedParameter extends DerivedParameter {
	private final String fFile;
	private final int fColumnIndex;
	private final int fRange;
	private Transform fTransform;
	private GParameter fSampleParameter;

	/**
	 * @param name the parameter name
	 * @param file the CSV file
	 * @param importType the kind of import (e.g. "importCsv")
	 * @param columnIndex the 1-based column of the file
	 * @param range the value range of the column
	 */
	public ImportedParameter(String name, String file, String importType, int columnIndex, int range, Workspace workspace) {
		super(name, makeElement(name, file, importType, columnIndex, range));
		fFile = file;
		fColumnIndex = columnIndex;
		fRange = range;
	}

	private static SElement makeElement(String name, String file, String importType, int columnIndex, int range) {
		SElement e = new SElement("DerivedParameter");
		e.setString("name", name);
		e.setString("type", importType);
		e.setString("file", file);
		e.setInt("columnIndex", columnIndex);
		e.setInt("range", range);
		return e;
	}

	/** Reads the column's values, one per event; rows missing at the end give 0. */
	@Override
	public double[] compute(Sample sample) {
		List<Double> values = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new FileReader(new File(fFile)))) {
			String line;
			boolean first = true;
			while ((line = r.readLine()) != null) {
				String[] tokens = line.split(",");
				String t = tokens.length >= fColumnIndex ? tokens[fColumnIndex - 1].trim().replace("\"", "") : "";
				double v;
				try {
					v = t.isEmpty() ? 0 : Double.parseDouble(t);
				} catch (NumberFormatException e) {
					if (first) {
						first = false;
						continue;
					}
					v = 0;
				}
				first = false;
				values.add(v);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		double[] result = new double[sample.getTotal()];
		for (int i = 0; i < result.length && i < values.size(); i++)
			result[i] = values.get(i);
		return result;
	}

	/** Links the parameter to the sample's column that holds its values. */
	void setSampleParameter(GParameter p) {
		fSampleParameter = p;
	}

	/** Sets the display transform of the parameter (kept, and given to the sample's column). */
	public void setTransform(Transform t, boolean unused1, boolean unused2) {
		fTransform = t;
		setTransform(t);
		if (fSampleParameter != null)
			fSampleParameter.setTransform(t);
	}

	/** Returns the element describing the parameter. */
	public SElement getElement(boolean shallow) {
		return getElement();
	}
}
