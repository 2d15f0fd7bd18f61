package com.fensaza.plugins.vdj.utilities.seqgeq;

import com.fensaza.plugins.vdj.classes.VDJ_Explorer;
import com.fensaza.plugins.vdj.utilities.FileUtilities;
import com.treestar.fensaza.application.engine.EngineRequestElement;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.SampleNode;
import com.treestar.fensaza.engine.Query;
import com.treestar.fensaza.engine.SimpleQueryCallback;
import com.treestar.fensaza.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cell ids of a sample or population by asking the FensaZa engine to export one parameter
 * to a temporary CSV.
 */
public class CellIdsUtilities {

    /**
     * Get List of CellIds from the top node of the sample
     *
     * @param sample
     * @return
     */
    public static List<String> getCellIds(Sample sample) {
        // Using the sample node gives every cell in the sample, with no gate applied.
        SampleNode sampleNode = sample.getSampleNode();
        return getCellIds(sampleNode);
    }

    /**
     * Some times the user will concatenate to the cells a string to differentiate among several samples
     * and get the real cell id name we will need to get only the concatenated string
     *
     * @param cellId
     * @return
     */
    public static String getConcatenatedPrefix(String cellId) {
        // Ids without an underscore have no prefix.
        if (cellId.contains("_")) {
            return cellId.substring(cellId.lastIndexOf('_') + 1);
        }

        // The caller has to handle null for ids with no underscore.
        return null;
    }

    /**
     * get the list of cells in a seqgeq node
     *
     * @param popNode
     * @return
     */
    public static List<String> getCellIds(PopNode popNode) {

        //Create a file where to save the result of reading Cells Id using FensaZa Engine
        File outputFolder = VDJ_Explorer.getPluginFolder();
        // A random file name keeps concurrent exports from overwriting each other's output.
        final File cellIdFile = FileUtilities.getRandomCSV(outputFolder);
        // The engine reads the sample's local data file directly.
        final File sampleFile = popNode.getSample().getFileRef().getLocalFile();
        sampleFile.setReadable(true);
        EngineRequestElement engineRequestElement = new EngineRequestElement("Export");
        // The export asks for as many events as the node holds.
        int numEvents = popNode.getCount();
        ExternalPopulationAlgorithmUtility util = new ExternalPopulationAlgorithmUtility();
        //Todo: which parameter to use
        GParameter parameter = (GParameter) popNode.getSample().getAllParameters().get(0);
        SElement exportRequest = util.composeParameterExportQuery(sampleFile, cellIdFile, engineRequestElement, numEvents, parameter.getName(), null);
        // The data set and gate are added inside the FcmlQuery child, so that child has to exist
        // in the composed request.
        SElement queryElement = exportRequest.findAnyChildWithName("FcmlQuery");
        queryElement.addContent(popNode.getSample().getDataSetTag(popNode));
        SElement gateElement = new SElement("Gate");
        // A sample node is exported through an empty Gate element, meaning all events; any other
        // node writes its own gate query and carries its analysis path.
        if (!popNode.isSampleNode()) {
            SElement gateQueryElement = new SElement("gateQueryElement");
            popNode.writeGateQuery(gateQueryElement, null);
            gateElement = gateQueryElement.getChild("Gate");
            gateElement.setString("path", popNode.getAnalysisPathString());
        }

        // The gate is added after the data set tag, in the same order as above.
        queryElement.addContent(gateElement);
        SimpleQueryCallback callback = new SimpleQueryCallback();
        Query query = new Query(exportRequest, callback);
        // Caching is turned off so each export reflects the node's current gate.
        query.setNoCaching();
        query.executeQuery();
        // The query is run before this line, so the CSV is read only after executeQuery returns.
        return readCellIDs(cellIdFile);
    }


    /**
     * Read the csv file and return a List of cells id
     *
     * @param outFile
     * @return
     */
    private static List<String> readCellIDs(File outFile) {
        List<String> cellIDs = new ArrayList<>();
        try (InputStreamReader streamReader = new InputStreamReader(new FileInputStream(outFile))) {
            CSVReader reader = new CSVReader(streamReader);
            List<String[]> myEntries = reader.readAll();
            // A null result from the reader is passed on as null, not as an empty list.
            if (myEntries == null) return null;
            String id;
            // Starts at 1 because row 0 is the header.
            for (int i = 1; i < myEntries.size(); i++) {
                id = myEntries.get(i)[0];
                // Non-ASCII characters are removed before the prefix is cut off.
                String newid = id.replaceAll("[^\\x00-\\x7F]", "");
                // Keeps the text after the last underscore, so "S1_ACGT" becomes "ACGT"; an id
                // with no underscore is kept whole because lastIndexOf gives -1.
                newid = newid.substring(newid.lastIndexOf("_") + 1);
                cellIDs.add(newid);
            }
            // The temporary CSV is deleted only after a successful read.
            streamReader.close();
            outFile.delete();
            return cellIDs;
        } catch (Exception e) {

            //file can not be parsed
        }
        // Callers get null, not an empty list, when the file cannot be read or parsed.
        return null;
    }


}
