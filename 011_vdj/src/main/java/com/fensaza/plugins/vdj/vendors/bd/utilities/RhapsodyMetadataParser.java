/*
 * Reads a per-cell V(D)J metadata CSV and builds a MetadataVDJ holding cells and clonotypes. Rows
 * before the one whose first cell is Cell_Index are skipped; that header row is turned into a
 * column-name-to-position map, and every later row becomes two cell objects. The primary cell gets
 * the TCR alpha/gamma and BCR heavy fields, and the secondary cell gets the TCR beta/delta and BCR
 * light fields. Each cell's chain type comes from its strongest read count, and the pair then
 * joins an existing matching clonotype or a new one. The clonotype list inside the MetadataVDJ
 * grows row by row, so row order decides clonotype IDs.
 */
package com.fensaza.plugins.vdj.vendors.bd.utilities;

import com.fensaza.plugins.vdj.classes.ClonotypeVDJ;
import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.MetadataVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.dictionary.VDJ;
import com.fensaza.plugins.vdj.utilities.FileUtilities;
import com.fensaza.plugins.vdj.utilities.seqgeq.CellIdsUtilities;
import com.fensaza.plugins.vdj.vendors.bd.RhapsodyCellVDJ;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Holds no state of its own: every member is static, and all results accumulate in the
 * MetadataVDJ, SampleVDJ and cell objects passed in.
 */
public class RhapsodyMetadataParser {

