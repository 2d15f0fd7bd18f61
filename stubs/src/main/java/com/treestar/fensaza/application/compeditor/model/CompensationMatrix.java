package com.treestar.fensaza.application.compeditor.model;

import java.util.ArrayList;
import java.util.List;

import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's compensation matrix: a name, the parameters and the spillover values
 * (row = the parameter that spills, column = the parameter it spills into). Its element is a
 * Gating-ML spillover matrix.
 */
public class CompensationMatrix {

	private final String fName;
	private final List<String> fParameters;
	private final double[][] fSpillover;

	/**
	 * @param name name of the matrix
	 * @param parameters names of its parameters
	 * @param spillover spillover values, one row and one column per parameter
	 */
	public CompensationMatrix(String name, List<String> parameters, double[][] spillover) {
		fName = name;
		fParameters = new ArrayList<>(parameters);
		fSpillover = spillover;
	}

	/**
	 * Reads a matrix from the element that {@link #getElement()} writes.
	 */
	public CompensationMatrix(SElement element) {
		fName = element.getString("transforms:id");
		fParameters = new ArrayList<>();
		SElement params = element.getChild("data-type:parameters");
		for (SElement p : params.getChildren())
			fParameters.add(p.getString("data-type:name"));
		fSpillover = new double[fParameters.size()][fParameters.size()];
		List<SElement> rows = element.getChildren("transforms:spillover");
		for (int i = 0; i < rows.size(); i++) {
			List<SElement> coefficients = rows.get(i).getChildren();
			for (int j = 0; j < coefficients.size(); j++)
				fSpillover[i][j] = coefficients.get(j).getDouble("transforms:value");
		}
	}

	/**
	 * Returns the name of the matrix.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Returns the matrix as a Gating-ML spillover matrix element.
	 */
	public SElement getElement() {
		SElement element = new SElement("transforms:spilloverMatrix");
		element.setString("transforms:id", fName);
		SElement params = new SElement("data-type:parameters");
		element.addContent(params);
		for (String p : fParameters) {
			SElement e = new SElement("data-type:parameter");
			e.setString("data-type:name", p);
			params.addContent(e);
		}
		for (int i = 0; i < fParameters.size(); i++) {
			SElement row = new SElement("transforms:spillover");
			row.setString("data-type:parameter", fParameters.get(i));
			element.addContent(row);
			for (int j = 0; j < fParameters.size(); j++) {
				SElement c = new SElement("transforms:coefficient");
				c.setString("data-type:parameter", fParameters.get(j));
				c.setDouble("transforms:value", fSpillover[i][j]);
				row.addContent(c);
			}
		}
		return element;
	}

	/**
	 * Returns the matrix as spillover keyword text: the number of parameters, their names, then
	 * the values row by row, comma separated.
	 */
	public String getSpilloverString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fParameters.size());
		for (String p : fParameters) {
			sb.append(',').append(p);
		}
		for (double[] row : fSpillover) {
			for (double v : row) {
				sb.append(',').append(v);
			}
		}
		return sb.toString();
	}
}
