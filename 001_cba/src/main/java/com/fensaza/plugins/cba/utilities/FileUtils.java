package com.fensaza.plugins.cba.utilities;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Writes the rows to the file as CSV and returns the file, or null when it could not be
     * written.
     */
    public static File writeCSV(List<String[]> rows, File outputFile) {
        // Fields are written without quote characters. Returning inside the try closes the writer,
        // and so flushes the file, before the caller gets it.
        try (CSVWriter writer = new CSVWriter(new FileWriter(outputFile), CSVWriter.DEFAULT_SEPARATOR, CSVWriter.NO_QUOTE_CHARACTER,
                CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END)) {
            writer.writeAll(rows);
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
