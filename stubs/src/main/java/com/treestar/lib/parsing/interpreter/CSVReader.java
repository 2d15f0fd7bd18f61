package com.treestar.lib.parsing.interpreter;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Stand-in of the host's CSV reader: reads all rows of a CSV text (quoted values allowed).
 */
public class CSVReader {

	private final Reader fReader;

	public CSVReader(Reader reader) {
		fReader = reader;
	}

	/**
	 * Reads every row and closes the reader.
	 */
	public List<String[]> readAll() throws IOException {
		try (com.opencsv.CSVReader reader = new com.opencsv.CSVReader(fReader)) {
			return reader.readAll();
		}
	}
}
