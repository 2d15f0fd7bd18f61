/*
 * Exposes a sample's selected parameters to the DatasetStub API as a table with one row per event,
 * holding channel-scaled values. Either constructor resolves the parameter long names, fills one
 * column array per parameter in parallel, then transposes the columns into rows. The lookup form
 * keeps only the listed event indices, in that order, and reports their count as the row count.
 */
package com.bd.fensaza.plugins.ns_plugins_common;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.Transform;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import sandbox.dataIO.DatasetStub;

public class SampleDatasetStub extends DatasetStub {
	private final Sample sample;

	private double[][] rows;
	private int numRows;

	private static Config config = new Config();
	private String[] shortNames;
	private String[] longNames;

	public SampleDatasetStub(Sample s, List<String> selectedParamNames) {
		this.sample = s;
		this.numRows = sample.getSampleNode().getSample().getTotal();
		this.initRows(selectedParamNames);
	}

	public SampleDatasetStub(Sample s, int[] lookup, List<String> selectedParamNames) {
		this.sample = s;
		this.numRows = sample.getSampleNode().getSample().getTotal();
		if (lookup.length > numRows)
			throw new IllegalStateException("Lookup is larger than the total sample size");
		initRowsSubsample(lookup, selectedParamNames);
		this.numRows = lookup.length;
	}

	@Override
	public String[] getLongColumnNames() {
		return this.longNames;
	}

	@Override
	public String[] getShortColumnNames() {
		return this.shortNames;
	}

	@Override
	public String getRowName(int i) {
		return null;
	}

	@Override
	public double[] getRow(int i) {
		return this.rows[i];
	}

	private void initRows(List<String> selectedParamNames) {
		initRowsSubsample(null, selectedParamNames);
	}

	private void initRowsSubsample(int[] lookup, List<String> selectedParamNames) {

		// Each name maps to the first parameter with that long name. Sorting puts the columns in
		// parameter order rather than the order given, and it lets binarySearch below find each
		// column.
		int[] selectedParamIDX = selectedParamNames.stream().mapToInt(s -> {
			for (int i = 0; i < sample.getNParms(); i++) {
				if (sample.getParameter(i).getLongName().equals(s))
					return i;
			}
			throw new IllegalArgumentException("This parameter has no matches: " + s);
		}).sorted().toArray();

		final double[][] rowsT = new double[selectedParamIDX.length][lookup == null ? sample.getTotal() : lookup.length];

		shortNames = Arrays.stream(selectedParamIDX).mapToObj(i -> sample.getParameter(i).getName())
				.toArray(String[]::new);
		longNames = Arrays.stream(selectedParamIDX).mapToObj(i -> sample.getParameter(i).getLongName())
				.toArray(String[]::new);

		// Each task writes only its own row of rowsT, so no two parallel tasks write the same
		// slot.
		Arrays.stream(selectedParamIDX).parallel().forEach(j -> {
			GParameter p = sample.getParameter(j);
			// Columns whose short name matches a forbidden pattern are skipped, so they stay all
			// zero but keep their names.
			if (config.forbiddenColumns.stream().anyMatch(s -> p.getName().matches(s)))
				return;
			// An uncompensated parameter that has a compensated equivalent is skipped too, and its
			// column stays zero.
			boolean comp = sample.getParameter(j).isCompensated() | sample.getParameter(j).getCompensatedEquivalent() == null;
			if (comp) {

				int col = -1;
				double[] rawDatarow;

				rawDatarow = p.getParameterData(sample.getSampleNode(), false);
				col = Arrays.binarySearch(selectedParamIDX, j);

				Transform t = p.getTransform();
				for (int i = 0; i < (lookup == null ? sample.getTotal() : lookup.length); i++) {
					// With lookup {4, 9}, output row 0 takes raw event 4 and row 1 takes event 9.
					rowsT[col][i] = t.scaleToChannel(rawDatarow[lookup == null ? i : lookup[i]]);
				}
			}
		});

		rows = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(rowsT)).toArray();
	}

	@Override
	public long getRowCount() {
		return numRows;
	}

	@Override
	public String[] getSkippedRows() {
		return new String[0];
	}

	@Override
	public String getFileName() {
		return sample.getShortFilename();
	}

	@Override
	public void close() throws IOException {
	}

}