    /**
     * Returns the filled MetadataVDJ, or null if anything in the read or any row throws, such as a
     * bad number or a short row; one bad row discards the whole file. If no header row is found,
     * the result has no cells. A second header row later in the file replaces the column map for
     * the rows after it.
     */
    public static MetadataVDJ parse(File metadataFile, ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, PopulationVDJ populationVDJ) {
        try {
            HashMap<String, Integer> columnNamesMap = new HashMap<String, Integer>();
            List<String[]> parsedLines = FileUtilities.readCSV(metadataFile);
            MetadataVDJ metadataVDJ = new MetadataVDJ(metadataFile, experimentVDJ);
            boolean foundCellIndex = false;
            for (int i = 0; i < parsedLines.size(); i++) {
                String[] line = parsedLines.get(i);
                // A row with no cells would throw here, and that exception ends the whole parse
                // with null.
                String firstCell = line[0];
                // The header is recognised case-insensitively, but the map built from it keeps the
                // exact header text as keys.
                if (firstCell.equalsIgnoreCase("Cell_Index")) {
                    foundCellIndex = true;
                    columnNamesMap = getColumnNames(line);
                    // Skips the header itself so it is not treated as a data row.
                    continue;
                }
                if (foundCellIndex) {
                    addMetadataRow(line, columnNamesMap, experimentVDJ, metadataVDJ, sampleVDJ, populationVDJ);
                }
            }
            return metadataVDJ;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each header text to its zero-based column position. If a name appears twice, put
     * overwrites it, so the later column wins. Lookups in addMetadataRow must match the header
     * text exactly, including case.
     */
    private static HashMap<String, Integer> getColumnNames(String[] line) {
        HashMap<String, Integer> columnNamesMap = new HashMap<String, Integer>();
        for (int i = 0; i < line.length; i++) {
            String cell = line[i];
            columnNamesMap.put(cell, i);
        }
        return columnNamesMap;
    }

    /**
     * Picks the largest of the four read counts, in the order heavy, light, alpha/gamma,
     * beta/delta, and uses that chain's dominant C gene. Because each test is a strict
     * greater-than, a tie keeps the earlier chain. For example, heavy 120 and alpha/gamma 40
     * select the heavy C gene. A count never set on this cell keeps the cell object's initial
     * value.
     */
    private static VDJ.ChainType parseChainType(RhapsodyCellVDJ cellVDJ) {
        double bcr_heavy_read_count = cellVDJ.getBCR_Heavy_Read_Count();
        double bcr_light_read_count = cellVDJ.getBCR_Light_Read_Count();
        double tcr_alpha_gamma_read_count = cellVDJ.getTCR_Alpha_Gamma_Read_Count();
        double tcr_beta_delta_read_count = cellVDJ.getTCR_Beta_Delta_Read_Count();

        double max = 0.0;
        VDJ.ChainType chainType = VDJ.ChainType.NONE;
        // If no count is above zero, this default survives, and its third character falls into the
        // default branch, giving NONE.
        String selectedGene = "TRX";

        if (bcr_heavy_read_count > max) {
            max = bcr_heavy_read_count;
            selectedGene = cellVDJ.getBCR_Heavy_C_gene_Dominant();
        }

        if (bcr_light_read_count > max) {
            max = bcr_light_read_count;
            selectedGene = cellVDJ.getBCR_Light_C_gene_Dominant();
        }

        if (tcr_alpha_gamma_read_count > max) {
            max = tcr_alpha_gamma_read_count;
            selectedGene = cellVDJ.getTCR_Alpha_Gamma_C_gene_Dominant();
        }

        // max is not updated here because no comparison follows.
        if (tcr_beta_delta_read_count > max) {
            selectedGene = cellVDJ.getTCR_Beta_Delta_C_gene_Dominant();
        }

        // A present but blank C-gene column yields NONE before the character lookup below. A
        // non-empty name shorter than three characters would throw, which fails the whole parse.
        if (selectedGene.equalsIgnoreCase("")) {
            return VDJ.ChainType.NONE;
        }

        // The third character of the upper-cased gene name selects the chain. For example, IGKC
        // gives K, so BCR_KAPPA, and TRBC1 gives B, so TCR_BETA.
        Character chainInitial = selectedGene.toUpperCase().charAt(2);
        switch (chainInitial) {
            case 'K':
                chainType = VDJ.ChainType.BCR_KAPPA;
                break;
            case 'L':
                chainType = VDJ.ChainType.BCR_LAMBDA;
                break;
            case 'H':
                chainType = VDJ.ChainType.BCR_HEAVY;
                break;
            case 'A':
                chainType = VDJ.ChainType.TCR_ALPHA;
                break;
            case 'B':
                chainType = VDJ.ChainType.TCR_BETA;
                break;
            case 'G':
                chainType = VDJ.ChainType.TCR_GAMMA;
                break;
            case 'D':
                chainType = VDJ.ChainType.TCR_DELTA;
                break;
            default:
                chainType = VDJ.ChainType.NONE;
                break;
        }
        return chainType;
    }

    /**
     * Turns one data row into two cells and, when possible, files them under a clonotype. Both
     * cells are added to the metadata before any filtering, so cells dropped by the population
     * check below still appear in its cell list. Fields that describe the whole cell, such as
     * totals, pairing flags and cell type, are copied to both objects. Chain-specific fields go
     * only to the object that owns that chain.
     */
    private static void addMetadataRow(String[] line, HashMap<String, Integer> columnNamesMap, ExperimentVDJ experimentVDJ, MetadataVDJ metadataVDJ, SampleVDJ sampleVDJ, PopulationVDJ populationVDJ) {
        RhapsodyCellVDJ primaryCellVDJ = new RhapsodyCellVDJ(experimentVDJ, metadataVDJ);
        RhapsodyCellVDJ secondaryCellVDJ = new RhapsodyCellVDJ(experimentVDJ, metadataVDJ);
        metadataVDJ.addCell(primaryCellVDJ);
        metadataVDJ.addCell(secondaryCellVDJ);

        String value;
        // Null only when the header text differs from Cell_Index in case. In that case the ID,
        // sample and population steps are all skipped, and the row is processed without a
        // population filter.
        Integer cellIndexColumnIndex = columnNamesMap.get("Cell_Index");
        if (cellIndexColumnIndex != null) {
            String cellIndex = line[cellIndexColumnIndex];
            primaryCellVDJ.setCell_Index(cellIndex);
            secondaryCellVDJ.setCell_Index(cellIndex);

            // When the helper returns a non-null value, it is used as both ID and metadata ID.
            // Otherwise the raw Cell_Index is used for both.
            String prefixRemovedCellId = CellIdsUtilities.getConcatenatedPrefix(cellIndex);
            if (prefixRemovedCellId != null) {
                primaryCellVDJ.setID(prefixRemovedCellId);
                secondaryCellVDJ.setID(prefixRemovedCellId);
                primaryCellVDJ.setMetadataId(prefixRemovedCellId);
                secondaryCellVDJ.setMetadataId(prefixRemovedCellId);
            } else {
                primaryCellVDJ.setID(cellIndex);
                secondaryCellVDJ.setID(cellIndex);
                primaryCellVDJ.setMetadataId(cellIndex);
                secondaryCellVDJ.setMetadataId(cellIndex);
            }

            // The population test uses the raw Cell_Index, not the adjusted ID. A cell outside the
            // population leaves here, before sample assignment, so it keeps only its IDs and gets
            // no counts, chain or clonotype.
            boolean hasCellId = populationVDJ.hasCellId(cellIndex);
            if (!hasCellId) {
                return;
            }

            sampleVDJ.addCellVDJ(primaryCellVDJ);
            primaryCellVDJ.setSample(sampleVDJ);
            sampleVDJ.addCellVDJ(secondaryCellVDJ);
            secondaryCellVDJ.setSample(sampleVDJ);
        }

        Integer totalVdjReadCountColumnIndex = columnNamesMap.get("Total_VDJ_Read_Count");
        if (totalVdjReadCountColumnIndex != null) {
            // A blank or non-numeric value throws NumberFormatException, which aborts the whole
            // parse with a null result. The same applies to every parseDouble below.
            double totalVdjReadCount = Double.parseDouble(line[totalVdjReadCountColumnIndex]);
            primaryCellVDJ.setTotal_VDJ_Read_Count(totalVdjReadCount);
            secondaryCellVDJ.setTotal_VDJ_Read_Count(totalVdjReadCount);
        }

        Integer totalVdjMoleculeCountColumnIndex = columnNamesMap.get("Total_VDJ_Molecule_Count");
        if (totalVdjMoleculeCountColumnIndex != null) {
            double totalVdjMoleculeCount = Double.parseDouble(line[totalVdjMoleculeCountColumnIndex]);
            primaryCellVDJ.setTotal_VDJ_Molecule_Count(totalVdjMoleculeCount);
            secondaryCellVDJ.setTotal_VDJ_Molecule_Count(totalVdjMoleculeCount);
        }

        // The alpha/gamma chain fields go to the primary cell only.
        Integer tcrAlphaGammaVGeneDominantColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_V_gene_Dominant");
        if (tcrAlphaGammaVGeneDominantColumnIndex != null) {
            value = line[tcrAlphaGammaVGeneDominantColumnIndex];
            primaryCellVDJ.setTCR_Alpha_Gamma_V_gene_Dominant(value);
        }

        Integer tcrAlphaGammaJGeneDominantColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_J_gene_Dominant");
        if (tcrAlphaGammaJGeneDominantColumnIndex != null) {
            value = line[tcrAlphaGammaJGeneDominantColumnIndex];
            primaryCellVDJ.setTCR_Alpha_Gamma_J_gene_Dominant(value);
        }

        Integer tcrAlphaGammaCGeneDominantColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_C_gene_Dominant");
        if (tcrAlphaGammaCGeneDominantColumnIndex != null) {
            value = line[tcrAlphaGammaCGeneDominantColumnIndex];
            primaryCellVDJ.setTCR_Alpha_Gamma_C_gene_Dominant(value);
        }

        Integer tcrAlphaGammaCdr3NucleotideDominantColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_CDR3_Nucleotide_Dominant");
        if (tcrAlphaGammaCdr3NucleotideDominantColumnIndex != null) {
            value = line[tcrAlphaGammaCdr3NucleotideDominantColumnIndex];
            primaryCellVDJ.setTCR_Alpha_Gamma_CDR3_Nucleotide_Dominant(value);
        }

        Integer tcrAlphaGammaCdr3TranslationDominantColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_CDR3_Translation_Dominant");
        if (tcrAlphaGammaCdr3TranslationDominantColumnIndex != null) {
            value = line[tcrAlphaGammaCdr3TranslationDominantColumnIndex];
            primaryCellVDJ.setTCR_Alpha_Gamma_CDR3_Translation_Dominant(value);
        }

        // This read count feeds parseChainType for the primary cell.
        Integer tcrAlphaGammaReadCountColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_Read_Count");
        if (tcrAlphaGammaReadCountColumnIndex != null) {
            double tcrAlphaGammaReadCount = Double.parseDouble(line[tcrAlphaGammaReadCountColumnIndex]);
            primaryCellVDJ.setTCR_Alpha_Gamma_Read_Count(tcrAlphaGammaReadCount);
        }

        Integer tcrAlphaGammaMoleculeCountColumnIndex = columnNamesMap.get("TCR_Alpha_Gamma_Molecule_Count");
        if (tcrAlphaGammaMoleculeCountColumnIndex != null) {
            double tcrAlphaGammaMoleculeCount = Double.parseDouble(line[tcrAlphaGammaMoleculeCountColumnIndex]);
            primaryCellVDJ.setTCR_Alpha_Gamma_Molecule_Count(tcrAlphaGammaMoleculeCount);
        }

        // The beta/delta chain fields go to the secondary cell only.
        Integer tcrBetaDeltaVGeneDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_V_gene_Dominant");
        if (tcrBetaDeltaVGeneDominantColumnIndex != null) {
            value = line[tcrBetaDeltaVGeneDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_V_gene_Dominant(value);
        }

        Integer tcrBetaDeltaDGeneDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_D_gene_Dominant");
        if (tcrBetaDeltaDGeneDominantColumnIndex != null) {
            value = line[tcrBetaDeltaDGeneDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_D_gene_Dominant(value);
        }

        Integer tcrBetaDeltaJGeneDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_J_gene_Dominant");
        if (tcrBetaDeltaJGeneDominantColumnIndex != null) {
            value = line[tcrBetaDeltaJGeneDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_J_gene_Dominant(value);
        }

        Integer tcrBetaDeltaCGeneDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_C_gene_Dominant");
        if (tcrBetaDeltaCGeneDominantColumnIndex != null) {
            value = line[tcrBetaDeltaCGeneDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_C_gene_Dominant(value);
        }

        Integer tcrBetaDeltaCdr3NucleotideDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_CDR3_Nucleotide_Dominant");
        if (tcrBetaDeltaCdr3NucleotideDominantColumnIndex != null) {
            value = line[tcrBetaDeltaCdr3NucleotideDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_CDR3_Nucleotide_Dominant(value);
        }

        Integer tcrBetaDeltaCdr3TranslationDominantColumnIndex = columnNamesMap.get("TCR_Beta_Delta_CDR3_Translation_Dominant");
        if (tcrBetaDeltaCdr3TranslationDominantColumnIndex != null) {
            value = line[tcrBetaDeltaCdr3TranslationDominantColumnIndex];
            secondaryCellVDJ.setTCR_Beta_Delta_CDR3_Translation_Dominant(value);
        }

        // This read count feeds parseChainType for the secondary cell.
        Integer tcrBetaDeltaReadCountColumnIndex = columnNamesMap.get("TCR_Beta_Delta_Read_Count");
        if (tcrBetaDeltaReadCountColumnIndex != null) {
            double tcrBetaDeltaReadCount = Double.parseDouble(line[tcrBetaDeltaReadCountColumnIndex]);
            secondaryCellVDJ.setTCR_Beta_Delta_Read_Count(tcrBetaDeltaReadCount);
        }

        Integer tcrBetaDeltaMoleculeCountColumnIndex = columnNamesMap.get("TCR_Beta_Delta_Molecule_Count");
        if (tcrBetaDeltaMoleculeCountColumnIndex != null) {
            double tcrBetaDeltaMoleculeCount = Double.parseDouble(line[tcrBetaDeltaMoleculeCountColumnIndex]);
            secondaryCellVDJ.setTCR_Beta_Delta_Molecule_Count(tcrBetaDeltaMoleculeCount);
        }

        // The heavy chain fields go to the primary cell, next to the alpha/gamma fields.
        Integer bcrHeavyVGeneDominantColumnIndex = columnNamesMap.get("BCR_Heavy_V_gene_Dominant");
        if (bcrHeavyVGeneDominantColumnIndex != null) {
            String bcrHeavyVGeneDominant = line[bcrHeavyVGeneDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_V_gene_Dominant(bcrHeavyVGeneDominant);
        }

        Integer bcrHeavyDGeneDominantColumnIndex = columnNamesMap.get("BCR_Heavy_D_gene_Dominant");
        if (bcrHeavyDGeneDominantColumnIndex != null) {
            String bcrHeavyDGeneDominant = line[bcrHeavyDGeneDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_D_gene_Dominant(bcrHeavyDGeneDominant);
        }

        Integer bcrHeavyJGeneDominantColumnIndex = columnNamesMap.get("BCR_Heavy_J_gene_Dominant");
        if (bcrHeavyJGeneDominantColumnIndex != null) {
            String bcrHeavyJGeneDominant = line[bcrHeavyJGeneDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_J_gene_Dominant(bcrHeavyJGeneDominant);
        }

        Integer bcrHeavyCGeneDominantColumnIndex = columnNamesMap.get("BCR_Heavy_C_gene_Dominant");
        if (bcrHeavyCGeneDominantColumnIndex != null) {
            String bcrHeavyCGeneDominant = line[bcrHeavyCGeneDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_C_gene_Dominant(bcrHeavyCGeneDominant);
        }

        Integer bcrHeavyCdr3NucleotideDominantColumnIndex = columnNamesMap.get("BCR_Heavy_CDR3_Nucleotide_Dominant");
        if (bcrHeavyCdr3NucleotideDominantColumnIndex != null) {
            String bcrHeavyCdr3NucleotideDominant = line[bcrHeavyCdr3NucleotideDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_CDR3_Nucleotide_Dominant(bcrHeavyCdr3NucleotideDominant);
        }

        Integer bcrHeavyCdr3TranslationDominantColumnIndex = columnNamesMap.get("BCR_Heavy_CDR3_Translation_Dominant");
        if (bcrHeavyCdr3TranslationDominantColumnIndex != null) {
            String bcrHeavyCdr3TranslationDominant = line[bcrHeavyCdr3TranslationDominantColumnIndex];
            primaryCellVDJ.setBCR_Heavy_CDR3_Translation_Dominant(bcrHeavyCdr3TranslationDominant);
        }

        // This is the primary cell's other candidate read count, compared against alpha/gamma in
        // parseChainType.
        Integer bcrHeavyReadCountColumnIndex = columnNamesMap.get("BCR_Heavy_Read_Count");
        if (bcrHeavyReadCountColumnIndex != null) {
            double bcrHeavyReadCount = Double.parseDouble(line[bcrHeavyReadCountColumnIndex]);
            primaryCellVDJ.setBCR_Heavy_Read_Count(bcrHeavyReadCount);
        }

        Integer bcrHeavyMoleculeCountColumnIndex = columnNamesMap.get("BCR_Heavy_Molecule_Count");
        if (bcrHeavyMoleculeCountColumnIndex != null) {
            double bcrHeavyMoleculeCount = Double.parseDouble(line[bcrHeavyMoleculeCountColumnIndex]);
            primaryCellVDJ.setBCR_Heavy_Molecule_Count(bcrHeavyMoleculeCount);
        }

        // The light chain fields go to the secondary cell. This chain has no D-gene column.
        Integer bcrLightVGeneDominantColumnIndex = columnNamesMap.get("BCR_Light_V_gene_Dominant");
        if (bcrLightVGeneDominantColumnIndex != null) {
            String bcrLightVGeneDominant = line[bcrLightVGeneDominantColumnIndex];
            secondaryCellVDJ.setBCR_Light_V_gene_Dominant(bcrLightVGeneDominant);
        }

        Integer bcrLightJGeneDominantColumnIndex = columnNamesMap.get("BCR_Light_J_gene_Dominant");
        if (bcrLightJGeneDominantColumnIndex != null) {
            String bcrLightJGeneDominant = line[bcrLightJGeneDominantColumnIndex];
            secondaryCellVDJ.setBCR_Light_J_gene_Dominant(bcrLightJGeneDominant);
        }

        Integer bcrLightCGeneDominantColumnIndex = columnNamesMap.get("BCR_Light_C_gene_Dominant");
        if (bcrLightCGeneDominantColumnIndex != null) {
            String bcrLightCGeneDominant = line[bcrLightCGeneDominantColumnIndex];
            secondaryCellVDJ.setBCR_Light_C_gene_Dominant(bcrLightCGeneDominant);
        }

        Integer bcrLightCdr3NucleotideDominantColumnIndex = columnNamesMap.get("BCR_Light_CDR3_Nucleotide_Dominant");
        if (bcrLightCdr3NucleotideDominantColumnIndex != null) {
            String bcrLightCdr3NucleotideDominant = line[bcrLightCdr3NucleotideDominantColumnIndex];
            secondaryCellVDJ.setBCR_Light_CDR3_Nucleotide_Dominant(bcrLightCdr3NucleotideDominant);
        }

        Integer bcrLightCdr3TranslationDominantColumnIndex = columnNamesMap.get("BCR_Light_CDR3_Translation_Dominant");
        if (bcrLightCdr3TranslationDominantColumnIndex != null) {
            String bcrLightCdr3TranslationDominant = line[bcrLightCdr3TranslationDominantColumnIndex];
            secondaryCellVDJ.setBCR_Light_CDR3_Translation_Dominant(bcrLightCdr3TranslationDominant);
        }

        Integer bcrLightReadCountColumnIndex = columnNamesMap.get("BCR_Light_Read_Count");
        if (bcrLightReadCountColumnIndex != null) {
            double bcrLightReadCount = Double.parseDouble(line[bcrLightReadCountColumnIndex]);
            secondaryCellVDJ.setBCR_Light_Read_Count(bcrLightReadCount);
        }

        Integer bcrLightMoleculeCountColumnIndex = columnNamesMap.get("BCR_Light_Molecule_Count");
        if (bcrLightMoleculeCountColumnIndex != null) {
            double bcrLightMoleculeCount = Double.parseDouble(line[bcrLightMoleculeCountColumnIndex]);
            secondaryCellVDJ.setBCR_Light_Molecule_Count(bcrLightMoleculeCount);
        }

        Integer bcrPairedChainsColumnIndex = columnNamesMap.get("BCR_Paired_Chains");
        if (bcrPairedChainsColumnIndex != null) {
            // parseBoolean returns true only for the text true in any case. Values such as 1, yes
            // or blank become false.
            boolean bcrPairedChains = Boolean.parseBoolean(line[bcrPairedChainsColumnIndex]);
            primaryCellVDJ.setBCR_Paired_Chains(bcrPairedChains);
            secondaryCellVDJ.setBCR_Paired_Chains(bcrPairedChains);
        }

        Integer tcrPairedChainsColumnIndex = columnNamesMap.get("TCR_Paired_Chains");
        if (tcrPairedChainsColumnIndex != null) {
            boolean tcrPairedChains = Boolean.parseBoolean(line[tcrPairedChainsColumnIndex]);
            primaryCellVDJ.setTCR_Paired_Chains(tcrPairedChains);
            secondaryCellVDJ.setTCR_Paired_Chains(tcrPairedChains);
        }

        Integer cellTypeExperimentalColumnIndex = columnNamesMap.get("Cell_Type_Experimental");
        if (cellTypeExperimentalColumnIndex != null) {
            String cellTypeExperimental = line[cellTypeExperimentalColumnIndex];
            primaryCellVDJ.setCell_Type_Experimental(cellTypeExperimental);
            secondaryCellVDJ.setCell_Type_Experimental(cellTypeExperimental);
        }

        // Chain types are computed only after every count and C gene is set, because
        // parseChainType reads them.
        VDJ.ChainType primaryCellVDJChainType = parseChainType(primaryCellVDJ);
        primaryCellVDJ.setChain(primaryCellVDJChainType);
        VDJ.ChainType secondaryCellVDJChainType = parseChainType(secondaryCellVDJ);
        secondaryCellVDJ.setChain(secondaryCellVDJChainType);
        // Looked up before the NONE check. A newly created clonotype that is then dropped is not
        // stored anywhere, because only the completeness step below adds it to the list.
        ClonotypeVDJ clonotypeVDJ = getClonotype(experimentVDJ, sampleVDJ, metadataVDJ, primaryCellVDJ, secondaryCellVDJ);
        // Both objects must have a recognised chain, so a cell with only one detected chain gets
        // no clonotype.
        if (primaryCellVDJChainType == VDJ.ChainType.NONE || secondaryCellVDJChainType == VDJ.ChainType.NONE) {
            return;
        }

        // BCR is tested first, so a pair with any BCR chain is labelled BCR. The type is written
        // onto the clonotype even when it is an existing one.
        if (isBCR(primaryCellVDJChainType) || isBCR(secondaryCellVDJChainType)) {
            clonotypeVDJ.setType(VDJ.Type.BCR);
            primaryCellVDJ.setType(VDJ.Type.BCR);
            secondaryCellVDJ.setType(VDJ.Type.BCR);

            // Both cells carry the same pairing flag, so reading the primary one is enough.
            // Unpaired cells keep their type but join no clonotype.
            boolean isBCRPaired = primaryCellVDJ.isBCR_Paired_Chains();
            if (!isBCRPaired) {
                return;
            }
        } else if (isTCR(primaryCellVDJChainType) || isTCR(secondaryCellVDJChainType)) {
            // Alpha/beta wins if either chain is alpha or beta. Only pairs with no alpha/beta
            // chain become gamma/delta.
            if (isAlphaBeta(primaryCellVDJChainType) || isAlphaBeta(secondaryCellVDJChainType)) {
                clonotypeVDJ.setType(VDJ.Type.ALPHA_BETA);
                primaryCellVDJ.setType(VDJ.Type.ALPHA_BETA);
                secondaryCellVDJ.setType(VDJ.Type.ALPHA_BETA);
            } else {
                clonotypeVDJ.setType(VDJ.Type.GAMMA_DELTA);
                primaryCellVDJ.setType(VDJ.Type.GAMMA_DELTA);
                secondaryCellVDJ.setType(VDJ.Type.GAMMA_DELTA);
            }

            boolean isTCRPaired = primaryCellVDJ.isTCR_Paired_Chains();
            if (!isTCRPaired) {
                return;
            }
        }

        // Only complete clonotypes receive cells. Cells of an incomplete one keep their chain and
        // type but no clonotype link.
        boolean isComplete = clonotypeVDJ.isComplete();
        if (isComplete) {
            ObservableList<ClonotypeVDJ> clonotypes = metadataVDJ.getClonotypes();

            clonotypeVDJ.addCell(primaryCellVDJ);
            clonotypeVDJ.addCell(secondaryCellVDJ);
            primaryCellVDJ.setClonotype(clonotypeVDJ);
            secondaryCellVDJ.setClonotype(clonotypeVDJ);
            // A clonotype found by getClonotype is already in the list, so it only gains the two
            // cells. A new one takes its ID from the list size before it is added, so the first is
            // Clonotype_0 and the second Clonotype_1.
            if (!clonotypes.contains(clonotypeVDJ)) {
                clonotypeVDJ.setID("Clonotype_" + clonotypes.size());
                metadataVDJ.addClonotype(clonotypeVDJ);
            }
        }
    }

    /**
     * Scans the existing clonotypes in list order and returns the first that matches the pair. If
     * none matches, it builds a new one with the primary cell in the heavy slot and the secondary
     * cell in the light slot, even for TCR pairs. The new clonotype is not added to the list here.
     */
    private static ClonotypeVDJ getClonotype(ExperimentVDJ experimentVDJ, SampleVDJ sampleVDJ, MetadataVDJ metadataVDJ, RhapsodyCellVDJ primaryCellVDJ, RhapsodyCellVDJ secondaryCellVDJ) {
        ObservableList<ClonotypeVDJ> clonotypes = metadataVDJ.getClonotypes();
        for (ClonotypeVDJ clonotypeVDJ : clonotypes) {
            if (clonotypeVDJ.clonotypeMatch(primaryCellVDJ, secondaryCellVDJ)) {
                return clonotypeVDJ;
            }
        }
        ClonotypeVDJ clonotypeVDJ = new ClonotypeVDJ(experimentVDJ, sampleVDJ);
        clonotypeVDJ.setHeavy(primaryCellVDJ);
        clonotypeVDJ.setLight(secondaryCellVDJ);

        return clonotypeVDJ;
    }

    /**
     * Treats kappa, lambda and heavy as BCR. NONE and every TCR type give false.
     */
    private static boolean isBCR(VDJ.ChainType chainType) {
        return isBCRLight(chainType) || isBCRHeavy(chainType);
    }

    private static boolean isBCRHeavy(VDJ.ChainType chainType) {
        return chainType == VDJ.ChainType.BCR_HEAVY;
    }

    /**
     * Kappa and lambda both count as light chains.
     */
    private static boolean isBCRLight(VDJ.ChainType chainType) {
        return chainType == VDJ.ChainType.BCR_LAMBDA || chainType == VDJ.ChainType.BCR_KAPPA;
    }

    /**
     * Used to decide between alpha/beta and gamma/delta for TCR pairs.
     */
    private static boolean isAlphaBeta(VDJ.ChainType chainType) {
        return chainType == VDJ.ChainType.TCR_ALPHA || chainType == VDJ.ChainType.TCR_BETA;
    }

    private static boolean isGammaDelta(VDJ.ChainType chainType) {
        return chainType == VDJ.ChainType.TCR_GAMMA || chainType == VDJ.ChainType.TCR_DELTA;
    }

    /**
     * Alpha, beta, gamma and delta all count as TCR.
     */
    private static boolean isTCR(VDJ.ChainType chainType) {
        return isAlphaBeta(chainType) || isGammaDelta(chainType);
    }
}
