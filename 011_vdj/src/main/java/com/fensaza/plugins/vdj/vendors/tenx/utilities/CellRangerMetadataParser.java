/*
 * Turns a contig annotation CSV into a MetadataVDJ table of CellRangerCellVDJ rows, then groups
 * the included rows into clonotypes. parse first confirms that a barcode header appears within the
 * first 20 lines, then reads the whole file. It skips rows until one whose first cell is barcode,
 * builds a column-name-to-index map from that row and hands every later row to addMetadataRow.
 * Each row becomes one cell record: failed filters mark it excluded but it is still stored, and
 * only barcodes known to the population join the sample. addClonotypes then groups rows by raw
 * clonotype ID, assigns heavy and light chains, keeps complete clonotypes and prunes ids with
 * fewer than two chains.
 */
package com.fensaza.plugins.vdj.vendors.tenx.utilities;

import com.fensaza.plugins.vdj.classes.CellVDJ;
import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.MetadataVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.context.ContextVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.javafx.application.ApplicationController;
import com.fensaza.plugins.vdj.utilities.FileUtilities;
import com.fensaza.plugins.vdj.utilities.seqgeq.CellIdsUtilities;
import com.fensaza.plugins.vdj.vendors.tenx.CellRangerCellVDJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.collections.ObservableList;

public class CellRangerMetadataParser {

