/*
 * Reads a Rhapsody VDJ metrics CSV into an ExperimentVDJ by scanning rows in file order and
 * routing each one by the text of its first cell. Rows holding header text fill the pipeline
 * version, date, sample and reference. A marker row triggers parsing of the overall metrics on the
 * row right after it. Chain-type rows become chain metrics, read by fixed column position. A
 * header row builds a name-to-index map that later cell-type rows use to find their columns, so
 * that header must come before those rows in the file.
 */
package com.fensaza.plugins.vdj.vendors.bd.utilities;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.utilities.FileUtilities;
import com.fensaza.plugins.vdj.vendors.bd.CellTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.ChainTypeMetricRhapsody;
import com.fensaza.plugins.vdj.vendors.bd.OverallMetricRhapsody;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless helper; every method is static and all parsed values are written into the
 * ExperimentVDJ passed to the entry point.
 */
public class RhapsodyVDJMetricsUtilities {

    /**
     * Returns true once every row has been visited and false if any step throws, such as a
     * non-numeric metric value or a marker on the last row. Values already stored on experimentVDJ
     * before the failure stay there, so a false result can leave the experiment partly filled.
     */
    public static boolean parseRhapsodyVDJMetricsCSVFile(File metricsFile, ExperimentVDJ experimentVDJ) {
        try {
            // Starts empty, so cell-type rows met before the Cell_Type_Experimental header find no
            // columns and add metrics with no values set.
            HashMap<String, Integer> columnNamesMap = new HashMap<>();
            List<String[]> parsedLines = FileUtilities.readCSV(metricsFile);
            for (int i = 0; i < parsedLines.size(); i++) {
                String[] line = parsedLines.get(i);
                String firstCell = line[0];
                // Rows with a blank first cell, such as spacer rows, match no branch and are
                // skipped.
                if (!firstCell.trim().isEmpty()) {
                    // Only the first matching branch runs for a row. The chain-type test must come
                    // before the cell-type test, because isCellType accepts any cell containing an
                    // uppercase B, and every BCR chain label contains one.
                    if (firstCell.contains("BD Targeted Rhapsody Analysis")) {
                        // The whole cell text is stored as is, so any prefix in the cell stays
                        // part of the stored value; the same holds for the date, sample and
                        // reference branches below.
                        experimentVDJ.setPipelineVersion(firstCell);
                    } else if (firstCell.contains("Analysis Date: ")) {
                        experimentVDJ.setAnalysisDate(firstCell);
                    } else if (firstCell.contains("Sample: ")) {
                        experimentVDJ.setAnalysisSampleName(firstCell);
                    } else if (firstCell.contains("Reference: ")) {
                        experimentVDJ.setReference(firstCell);
                    } else if (firstCell.contains("Reads_Cellular_Aligned_to_VDJ")){
                        // If the marker is on the last row, get(i + 1) throws, and the catch below
                        // turns that into a false result.
                        String[] nextLine = parsedLines.get(i + 1);
                        experimentVDJ.setOverallMetric(parseOverallVDJMetrics(nextLine));
                    } else if (firstCell.contains("Cell_Type_Experimental")) {
                        // Replaces the map outright, so a second header row in the file changes
                        // the columns used by every cell-type row after it.
                        columnNamesMap = getCellTypeColumnNamesMap(line);
                    } else if (isChainType(firstCell)) {
                        parseChainType(firstCell, line, experimentVDJ);
                    } else if (isCellType(firstCell)) {
                        parseCellType(firstCell, line, columnNamesMap, experimentVDJ);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("ERROR parsing Metrics: " + e.getStackTrace());
            return false;
        }
    }

    /**
     * Builds one chain metric from a row whose first cell is the chain label. It reads columns 1
     * through 9 by fixed position, so the column order of the chain section must match these
     * indices. A short row or a non-numeric cell throws up to the caller's catch.
     */
    private static void addChainType(VDJ.ChainType chainType, String[] line, ExperimentVDJ experimentVDJ) {
        ChainTypeMetricRhapsody overallMetricRhapsody = new ChainTypeMetricRhapsody(chainType);

        double Reads_CDR3_Valid_Unfiltered = Double.parseDouble(line[1]);
        overallMetricRhapsody.setReadsCDR3ValidUnfiltered(Reads_CDR3_Valid_Unfiltered);

        double Reads_CDR3_Valid_Putative = Double.parseDouble(line[2]);
        overallMetricRhapsody.setReadsCD3RValidPutative(Reads_CDR3_Valid_Putative);

        double Pct_Reads_CDR3_Valid_from_Putative_Cells = Double.parseDouble(line[3]);
        overallMetricRhapsody.setPctReadsCDR3ValidFromPutativeCells(Pct_Reads_CDR3_Valid_from_Putative_Cells);

        double Reads_CDR3_Valid_Putative_Corrected = Double.parseDouble(line[4]);
        overallMetricRhapsody.setReadsCDR3ValidPutativeCorrected(Reads_CDR3_Valid_Putative_Corrected);

        double Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells = Double.parseDouble(line[5]);
        overallMetricRhapsody.setPctReadsCDR3ValidCorrectedFromPutativeCells(Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells);

        double Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell = Double.parseDouble(line[6]);
        overallMetricRhapsody.setMeanReadsCDR3ValidCorrectedPerPutativeCell(Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell);

        double Molecules_Unfiltered = Double.parseDouble(line[7]);
        overallMetricRhapsody.setMoleculesUnfiltered(Molecules_Unfiltered);

        double Molecules_Corrected_Putative = Double.parseDouble(line[8]);
        overallMetricRhapsody.setMoleculesCorrectedPutative(Molecules_Corrected_Putative);

        double Mean_Molecules_Corrected_per_Putative_Cell = Double.parseDouble(line[9]);
        overallMetricRhapsody.setMeanMoleculesCorrectedPerPutativeCell(Mean_Molecules_Corrected_per_Putative_Cell);
        // Appends without checking for an earlier entry, so a chain label that appears twice
        // yields two metrics for that chain.
        experimentVDJ.getChainTypeMetrics().add(overallMetricRhapsody);
    }

    /**
     * Uses the same labels in the same order as isChainType, and the caller only calls this after
     * that check passes, so each call adds exactly one metric. A new chain label has to be added
     * to both methods.
     */
    private static void parseChainType(String cell, String[] line, ExperimentVDJ experimentVDJ) {
        if(cell.contains("BCR_Heavy")) {
            addChainType(VDJ.ChainType.BCR_HEAVY, line, experimentVDJ);
        } else if (cell.contains("BCR_Kappa")) {
            addChainType(VDJ.ChainType.BCR_KAPPA, line, experimentVDJ);
        } else if (cell.contains("BCR_Lambda")) {
            addChainType(VDJ.ChainType.BCR_LAMBDA, line, experimentVDJ);
        } else if (cell.contains("TCR_Alpha")) {
            addChainType(VDJ.ChainType.TCR_ALPHA, line, experimentVDJ);
        } else if (cell.contains("TCR_Beta")) {
            addChainType(VDJ.ChainType.TCR_BETA, line, experimentVDJ);
        } else if (cell.contains("TCR_Delta")) {
            addChainType(VDJ.ChainType.TCR_DELTA, line, experimentVDJ);
        } else if (cell.contains("TCR_Gamma")) {
            addChainType(VDJ.ChainType.TCR_GAMMA, line, experimentVDJ);
        }
    }

    /**
     * Mirrors isCellType in labels and order. Since the B test is a plain substring check and
     * comes first, any label containing an uppercase B is stored as cell type B. The two methods
     * have to change together.
     */
    private static void parseCellType(String cell, String[] line, HashMap<String, Integer> columnNamesMap, ExperimentVDJ experimentVDJ){
        if (cell.contains("B")) {
            addCellType(VDJ.CellType.B, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("Dendritic")) {
            addCellType(VDJ.CellType.DENDRITIC, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("Monocyte_classical")) {
            addCellType(VDJ.CellType.MONOCYTE_CLASSICAL, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("Monocyte_nonclassical")) {
            addCellType(VDJ.CellType.MONOCYTE_NONCLASSICAL, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("Natural_killer")) {
            addCellType(VDJ.CellType.NATURAL_KILLER, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("T_CD4_memory")) {
            addCellType(VDJ.CellType.T_CD4_MEMORY, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("T_CD4_naive")) {
            addCellType(VDJ.CellType.T_CD4_NAIVE, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("T_CD8_memory")) {
            addCellType(VDJ.CellType.T_CD8_MEMORY, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("T_CD8_naive")) {
            addCellType(VDJ.CellType.T_CD8_NAIVE, line, columnNamesMap, experimentVDJ);
        } else if (cell.contains("T_gamma_delta")) {
            addCellType(VDJ.CellType.T_GAMMA_DELTA, line, columnNamesMap, experimentVDJ);
        }
    }

    /**
     * Looks up each metric column by its header name and sets a value only when that name was in
     * the header row. Missing columns are left unset rather than failing, so one version of this
     * code can handle files with only BCR or only TCR columns. For example, with the header
     * Cell_Type_Experimental,Number_cells,TCR_Paired_Chains_Percent, the row T_CD4_naive,120,0.5
     * gives 120 cells and 0.5 paired percent.
     */
    private static void addCellType(VDJ.CellType cellType, String[] line, HashMap<String, Integer> columnNamesMap, ExperimentVDJ experimentVDJ) {
        CellTypeMetricRhapsody cellTypeMetricRhapsody = new CellTypeMetricRhapsody(cellType);

        Integer numberCellsColumnIndex = columnNamesMap.get("Number_cells");
        if (numberCellsColumnIndex != null) {
            // Even a count is parsed as a double, so a value such as 120 is stored as 120.0. An
            // empty cell in a mapped column makes parseDouble throw, which fails the whole parse.
            double Number_cells = Double.parseDouble(line[numberCellsColumnIndex]);
            cellTypeMetricRhapsody.setNumberCells(Number_cells);
        }
        Integer bcrPairedChainsPercentColumnIndex = columnNamesMap.get("BCR_Paired_Chains_Percent");
        if (bcrPairedChainsPercentColumnIndex != null) {
            double BCR_Paired_Chains_Percent = Double.parseDouble(line[bcrPairedChainsPercentColumnIndex]);
            cellTypeMetricRhapsody.setBcrPairedChainsPercent(BCR_Paired_Chains_Percent);
        }

        Integer tcrPairedChainsPercentColumnIndex = columnNamesMap.get("TCR_Paired_Chains_Percent");
        if (tcrPairedChainsPercentColumnIndex != null) {
            double TCR_Paired_Chains_Percent = Double.parseDouble(line[tcrPairedChainsPercentColumnIndex]);
            cellTypeMetricRhapsody.setTcrPairedChainsPercent(TCR_Paired_Chains_Percent);
        }

        Integer bcrHeavyPercentCellsPositiveColumnIndex = columnNamesMap.get("BCR_Heavy_Percent_Cells_Positive");
        if (bcrHeavyPercentCellsPositiveColumnIndex != null) {
            double BCR_Heavy_Percent_Cells_Positive = Double.parseDouble(line[bcrHeavyPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setBcrHeavyPercentCellsPositive(BCR_Heavy_Percent_Cells_Positive);
        }

        Integer bcrHeavyMeanMoleculesPerCellColumnIndex = columnNamesMap.get("BCR_Heavy_Mean_Molecules_per_Cell");
        if (bcrHeavyMeanMoleculesPerCellColumnIndex != null) {
            double BCR_Heavy_Mean_Molecules_per_Cell = Double.parseDouble(line[bcrHeavyMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setBcrHeavyMeanMoleculesPerCell(BCR_Heavy_Mean_Molecules_per_Cell);
        }

        Integer bcrKappaPercentCellsPositiveColumnIndex = columnNamesMap.get("BCR_Kappa_Percent_Cells_Positive");
        if (bcrKappaPercentCellsPositiveColumnIndex!= null) {
            double BCR_Kappa_Percent_Cells_Positive = Double.parseDouble(line[bcrKappaPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setBcrKappaPercentCellsPositive(BCR_Kappa_Percent_Cells_Positive);
        }

        Integer bcrKappaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("BCR_Kappa_Mean_Molecules_per_Cell");
        if (bcrKappaMeanMoleculesPerCellColumnIndex != null) {
            double BCR_Kappa_Mean_Molecules_per_Cell = Double.parseDouble(line[bcrKappaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setBcrKappaMeanMoleculesPerCell(BCR_Kappa_Mean_Molecules_per_Cell);
        }

        Integer bcrLambdaPercentCellsPositiveColumnIndex = columnNamesMap.get("BCR_Lambda_Percent_Cells_Positive");
        if (bcrLambdaPercentCellsPositiveColumnIndex!= null) {
            double BCR_Lambda_Percent_Cells_Positive = Double.parseDouble(line[bcrLambdaPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setBcrLambdaPercentCellsPositive(BCR_Lambda_Percent_Cells_Positive);
        }

        Integer bcrLambdaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("BCR_Lambda_Mean_Molecules_per_Cell");
        if (bcrLambdaMeanMoleculesPerCellColumnIndex != null) {
            double BCR_Lambda_Mean_Molecules_per_Cell = Double.parseDouble(line[bcrLambdaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setBcrLambdaMeanMoleculesPerCell(BCR_Lambda_Mean_Molecules_per_Cell);
        }

        Integer tcrAlphaPercentCellsPositiveColumnIndex = columnNamesMap.get("TCR_Alpha_Percent_Cells_Positive");
        if (tcrAlphaPercentCellsPositiveColumnIndex!= null) {
            double TCR_Alpha_Percent_Cells_Positive = Double.parseDouble(line[tcrAlphaPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setTcrAlphaPercentCellsPositive(TCR_Alpha_Percent_Cells_Positive);
        }

        Integer tcrAlphaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("TCR_Alpha_Mean_Molecules_per_Cell");
        if (tcrAlphaMeanMoleculesPerCellColumnIndex != null) {
            double TCR_Alpha_Mean_Molecules_per_Cell = Double.parseDouble(line[tcrAlphaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setTcrAlphaMeanMoleculesPerCell(TCR_Alpha_Mean_Molecules_per_Cell);
        }

        Integer tcrBetaPercentCellsPositive = columnNamesMap.get("TCR_Beta_Percent_Cells_Positive");
        if (tcrBetaPercentCellsPositive!= null) {
            double TCR_Beta_Percent_Cells_Positive = Double.parseDouble(line[tcrBetaPercentCellsPositive]);
            cellTypeMetricRhapsody.setTcrBetaPercentCellsPositive(TCR_Beta_Percent_Cells_Positive);
        }

        Integer tcrBetaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("TCR_Beta_Mean_Molecules_per_Cell");
        if (tcrBetaMeanMoleculesPerCellColumnIndex != null) {
            double TCR_Beta_Mean_Molecules_per_Cell = Double.parseDouble(line[tcrBetaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setTcrBetaMeanMoleculesPerCell(TCR_Beta_Mean_Molecules_per_Cell);
        }

        Integer tcrDeltaPercentCellsPositiveColumnIndex = columnNamesMap.get("TCR_Delta_Percent_Cells_Positive");
        if (tcrDeltaPercentCellsPositiveColumnIndex != null) {
            double TCR_Delta_Percent_Cells_Positive = Double.parseDouble(line[tcrDeltaPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setTcrDeltaPercentCellsPositive(TCR_Delta_Percent_Cells_Positive);
        }

        Integer tcrDeltaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("TCR_Delta_Mean_Molecules_per_Cell");
        if (tcrDeltaMeanMoleculesPerCellColumnIndex != null) {
            double TCR_Delta_Mean_Molecules_per_Cell = Double.parseDouble(line[tcrDeltaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setTcrDeltaMeanMoleculesPerCell(TCR_Delta_Mean_Molecules_per_Cell);
        }

        Integer tcrGammaPercentCellsPositiveColumnIndex = columnNamesMap.get("TCR_Gamma_Percent_Cells_Positive");
        if (tcrGammaPercentCellsPositiveColumnIndex!= null) {
            double TCR_Gamma_Percent_Cells_Positive = Double.parseDouble(line[tcrGammaPercentCellsPositiveColumnIndex]);
            cellTypeMetricRhapsody.setTcrGammaPercentCellsPositives(TCR_Gamma_Percent_Cells_Positive);
        }

        Integer tcrGammaMeanMoleculesPerCellColumnIndex = columnNamesMap.get("TCR_Gamma_Mean_Molecules_per_Cell");
        if (tcrGammaMeanMoleculesPerCellColumnIndex != null) {
            double TCR_Gamma_Mean_Molecules_per_Cell = Double.parseDouble(line[tcrGammaMeanMoleculesPerCellColumnIndex]);
            cellTypeMetricRhapsody.setTcrGammaMeanMoleculesPerCell(TCR_Gamma_Mean_Molecules_per_Cell);
        }
        // Added even when no column matched, so a cell-type row always produces a metric, possibly
        // with every value unset.
        experimentVDJ.getCellTypeMetrics().add(cellTypeMetricRhapsody);
    }

    /**
     * Decides whether a row is a cell-type row. It is only reached for rows that matched none of
     * the metadata, marker, header or chain-type tests earlier in the dispatch.
     */
    private static boolean isCellType(String cell) {
        // A plain substring test on an uppercase B, so the other labels below are only checked for
        // cells that do not contain B.
        if (cell.contains("B")) {
            return true;
        } else if (cell.contains("Dendritic")) {
            return true;
        } else if (cell.contains("Monocyte_classical")) {
            return true;
        } else if (cell.contains("Monocyte_nonclassical")) {
            return true;
        } else if (cell.contains("Natural_killer")) {
            return true;
        } else if (cell.contains("T_CD4_memory")) {
            return true;
        } else if (cell.contains("T_CD4_naive")) {
            return true;
        } else if (cell.contains("T_CD8_memory")) {
            return true;
        } else if (cell.contains("T_CD8_naive")) {
            return true;
        } else if (cell.contains("T_gamma_delta")) {
            return true;
        }

        return false;
    }

    /**
     * Matches the exact chain labels by substring. Because it runs before isCellType in the
     * dispatch, rows whose labels contain B still go to the chain parser.
     */
    private static boolean isChainType(String cell) {
        if (cell.contains("BCR_Heavy")) {
            return true;
        } else if (cell.contains("BCR_Kappa")) {
            return true;
        } else if (cell.contains("BCR_Lambda")) {
            return true;
        } else if (cell.contains("TCR_Alpha")) {
            return true;
        } else if (cell.contains("TCR_Beta")) {
            return true;
        } else if (cell.contains("TCR_Delta")) {
            return true;
        } else if (cell.contains("TCR_Gamma")) {
            return true;
        }
        return false;
    }

    /**
     * Called with the row after the overall-metrics marker. It always returns an object, so the
     * experiment gets an overall metric even when the row is too short.
     */
    private static OverallMetricRhapsody parseOverallVDJMetrics(String[] line) {
        OverallMetricRhapsody overallMetricsRhapsody = new OverallMetricRhapsody();
        // ten values are read, indices 0 through 9
        if (line.length >= 10) {
            // Unlike the chain rows, index 0 is a value here, because this row has no label cell.
            double Reads_Cellular_Aligned_to_VDJ = Double.parseDouble(line[0]);
            overallMetricsRhapsody.setReadsCellularAlignedToVDJ(Reads_Cellular_Aligned_to_VDJ);

            double Reads_CDR3_Valid_Unfiltered = Double.parseDouble(line[1]);
            overallMetricsRhapsody.setReadsCDR3ValidUnfiltered(Reads_CDR3_Valid_Unfiltered);

            double Reads_CDR3_Valid_Putative = Double.parseDouble(line[2]);
            overallMetricsRhapsody.setReadsCD3RValidPutative(Reads_CDR3_Valid_Putative);

            double Pct_Reads_CDR3_Valid_from_Putative_Cells = Double.parseDouble(line[3]);
            overallMetricsRhapsody.setPctReadsCDR3ValidFromPutativeCells(Pct_Reads_CDR3_Valid_from_Putative_Cells);

            double Reads_CDR3_Valid_Putative_Corrected = Double.parseDouble(line[4]);
            overallMetricsRhapsody.setReadsCDR3ValidPutativeCorrected(Reads_CDR3_Valid_Putative_Corrected);

            double Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells = Double.parseDouble(line[5]);
            overallMetricsRhapsody.setPctReadsCDR3ValidCorrectedFromPutativeCells(Pct_Reads_CDR3_Valid_Corrected_from_Putative_Cells);

            double Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell = Double.parseDouble(line[6]);
            overallMetricsRhapsody.setMeansReadsCDR3ValidCorrectedPerPutativeCell(Mean_Reads_CDR3_Valid_Corrected_per_Putative_Cell);

            double Molecules_Unfiltered = Double.parseDouble(line[7]);
            overallMetricsRhapsody.setMoleculesUnfiltered(Molecules_Unfiltered);

            double Molecules_Corrected_Putative = Double.parseDouble(line[8]);
            overallMetricsRhapsody.setMoleculesCorrectedPutative(Molecules_Corrected_Putative);

            double Mean_Molecules_Corrected_per_Putative_Cell = Double.parseDouble(line[9]);
            overallMetricsRhapsody.setMeanMoleculesCorrectedPerPutativeCell(Mean_Molecules_Corrected_per_Putative_Cell);

        }
        // A non-numeric cell throws before this point, so a partly set object is never returned;
        // the exception reaches the caller's catch instead.
        return overallMetricsRhapsody;
    }

    /**
     * Maps each header cell to its column position, including the Cell_Type_Experimental cell
     * itself at index 0. For example, the header
     * Cell_Type_Experimental,Number_cells,BCR_Paired_Chains_Percent gives Number_cells to 1 and
     * BCR_Paired_Chains_Percent to 2.
     */
    private static HashMap<String, Integer> getCellTypeColumnNamesMap(String[] line) {
        HashMap<String, Integer> columnNamesMap = new HashMap<>();
        for (int i = 0; i < line.length; i++) {
            String cell = line[i];
            // Keys are the raw cell text, so a name with stray spaces will not match the lookups
            // in addCellType. If a name repeats, the later column's index overwrites the earlier
            // one.
            columnNamesMap.put(cell, i);
        }

        return columnNamesMap;
    }

}
