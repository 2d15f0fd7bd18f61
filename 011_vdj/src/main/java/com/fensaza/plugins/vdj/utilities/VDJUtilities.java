package com.fensaza.plugins.vdj.utilities;

import com.fensaza.plugins.vdj.classes.ExperimentVDJ;
import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.classes.SampleVDJ;
import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;

import java.io.File;
import java.util.List;

/**
 * Static helpers that turn a list of cell ids into a FensaZa population on a sample.
 */
public class VDJUtilities {

    /**
     * This method can create a FensaZa population from a list of cell ids
     * The list of cell ids are merged to the sample's FCS file as the key parameter
     * and then a population is created based on that key parameter
     *
     * @param sampleVDJ
     * @param sampleCellIds
     * @param selectedCellIds
     * @param populationName
     */
    public static void createPopulationFromCellIds(SampleVDJ sampleVDJ, List<String> sampleCellIds, List<String> selectedCellIds, String populationName) {
       // The CSV is written first because the merge step takes a file, not a list.
       File exportedFile = FensaZaImportUtilities.writePopulationCSV(sampleCellIds, selectedCellIds, populationName);
       // This returns nothing, so a caller cannot tell whether a population was created.
       mergeAndGateCellIdsFile(exportedFile, sampleVDJ, populationName);
    }


    /**
     * Merge the file that contains the cell ids to the sample's FCS file
     * and then gate the new population merged to the FCS file
     *
     * @param exportedFile
     * @param sampleVDJ
     * @param populationName
     */
    private static void mergeAndGateCellIdsFile(File exportedFile, SampleVDJ sampleVDJ, String populationName) {
        // A SampleVDJ with no FensaZa sample is skipped with no error.
        Sample sample = sampleVDJ.getSample();

        // The exported CSV is left as it is when the sample is missing.
        if (sample != null) {


            //A population can only be created in the sample's plot, so the file is merged with the sample first.
            boolean mergedFile = FensaZaImportUtilities.mergeCSVFileToSample(exportedFile, sample);
            // Gating only runs after a successful merge, because the range gate needs the merged
            // key parameter to exist on the sample.
            if (mergedFile) {

                //Get the node for the sample's plot
                PopNode pluginPopNode = VDJ_Explorer.getParentNode();

                //Create a rangegate for the population
                PopNode positivePopNode = FensaZaImportUtilities.rangeGatePopulation(pluginPopNode, populationName, populationName, 5500, 6500);

                // The new population is tied to the same experiment as its sample.
                ExperimentVDJ experimentVDJ = sampleVDJ.getExperiment();

                //Create the population.
                PopulationVDJ populationVDJ = new PopulationVDJ(experimentVDJ, sampleVDJ, positivePopNode);
                // The wrapper is registered before the refresh below, so it is already in the
                // sample when dependents are recomputed.
                sampleVDJ.addPopulation(populationVDJ);

                // The whole subtree is marked dirty so the new gate and anything under it get
                // recomputed.
                pluginPopNode.setDirtyWithAllDependents();
                // This recomputes only what was just marked dirty.
                pluginPopNode.updateIfDirty();
            }

        }


    }



}
