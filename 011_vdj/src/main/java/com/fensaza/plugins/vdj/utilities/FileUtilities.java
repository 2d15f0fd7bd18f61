package com.fensaza.plugins.vdj.utilities;

import com.fensaza.plugins.cba.utilities.StringUtils;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: CSV reading and writing and the names of the files the plugin writes.
 */
public class FileUtilities {

	/**
	 * Reads every row of a CSV file. Rows keep their own length, so preamble lines (such as the
	 * "##" lines before a Rhapsody header) come back as short rows; blank lines are skipped.
	 */
	public static List<String[]> readCSV(File file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		// Read errors reach the caller, unlike writeCSV's; the reader is still closed.
		try (CSVReader reader = new CSVReader(new FileReader(file))) {
			String[] row;
			while ((row = reader.readNext()) != null) {
				// A line of only whitespace comes back as one field and is dropped as blank.
				if (row.length == 1 && row[0].trim().isEmpty()) {
					continue;
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Writes the rows to the file, quoting only where a value needs it, and returns the file; null
	 * when it can not be written.
	 */
	public static File writeCSV(List<String[]> rows, File file) {
		try (CSVWriter writer = new CSVWriter(new FileWriter(file), CSVWriter.DEFAULT_SEPARATOR,
				CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END)) {
			// false quotes only values holding a separator, quote or line break.
			writer.writeAll(rows, false);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// Failure gives null instead of an exception, so callers must check.
			return null;
		}
	}

	/**
	 * A CSV file of a random name, not yet written, in the given folder.
	 */
	public static File getRandomCSV(File folder) {
		// Nothing checks whether a file of this name already exists.
		return new File(folder, "VDJ_" + StringUtils.getSaltString() + ".csv");
	}

	/**
	 * A PNG file of a random name, not yet written, in the temporary folder.
	 */
	public static File getRandomPNG() {
		return new File(System.getProperty("java.io.tmpdir"), "VDJ_" + StringUtils.getSaltString() + ".png");
	}

	/**
	 * The user's desktop folder, or the home folder when there is no desktop.
	 */
	public static File getDesktopFile() {
		File home = new File(System.getProperty("user.home"));
		File desktop = new File(home, "Desktop");
		// A desktop folder under another name is not found, and the home folder is returned.
		return desktop.isDirectory() ? desktop : home;
	}
}
