/*
 * Bridges plugin output and the workspace: it builds CSV files of per-event or per-cell values,
 * merges such files into a CSV-backed sample as new parameters, and creates range-gated child
 * populations on a chosen parameter. The private merge path pairs each row of a plugin result file
 * with the matching row of the sample's exported CSV and pads event gaps with zero rows. It then
 * hands the padded file to the workspace's derived-parameter calculator. Gate creation and file
 * merging report failure by returning null or false instead of throwing.
 */
package com.fensaza.plugins.vdj.utilities;

import com.fensaza.plugins.cba.utilities.ParameterUtils;
import com.fensaza.plugins.cba.utilities.SimpleRangeGate;
import com.fensaza.plugins.cba.utilities.StringUtils;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.CSVSample;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.data.Range;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class FensaZaImportUtilities {

    /**
     * Generates a new CSV file by combining the imported CSV file and the plugin csv file. <br>
     * Events missing from the sample file are filled with rows of zeros. <br>
     * Uses Java based data processing within the FensaZa plugin. <br>
     */
    private static File generateDerivedParameterCSVFile(SElement fcmlElem, File pluginCSVFile, File sampleCSVFile, String csvOutputDir)
            throws IOException {
        // Returns null without writing anything when either input is absent, when the sample is an
        // FCS file, or when the query has no external population node, so callers must handle a
        // null result.
        if (!pluginCSVFile.exists() || !sampleCSVFile.exists()) {
            // check if the files exists
            return null;
        } else if (sampleCSVFile.getName().endsWith(".fcs")) {
            // if the sample is an fcs file, then do no generate the output file
            return null;
        } else {
            SElement popNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
            if (popNodeElement == null) {
                return null;
            }
            // numEvents is the total event count of the query; the output is padded with zero rows
            // up to this count.
            int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);
            
            BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleCSVFile));
            String sampleCSVLine = sampleCSVFileReader.readLine(); // first line is columns
            StringTokenizer tok;
            String token;
            int colCt = 0;
            // Finds the position of the EventNumberDP column in the sample header; if several
            // header names contain that text the last one wins, and -1 means none was found.
            int eventNumColumnIndex = -1;
            tok = new StringTokenizer(sampleCSVLine, ",");
            while (tok.hasMoreTokens()) {
                token = tok.nextToken();
                if (token.contains("EventNumberDP")) {
                    eventNumColumnIndex = colCt;
                }
                colCt++;
            }

            BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(pluginCSVFile));
            String pluginCSVLine = pluginCSVFileReader.readLine(); // first line is columns

            colCt = 0;
            tok = new StringTokenizer(pluginCSVLine, ",");
            // Builds the filler row for absent events: one zero for the event number column plus
            // one zero per plugin column; with a two-column plugin header this becomes "
            // 0.0,0.0,0.0" once the trailing comma is cut, followed by a newline.
            String noEventLine = " 0.0,";
            while (tok.hasMoreTokens()) {
                noEventLine += "0.0,";
                token = tok.nextToken();
                colCt++;
            }
            if (noEventLine.endsWith(",")) {
                noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
            }
            noEventLine += "\n";
            // The output name is prefixed with the population path minus its last element, each
            // kept element followed by a dot; a one-element path keeps that element.
            String pathString = popNodeElement.getString("path");
            List<String> paths = StringUtil.stringToPath(pathString);
            paths = new ArrayList<String>(paths);
            if (paths.size() > 1)
                paths.remove(paths.size() - 1);
            pathString = " ";
            for (String ss : paths) {
                pathString += ss + ".";
            }

            // handle file naming
            String sampleName = FJPluginHelper.getSampleName(fcmlElem);
            // Strips one data-file extension from the sample name; .csv and .txt have the same
            // length, so one substring length covers both.
            if (sampleName.endsWith(".fcs")) {
                sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());
            }
            if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt")) {
                sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());
            }
            String outFileName = pathString + sampleName + ".EPA" + ".csv";

            File outFile = new File(csvOutputDir, outFileName);
            Writer output = new BufferedWriter(new FileWriter(outFile));
            int eventNum = 0;
            int ct = 0;
            // The header puts an EventNumberDP column in front of the plugin header, matching the
            // layout of the data rows written below.
            output.write("EventNumberDP," + pluginCSVLine + "\n");
            // Sample and plugin rows are read in lockstep, so row k of the plugin file is taken to
            // belong to the event in row k of the sample file; the loop stops when either file
            // runs out.
            while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null) {
                pluginCSVLine = pluginCSVFileReader.readLine();
                if (pluginCSVLine == null) {
                    break;
                }
                tok = new StringTokenizer(sampleCSVLine, ",");
                colCt = 0;
                String line = " ";
                while (tok.hasMoreTokens()) {
                    token = tok.nextToken();
                    // Only the event number column of the sample row is copied into the output
                    // line; every other sample column is dropped.
                    if (colCt == eventNumColumnIndex) {
                        eventNum = (int) ParseUtil.getDouble(token);
                        line += eventNum + ",";
                        
                    }
                    colCt++;
                }
                if (eventNum < 0) {
                    // there are no remaining events
                    break;
                }
                // ct counts rows written so far, so event number n lands on output row n: after
                // event 1 (ct becomes 1), an event numbered 4 first gets rows 2 and 3 as zero rows
                // (ct 1 and 2) and is then written as row 4. The numEvents bound stops padding at
                // the total.
                while (ct < eventNum - 1 && ct < numEvents) {
                    // fill in the gap between the prior event and the next one with 0s
                    output.write(noEventLine);
                    ct++;
                }
                line += pluginCSVLine;
                output.write(line);
                output.write("\n");
                ct++;
            }
            // Pads after the last paired row until numEvents rows exist; if more rows were already
            // written, nothing is added.
            for (; ct < numEvents; ct++) {
                // fill in the remaining gap between the most recent event and the end
                output.write(noEventLine);
            }
            pluginCSVFileReader.close();
            sampleCSVFileReader.close();
            output.close();
            return outFile;
        }
    }

	/**
	 * Writes a two-column CSV, headed CellId and the given parameter name, with one row per sample
	 * cell ID: IDs found in populationCellIds get 6000, all others 2000. Each match is removed
	 * from the caller's populationCellIds, so afterwards it holds only unmatched IDs, and a sample
	 * ID listed twice is marked 6000 only as often as it appears there. The file gets a salted
	 * temporary name; null is returned if it cannot be created.
	 */
	public static File writePopulationCSV(List<String> sampleCellIds,
			List<String> populationCellIds, String parameterName) {
		List<String[]> exportArray = new ArrayList<>();
		String[] headers = new String[] { "CellId", parameterName };
		exportArray.add(headers);
		for (String currentBarcode : sampleCellIds) {
			if (populationCellIds.contains(currentBarcode)) {
				String[] barcodeWithChosenValue = new String[] { currentBarcode, "6000" };
				exportArray.add(barcodeWithChosenValue);
				populationCellIds.remove(currentBarcode);
			} else {
				String[] barcodeWithChosenValue = new String[] { currentBarcode, "2000" };
				exportArray.add(barcodeWithChosenValue);
			}

		}

		try {
			String saltString = StringUtils.getSaltString();
			File populationCSVFile = File.createTempFile("VDJ_" + saltString, ".csv");
			return FileUtilities.writeCSV(exportArray, populationCSVFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates one child population per gate and returns true when at least one was created; a gate
	 * whose creation fails is skipped without stopping the rest.
	 */
	public static boolean rangeGatePopulations(PopNode parentNode, String parameterName, List<SimpleRangeGate> rangeGates) {
		int merged = 0;
		for (SimpleRangeGate rangeGate : rangeGates) {
			PopNode popNode = rangeGatePopulation(parentNode, parameterName, rangeGate);
			if(popNode != null)
				merged++;
		}
		return merged > 0;

	}

	/**
	 * Reads the first column of every row after the header, rounds each number to the nearest 0.1
	 * and returns the distinct results; for example 3.14 gives round(31.4) = 31, times 0.1, about
	 * 3.1, so 3.14 and 3.06 collapse into one value. Non-numeric cells are skipped, the list order
	 * is that of a HashSet, and a read error returns whatever was collected before it.
	 */
	public static List<Float> extractUniqueValuesForParameter(File sampleFile) {
		Set<Float> uniqueValues = new HashSet<Float>();
		BufferedReader sampleFileReader = null;
		StringTokenizer tok = null;
		boolean firstCol = false;
		try {
			sampleFileReader = new BufferedReader(new FileReader(sampleFile.getAbsolutePath()));
			String line;
			while ((line = sampleFileReader.readLine()) != null) {
				tok = new StringTokenizer(line, ",");
				if (!firstCol) {
					firstCol = true;
					continue;
				}
				String valStr = tok.nextToken();
				try {
					float val = Float.parseFloat(valStr);
					val = (float) (0.1 * Math.round(val / 0.1));
					uniqueValues.add(val);
				} catch (NumberFormatException ex) {
					// skip values that are not numbers
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (sampleFileReader != null)
				try {
					sampleFileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return new ArrayList<>(uniqueValues);
	}

	/**
	 * Wraps min and max into a Range and delegates to the Range overload.
	 */
	public static PopNode rangeGatePopulation(PopNode parentNode, String parameterName, String populationName, double min,
			double max) {
		Range range = new Range(min, max);
		return rangeGatePopulation(parentNode, parameterName, populationName, range);
	}

	public static PopNode rangeGatePopulation(PopNode parentNode, String parameterName,
			SimpleRangeGate rangeGate) {
		return rangeGatePopulation(parentNode, parameterName, rangeGate.getGateName(), rangeGate.getRange());
	}

	/**
	 * Builds a user-defined range gate on the parameter, attaches the new population under
	 * parentNode and computes it right away; returns null when the sample lacks the parameter or
	 * any step throws.
	 */
	public static PopNode rangeGatePopulation(PopNode parentNode, String parameterName, String populationName,
			Range range) {
		try {
			double offset = .3;
			RangeGate rangeGate = new RangeGate(parameterName, range, offset);
			rangeGate.setUserDefined(true);
			GraphSpec graphSpec = new GraphSpec(parameterName);
			Workspace workspace = parentNode.getWorkspace();
			Sample sample = parentNode.getSample();
			if (!ParameterUtils.checkParameterExists(sample, parameterName))
				return null;
			PopNode subrangeNode = new PopNode(populationName, rangeGate, graphSpec, workspace, sample);
			// The node is registered with its parent, marked dirty and linked back to the parent
			// before updateIfDirty, so the update finds it both flagged and attached.
			parentNode.addAnalysisNode(subrangeNode);
			subrangeNode.setDirty();
			subrangeNode.setParent(parentNode);
			subrangeNode.updateIfDirty();
			return subrangeNode;

		} catch (Exception e) {
			System.out.println("Failed to create a range gate population");
			return null;
		}
	}

	/**
	 * Merges the columns of a CSV file into the sample as extra data and passes on mergeDataFile's
	 * result. The sample must be a CSVSample: any other type makes the cast throw, and the method
	 * then returns false, as it does for a null sample, an unresolvable file reference or any
	 * other exception.
	 */
	public static boolean mergeCSVFileToSample(File mergeFile, Sample sample) {
		try {

			if (sample == null)
				return false;
			FJFileRef mergeFileRef = FJFileRefFactory.make(mergeFile.getAbsolutePath());
			if (mergeFileRef == null)
				return false;
			CSVSample csvSample = (CSVSample) sample;
			if (csvSample == null)
				return false;
			return csvSample.mergeDataFile(mergeFileRef, true, false);
		} catch (Exception ex) {
			System.out.println("ERROR: Merging file " + ex.getStackTrace());
			return false;
		}

	}
	
    /**
     * Combines the plugin result file with the sample file into a padded CSV, resolves it as a
     * file reference, lets RFlowCalculator derive a per-event parameter file from it for the
     * query's event count and sample name, and registers that file as a cluster parameter named
     * "plugin" on the results. IOExceptions from the first three steps are swallowed, leaving the
     * respective value null.
     */
    private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File umapResults, File sampleFile, File outputFolder) {
        File restFile = null;
        try {
            restFile = FensaZaImportUtilities.generateDerivedParameterCSVFile(fcmlQueryElement, umapResults, sampleFile, outputFolder.getAbsolutePath());
        } catch (IOException ex) {
            // in the event there was an error, then silent fail
        }
        FJFileRef csvFile = null;
        try {
            csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
        } catch (IOException ex) {
        }
        int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
        String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
        
        RFlowCalculator cal = new RFlowCalculator();
        FJFileRef retFile = null;
        try {
            retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName, outputFolder.getAbsolutePath());
        } catch (IOException ex) {
        }
        PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());
	}

}
