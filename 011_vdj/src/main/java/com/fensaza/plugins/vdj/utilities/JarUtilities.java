/*
 * Copies resources bundled in the plugin jar out to disk or into memory: a binary copy into the
 * plugin folder that returns a URL string, a parse of a bundled CSV into rows, and a line-by-line
 * text copy to a chosen file. Failures are logged or printed rather than thrown.
 */
package com.fensaza.plugins.vdj.utilities;

import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarUtilities {

    /**
	 * 
	 * Copies a resource file from the plugin jar file to the local plugin folder.
	 * 
	 * @param resourcePath path of the resource inside the jar
	 * @return the URL of the file in the plugin folder
	 */

	public static String ExportFileFromPluginJar(String resourcePath) {
		// The whole resource is read into memory first; a missing resource leaves buffer null, and
		// the target file is then still created, empty.
		InputStream in = JarUtilities.class.getResourceAsStream(resourcePath);
		byte[] buffer = null;
		if (in != null) {
			try {
				buffer = in.readAllBytes();
			} catch (IOException ex) {
				Logger.getLogger(JarUtilities.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		try {
			if (buffer != null) {
				in.read(buffer);
			}
		} catch (IOException e) {
		}

		// The file name keeps the slash found by lastIndexOf; File(parent, child) still resolves
		// it relative to the plugin folder.
		String fileName = resourcePath.substring(resourcePath.lastIndexOf("/"), resourcePath.length());
		File targetFile = new File(VDJ_Explorer.getPluginFolderPath(), fileName);
		// An existing file is returned as it is, so a changed resource is never copied over it;
		// this path returns a URI string, while a fresh copy returns the URL's external form.
		if (targetFile.exists()) {
			// Do not try to write files that are already there.
			return targetFile.toURI().toString();
		}
		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(targetFile);
			if (buffer != null) {
				outStream.write(buffer);
			}
		} catch (Exception exception) {
			System.out.println("ERROR: " + exception.getMessage());
		}
		try {
			return targetFile.toURI().toURL().toExternalForm();
		} catch (MalformedURLException e) {
			return null;
		}

	}

    /**
     * Parses a bundled CSV with opencsv and returns every row as a string array; any failure,
     * including a missing resource, returns null.
     */
    public static List<String[]> readCSVFromJar(String filename) {
        try {
            InputStream inputStream = JarUtilities.class.getResourceAsStream(filename);
            CSVReader reader = new CSVReader(new InputStreamReader(inputStream));
            
            return reader.readAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies a text resource to targetFile line by line, ending every line with '\n'. It returns
     * true in every case, including a missing resource or a failed write, so the result says
     * nothing about success.
     */
    public static boolean getJarFile(String pathInJar, File targetFile) {
        BufferedWriter bw = null;
        BufferedReader rTemplateReader;
        StringWriter scriptWriter = new StringWriter();

        InputStream scriptStream = JarUtilities.class.getResourceAsStream(pathInJar);
        if (scriptStream != null) {
            rTemplateReader = null;
            try {
                rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
            } catch (Exception e) {
            }
            bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile.getAbsolutePath())));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(VDJ_Explorer.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (bw != null) {
                try {
                    String scriptLine;
                    while ((scriptLine = rTemplateReader.readLine()) != null) {
                        scriptWriter.append(scriptLine).append('\n');
                    }
                    String t = scriptWriter.toString();
                    bw.write(t);
                    bw.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

}
