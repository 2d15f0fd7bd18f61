package com.treestar.fensaza.application.teditor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.enumerations.FJDocumentType;
import com.treestar.lib.xml.SElement;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Stand-in of a table of the host's table editor: its name and columns, and its values, one row
 * per sample of the workspace. A formula column's value is computed from the other columns of
 * the row that its &lt;Cell column="title" relativeRow="0" /&gt; references name.
 */
public class TableTemplate {

	private static final Pattern CELL = Pattern.compile("<Cell\\s+column=\"([^\"]*)\"\\s+relativeRow=\"0\"\\s*/>");

	private final Workspace fWorkspace;
	private String fName;
	private final List<ColumnSpec> fColumns = new ArrayList<>();
	private FJDocumentType fOutputFormat = FJDocumentType.CSV;
	private File fOutputFile;

	/**
	 * Makes an empty table of the workspace.
	 */
	public TableTemplate(Workspace workspace, String name) {
		fWorkspace = workspace;
		fName = name;
	}

	/**
	 * Returns the name of the table.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Adds a column at the end.
	 */
	public void addColumnSpec(ColumnSpec column) {
		fColumns.add(column);
	}

	/**
	 * Adds a column at the index.
	 */
	public void addColumnSpec(int index, ColumnSpec column) {
		fColumns.add(index, column);
	}

	/**
	 * Adds the columns at the end.
	 */
	public void addColumnSpecs(List<ColumnSpec> columns) {
		fColumns.addAll(columns);
	}

	/**
	 * Sets the format of the batch output.
	 */
	public void setOutputFormat(FJDocumentType format) {
		fOutputFormat = format;
	}

	/**
	 * Sets the file the batch output is written to.
	 */
	public void setOutputFile(File file) {
		fOutputFile = file;
	}

	/**
	 * Writes the table to its output file (if set): a header of the shown column titles, then a
	 * row per sample, comma separated for CSV, else tab separated.
	 */
	public void writeOutput() throws IOException {
		if (fOutputFile == null)
			return;
		String sep = fOutputFormat == FJDocumentType.CSV ? "," : "\t";
		try (PrintWriter w = new PrintWriter(fOutputFile, "UTF-8")) {
			StringBuilder sb = new StringBuilder("Sample");
			for (ColumnSpec c : fColumns) {
				if (c.isShowNumbers())
					sb.append(sep).append(c.getName());
			}
			w.println(sb);
			for (Sample s : fWorkspace.getSampleMgr().getSamples()) {
				sb = new StringBuilder(s.getName());
				for (ColumnSpec c : fColumns) {
					if (c.isShowNumbers())
						sb.append(sep).append(getValue(c, s));
				}
				w.println(sb);
			}
		}
	}

	/**
	 * Returns the columns.
	 */
	public List<ColumnSpec> getColumnSpecs() {
		return fColumns;
	}

	/**
	 * Returns the value of the column in the sample's row.
	 */
	public double getValue(ColumnSpec column, Sample sample) {
		return getValue(column, sample, 0);
	}

	private double getValue(ColumnSpec column, Sample sample, int depth) {
		if (column.getFormula().isEmpty())
			return column.getValue(sample);
		if (depth > fColumns.size())
			return Double.NaN;
		Matcher m = CELL.matcher(column.getFormula());
		StringBuilder expression = new StringBuilder();
		while (m.find()) {
			ColumnSpec cell = getColumnSpec(m.group(1));
			double v = cell == null ? Double.NaN : getValue(cell, sample, depth + 1);
			if (Double.isNaN(v) || Double.isInfinite(v))
				return Double.NaN;
			m.appendReplacement(expression, Matcher.quoteReplacement("(" + java.math.BigDecimal.valueOf(v).toPlainString() + ")"));
		}
		m.appendTail(expression);
		try {
			return new ExpressionBuilder(expression.toString()).build().evaluate();
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/**
	 * Returns the column with the title, or null.
	 */
	public ColumnSpec getColumnSpec(String name) {
		for (ColumnSpec c : fColumns) {
			if (c.getName().equals(name))
				return c;
		}
		return null;
	}

	/**
	 * Returns the table as XML: its name and columns.
	 */
	public SElement getElement() {
		SElement e = new SElement("Table");
		e.setAttribute("name", fName);
		for (ColumnSpec c : fColumns)
			e.addContent(c.getElement());
		return e;
	}

	/**
	 * Returns the table as text: a header of the shown columns, then a row per sample.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Table " + fName + "\nSample");
		for (ColumnSpec c : fColumns) {
			if (c.isShowNumbers())
				sb.append('\t').append(c.getName());
		}
		for (Sample s : fWorkspace.getSampleMgr().getSamples()) {
			sb.append('\n').append(s.getName());
			for (ColumnSpec c : fColumns) {
				if (c.isShowNumbers())
					sb.append('\t').append(getValue(c, s));
			}
		}
		return sb.toString();
	}
}