    public static MetadataVDJ parse(File metadataFile, ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, PopulationVDJ populationVDJ) {
        try {
            // Running the header check before the full read lets a file without a barcode column
            // return null without building any table.
            boolean hasCellIndex = checkFileHeader(metadataFile);

            if (!hasCellIndex) {
                return null;
            }

            HashMap<String, Integer> columnNamesMap = new HashMap<>();
            List<String[]> parsedLines = FileUtilities.readCSV(metadataFile);

            MetadataVDJ metadataVDJ = new MetadataVDJ(metadataFile, experimentVDJ);
            boolean foundCellIndex = false;
            for (int i = 0; i < parsedLines.size(); i++) {
                String[] line = parsedLines.get(i);
                String firstCell = line[0];
                // Preamble rows before the header are ignored. The header check accepts barcode in
                // any column, but rows are only read once a row starts with it, and a later row
                // starting with barcode replaces the column map.
                if (firstCell.equalsIgnoreCase("barcode")) {
                    foundCellIndex = true;
                    columnNamesMap = getColumnNames(line);
                } else if (foundCellIndex) {
                    addMetadataRow(line, columnNamesMap, experimentVDJ, metadataVDJ, sampleVDJ, populationVDJ);
                }
            }

            //At this point we have coalesced all cell data into the metadata table grouped by cell
            //Now we need to create clonotypes w associated cells

            addClonotypes(metadataVDJ, sampleVDJ, experimentVDJ);
            return metadataVDJ;

        } catch (Exception e) {
            // A non-integer count or a row shorter than a mapped column index throws inside
            // addMetadataRow, so one bad row makes the whole parse print the trace and return
            // null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans at most the first 20 lines, splitting each on commas, and returns true as soon as any
     * entry equals barcode, ignoring case.
     */
    private static boolean checkFileHeader(File file) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            for (int i=0; i<20; i++) {
                // If the file ends before 20 lines without a match, readLine returns null and
                // split throws. The catch then returns false without showing the warning.
                String header = bufferedReader.readLine();
                List<String> entries = Arrays.asList(header.split(","));
                for (String entry : entries) {
                    if (entry.equalsIgnoreCase("barcode")) {
                        return true;
                    }
                }
            }
            // Reached only after 20 lines without a match; a warning modal is queued through the
            // shared context before returning false.
            ContextVDJ.getInstance().setModalBody("Metadata file " + file.getName() + "did not contain at least a Cell_Index column header");
            ContextVDJ.getInstance().setCurrentModal(ApplicationController.ModalType.WARNING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each header text to its column index. With duplicate names the last column wins, and
     * lookups elsewhere are case-sensitive, so a Reads header would not match reads.
     */
    private static HashMap<String, Integer> getColumnNames(String[] line) {
        HashMap<String, Integer> columnNamesMap = new HashMap<>();
        for (int i = 0; i < line.length; i++) {
            String cell = line[i];
            columnNamesMap.put(cell, i);
        }
        return columnNamesMap;
    }

    /**
     * The chain column is matched exactly and case-sensitively: igh or MULTI fall through to NONE,
     * and only Multi maps to MULTI.
     */
    private static VDJ.ChainType parseChainType(String chain) {
        switch (chain) {
            case "IGH":
                return VDJ.ChainType.BCR_HEAVY;

            case "IGL":
                return VDJ.ChainType.BCR_LAMBDA;

            case "IGK":
                return VDJ.ChainType.BCR_KAPPA;

            case "TRA":
                return VDJ.ChainType.TCR_ALPHA;

            case "TRB":
                return VDJ.ChainType.TCR_BETA;

            case "TRG":
                return VDJ.ChainType.TCR_GAMMA;

            case "TRD":
                return VDJ.ChainType.TCR_DELTA;

            case "Multi":
                return VDJ.ChainType.MULTI;

            default:
                return VDJ.ChainType.NONE;
        }
    }

    /**
     * Only the three BCR chains give BCR and TCR_ALPHA or TCR_BETA give ALPHA_BETA; every other
     * value, including MULTI and NONE, yields GAMMA_DELTA.
     */
    private static VDJ.Type parseVDJType(VDJ.ChainType chainType) {
        if (chainType == VDJ.ChainType.BCR_HEAVY || chainType == VDJ.ChainType.BCR_KAPPA || chainType == VDJ.ChainType.BCR_LAMBDA) {
            return VDJ.Type.BCR;
        }
        else if (chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_BETA) {
            return VDJ.Type.ALPHA_BETA;
        }
        else {
            return VDJ.Type.GAMMA_DELTA;
        }
    }

    /**
     * Every column is optional, and a missing header leaves that property at its default. Checks
     * only ever set included to false, so any single failing check excludes the row for good.
     */
    private static void addMetadataRow(String[] line, HashMap<String, Integer> columnNamesMap, ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ, SampleVDJ sampleVDJ, PopulationVDJ populationVDJ) {

        CellRangerCellVDJ cellVDJ = new CellRangerCellVDJ(experimentVDJ, metadataVDJ);

        //1. Cell ID
        Integer barcodeColumnIndex = columnNamesMap.get("barcode");
        if (barcodeColumnIndex != null) {
            String barcode = line[barcodeColumnIndex];
            cellVDJ.setID(barcode);
            cellVDJ.setBarcodeID(barcode);

            //Populate metadata id with unprefixed cell id
            String prefixRemovedCellId = CellIdsUtilities.getConcatenatedPrefix(barcode);
            // The metadata id comes from CellIdsUtilities.getConcatenatedPrefix and falls back to
            // the raw barcode when that returns null. Clonotype pruning counts chains by this id.
            if (prefixRemovedCellId != null) {
                cellVDJ.setMetadataId(prefixRemovedCellId);
            } else {
                cellVDJ.setMetadataId(barcode);
            }

            //Only cells present in the population are added to the sample
            boolean hasCellId = populationVDJ.hasCellId(barcode);
            // Rows outside the population are still stored in the metadata table, but they are
            // excluded and get no sample.
            if (hasCellId) {
                sampleVDJ.addCellVDJ(cellVDJ);
                cellVDJ.setSample(sampleVDJ);
            } else {
                cellVDJ.setIncluded(false);
            }
        }

        //2. Is cell
        Integer is_cellColumnIndex = columnNamesMap.get("is_cell");
        if (is_cellColumnIndex != null) {
            // Boolean.parseBoolean yields true only for true in any case; empty or other text
            // reads as false.
            boolean is_cell = Boolean.parseBoolean(line[is_cellColumnIndex]);
            cellVDJ.setIsCell(is_cell);
        }

        //3. Contig ID
        Integer contig_idColumnIndex = columnNamesMap.get("contig_id");
        if (contig_idColumnIndex != null) {
            String contig_id = line[contig_idColumnIndex];
            cellVDJ.setContigID(contig_id);
        }

        //4. High confidence
        Integer high_confidenceColumnIndex = columnNamesMap.get("high_confidence");
        if (high_confidenceColumnIndex != null) {
            boolean high_confidence = Boolean.parseBoolean(line[high_confidenceColumnIndex]);
            cellVDJ.setIsHighConfidence(high_confidence);
        }

        //5. Length
        Integer lengthColumnIndex = columnNamesMap.get("length");
        if (lengthColumnIndex != null) {
            // Non-integer text throws NumberFormatException, which aborts the whole parse through
            // the catch in parse.
            int length = Integer.parseInt(line[lengthColumnIndex]);
            cellVDJ.setLength(length);
        }

        //6. Chain
        Integer chainColumnIndex = columnNamesMap.get("chain");
        if (chainColumnIndex != null) {
            String chain = line[chainColumnIndex];
            VDJ.ChainType chainType = parseChainType(chain);
            cellVDJ.setChain(chainType);

            VDJ.Type type = parseVDJType(chainType);
            // The type is derived from the chain, so TRB gives TCR_BETA and then ALPHA_BETA.
            cellVDJ.setType(type);
        }

        //7. Variable gene
        Integer v_geneColumnIndex = columnNamesMap.get("v_gene");
        if (v_geneColumnIndex != null) {
            String v_gene = line[v_geneColumnIndex];
            cellVDJ.setVariableGene(v_gene);
        }

        //8. Diversity gene
        Integer d_geneColumnIndex = columnNamesMap.get("d_gene");
        if (d_geneColumnIndex != null) {
            String d_gene = line[d_geneColumnIndex];
            cellVDJ.setDiversityGene(d_gene);
        }

        //9. Joining gene
        Integer j_geneColumnIndex = columnNamesMap.get("j_gene");
        if (j_geneColumnIndex != null) {
            String j_gene = line[j_geneColumnIndex];
            cellVDJ.setJoiningGene(j_gene);
        }

        //10. Constant gene
        Integer c_geneColumnIndex = columnNamesMap.get("c_gene");
        if (c_geneColumnIndex != null) {
            String c_gene = line[c_geneColumnIndex];
            cellVDJ.setConstantGene(c_gene);
        }

        //11. Is full length
        Integer full_lengthColumnIndex = columnNamesMap.get("full_length");
        if (full_lengthColumnIndex != null) {
            boolean full_length = Boolean.parseBoolean(line[full_lengthColumnIndex]);
            cellVDJ.setIsFullLength(full_length);
            // A false, blank or unrecognised full_length value excludes the row, because
            // parseBoolean turns it into false.
            if (!full_length) {
                cellVDJ.setIncluded(false);
            }
        }

        //12. Is productive
        Integer productiveColumnIndex = columnNamesMap.get("productive");
        if (productiveColumnIndex != null) {
            boolean productive = Boolean.parseBoolean(line[productiveColumnIndex]);
            cellVDJ.setIsProductive(productive);
            if (!productive) {
                cellVDJ.setIncluded(false);
            }
        }

        //13. CDR3 peptide
        Integer cdr3ColumnIndex = columnNamesMap.get("cdr3");
        if (cdr3ColumnIndex != null) {

            String cdr3 = line[cdr3ColumnIndex];

            cellVDJ.setIdentifierCDR3(cdr3);
            // None or MULTI in any case, or blank text, excludes the row, but the value is still
            // stored on the cell.
            if (isNoneEmptyMULTI(cdr3)) {
                cellVDJ.setIncluded(false);
            }

        }

        //14. CDR3 nucleotide
        Integer cdr3_ntColumnIndex = columnNamesMap.get("cdr3_nt");
        if (cdr3_ntColumnIndex != null) {

            String cdr3_nt = line[cdr3_ntColumnIndex];
            // This overload sets the nucleotide sequence on the cell, which getNucleotide later
            // returns.
            cellVDJ.getCDR3Nucleotide(cdr3_nt);
            if (isNoneEmptyMULTI(cdr3_nt)) {
                cellVDJ.setIncluded(false);
            }

        }

        //15. Reads
        Integer readsColumnIndex = columnNamesMap.get("reads");
        if (readsColumnIndex != null) {

            int reads = Integer.parseInt(line[readsColumnIndex]);
            cellVDJ.setCountReads(reads);
            // Zero reads exclude the row, and zero UMIs below do the same, matching what
            // isCellEmpty treats as empty.
            if (reads == 0) {
                cellVDJ.setIncluded(false);
            }

        }

        //16. UMIs
        Integer umisColumnIndex = columnNamesMap.get("umis");
        if (umisColumnIndex != null) {

            int umis = Integer.parseInt(line[umisColumnIndex]);
            cellVDJ.setCountUMI(umis);
            if (umis == 0) {
                cellVDJ.setIncluded(false);
            }

        }

        //17. Raw clonotype ID
        Integer raw_clonotype_idColumnIndex = columnNamesMap.get("raw_clonotype_id");
        if (raw_clonotype_idColumnIndex != null) {

            String raw_clonotype_id = line[raw_clonotype_idColumnIndex];
            cellVDJ.setRawClonotypeID(raw_clonotype_id);
            // None excludes the row. When the file has no raw_clonotype_id column the ID stays
            // null, and such cells group under the null key in addClonotypes.
            if (raw_clonotype_id.equalsIgnoreCase("None")) {
                cellVDJ.setIncluded(false);
            }

        }

        //18. Raw consensus ID
        Integer raw_consensus_idColumnIndex = columnNamesMap.get("raw_consensus_id");
        if (raw_consensus_idColumnIndex != null) {

            String raw_consensus_id = line[raw_consensus_idColumnIndex];
            cellVDJ.setRawConsensusID(raw_consensus_id);
            // Only None excludes here; blank or MULTI consensus IDs stay included and are skipped
            // later by addClonotypes.
            if (raw_consensus_id.equalsIgnoreCase("None")) {
                cellVDJ.setIncluded(false);
            }

        }

        // Added whether or not the row was excluded, so the table keeps every parsed row.
        metadataVDJ.addCell(cellVDJ);

    }

    private static void addClonotypes(MetadataVDJ metadataVDJ, SampleVDJ sampleVDJ, ExperimentVDJ experimentVDJ) {

        // Only rows still included after addMetadataRow are grouped into clonotypes.
        ObservableList<CellVDJ> cells = metadataVDJ.getCells().filtered(CellVDJ::getIncluded);
        HashMap<String, ClonotypeVDJ> clonotypeMap = new HashMap<>();

        //1. Group cells into clonotypes
        //Skip cells whose raw consensus id is None, empty or MULTI
        for (CellVDJ cellVDJ : cells) {

            // The cast holds because every cell in this table was created by addMetadataRow as a
            // CellRangerCellVDJ.
            CellRangerCellVDJ cellRangerCellVDJ = (CellRangerCellVDJ)cellVDJ;

            String rawConsensusID = cellRangerCellVDJ.getRawConsensusID();
            // A null consensus ID (no column in the file) passes through; None, blank or MULTI
            // skips the cell.
            if (rawConsensusID != null && isNoneEmptyMULTI(rawConsensusID)) {
                continue;
            }

            //Group cell into existing clonotype or create new
            String rawClonotypeID = cellRangerCellVDJ.getRawClonotypeID();
            // Rows sharing a raw clonotype ID join one ClonotypeVDJ, so two rows tagged clonotype1
            // create it once and add both.
            if (clonotypeMap.containsKey(rawClonotypeID)) {

                ClonotypeVDJ clonotypeVDJ = clonotypeMap.get(rawClonotypeID);
                clonotypeVDJ.addCell(cellRangerCellVDJ);

            } else {

                ClonotypeVDJ clonotypeVDJ = new ClonotypeVDJ(experimentVDJ, sampleVDJ, rawClonotypeID);
                clonotypeVDJ.addCell(cellRangerCellVDJ);
                clonotypeMap.put(rawClonotypeID, clonotypeVDJ);

            }

        }

        //2. Cycle through clonotypes
        //and reference the right cell chains for
        //construction of sequence or consensus sequence
        //as well as identify if clonotype is complete
        for (ClonotypeVDJ clonotypeVDJ : clonotypeMap.values()) {

            ObservableList<CellVDJ> clonotypeCells = clonotypeVDJ.getCells();
            for (CellVDJ cellRangerCellVDJ : clonotypeCells) {

                // IGH, TRA and TRG rows go to setHeavy and also set the clonotype type; IGK, IGL,
                // TRB and TRD rows go to setLight. MULTI and NONE rows are assigned to neither.
                VDJ.ChainType chainType = cellRangerCellVDJ.getChain();
                if (chainType == VDJ.ChainType.BCR_HEAVY) {

                    clonotypeVDJ.setHeavy(cellRangerCellVDJ);
                    clonotypeVDJ.setType(VDJ.Type.BCR);

                } else if (chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA) {

                    clonotypeVDJ.setLight(cellRangerCellVDJ);

                } else if (chainType == VDJ.ChainType.TCR_ALPHA) {

                    clonotypeVDJ.setHeavy(cellRangerCellVDJ);
                    clonotypeVDJ.setType(VDJ.Type.ALPHA_BETA);

                } else if (chainType == VDJ.ChainType.TCR_GAMMA) {

                    clonotypeVDJ.setHeavy(cellRangerCellVDJ);
                    clonotypeVDJ.setType(VDJ.Type.GAMMA_DELTA);

                } else if (chainType == VDJ.ChainType.TCR_BETA || chainType == VDJ.ChainType.TCR_DELTA) {

                    clonotypeVDJ.setLight(cellRangerCellVDJ);

                }

            }

            //Add clonotypes to metadata table if complete
            boolean isComplete = clonotypeVDJ.isComplete();
            // Only complete clonotypes enter the table and therefore step 3; incomplete ones are
            // counted but otherwise dropped.
            if (isComplete) {
                metadataVDJ.addClonotype(clonotypeVDJ);
            }

            //Every assembled clonotype is counted, complete or not
            metadataVDJ.increaseClonotypeCount();

        }

        //3. Count the chains of each cell metadataId in every clonotype
        //and drop cells with fewer than two chains
        for (ClonotypeVDJ clonotypeVDJ : metadataVDJ.getClonotypes()) {

            //Map of cell id -> cell id count
            HashMap<String, Integer> cellIdCount = new HashMap<>();

            // Counts the rows for each metadata id within this clonotype. For rows A-1 IGH, A-1
            // IGK and B-1 IGH the counts are A-1:2 and B-1:1, so B-1's row is excluded and
            // removed.
            ObservableList<CellVDJ> cellVDJs = clonotypeVDJ.getCells();
            for (CellVDJ cellVDJ : cellVDJs) {

                //Count cell id chains
                String ID = cellVDJ.getMetadataId();
                if (cellIdCount.containsKey(ID)) {
                    cellIdCount.put(ID, cellIdCount.get(ID) + 1);
                } else {
                    cellIdCount.put(ID, 1);
                }

            }

            //Prune clonotype cells with low chain number
            for (String cellId : cellIdCount.keySet()) {

                // The loop walks the count map, not the clonotype's cell list, so removing cells
                // from the clonotype here does not disturb the iteration.
                int count = cellIdCount.get(cellId);
                if (count < 2) {

                    // The cell is looked up by id and marked excluded before it is removed from
                    // the clonotype.
                    CellVDJ cellVDJ = clonotypeVDJ.getCellVDJByCellId(cellId);
                    if (cellVDJ != null) {
                        cellVDJ.setIncluded(false);
                    }

                    clonotypeVDJ.removeCellByCellId(cellId);

                }

            }

        }

    }

    private static boolean isNoneEmptyMULTI(String test) {
        // True for None or MULTI in any case, or for text that is empty after trimming. A null
        // argument throws, which addClonotypes guards against before calling.
        return test.equalsIgnoreCase("None") || test.trim().isEmpty() || test.equalsIgnoreCase("MULTI");
    }

}
