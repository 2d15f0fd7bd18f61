package sandbox.dataIO;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in of the outside library class sandbox.dataIO.DatasetStub, written from its callers
 * (ns_plugins_common.SampleDatasetStub, HyperFinder's Binner): a table of events (rows) by
 * parameters (columns) that a subclass reads from its source.
 */
public abstract class DatasetStub implements Closeable {

	/**
	 * Long (descriptive) names of the columns.
	 */
	public abstract String[] getLongColumnNames();

	/**
	 * Short names of the columns.
	 */
	public abstract String[] getShortColumnNames();

	/**
	 * Name of row i, or null.
	 */
	public abstract String getRowName(int i);

	/**
	 * Values of row i, one per column.
	 */
	public abstract double[] getRow(int i);

	public abstract long getRowCount();

	/**
	 * Rows of the source that could not be read.
	 */
	public abstract String[] getSkippedRows();

	public abstract String getFileName();

	@Override
	public abstract void close() throws IOException;
}
