package com.fensaza.plugins.lex.Utils;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File helpers of the Lex plugins: the shared version, choosing, reading and writing CSV files.
 */
public class FileUtils {

	/**
	 * Version reported by all Lex plugins.
	 */
	public static final String gVersion = "0.5";

	/**
	 * Asks the user for a CSV file; returns null when cancelled.
	 */
	public static File askCSVFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose the CSV file of cell ids");
		chooser.setFileFilter(new FileNameExtensionFilter("CSV files", "csv"));
		// Cancel, closing the window and a chooser error all count as no choice and give null.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}

	/**
	 * Reads all rows of a CSV file; returns null when it can't be read.
	 */
	public static List<String[]> readCSV(File file) {
		// The reader, and the FileReader under it, is closed on return and on failure alike;
		// FileReader decodes with the platform's default charset.
		try (CSVReader reader = new CSVReader(new FileReader(file))) {
			return reader.readAll();
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
	}

	/**
	 * Writes the rows to the file prefix + runId + ".csv" in the folder and returns that file
	 * (which does not exist when writing failed).
	 */
	public static File writeCSV(List<String[]> rows, File folder, String prefix, String runId) {
		File file = new File(folder, prefix + runId + ".csv");
		// Values are written without quotes, so they are expected to hold no commas or line
		// breaks.
		try (CSVWriter writer = new CSVWriter(new FileWriter(file), ',', CSVWriter.NO_QUOTE_CHARACTER,
				CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END)) {
			writer.writeAll(rows);
		} catch (IOException e) {
			System.out.println(e);
		}
		return file;
	}
}
