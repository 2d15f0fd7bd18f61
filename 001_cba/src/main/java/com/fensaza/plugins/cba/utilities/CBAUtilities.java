/*
 * Loads the bead library XML from the plugin folder and turns it into an observable list of kits,
 * each carrying its analytes. getCBALibraryDocument parses the file with external entity and DTD
 * loading switched off, and returns null on any failure. readBDCBAKits turns each BeadGroup
 * element into a KitCBA and each Bead element beneath it into an AnalyteCBA that refers back to
 * its kit.
 */
package com.fensaza.plugins.cba.utilities;

import com.fensaza.plugins.cba.classes.AnalyteCBA;
import com.fensaza.plugins.cba.classes.CBA;
import com.fensaza.plugins.cba.classes.KitCBA;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CBAUtilities {

    /**
     * Attribute and tag names looked up in the library XML; a missing attribute comes back from
     * getAttribute as an empty string, so it becomes an empty field rather than an error.
     */
    private static final String ID = "ID";
    private static final String NAME = "Name";
    private static final String BEAD = "Bead";
    private static final String DESCRIPTION = "Description";
    private static final String CATALOG_NUMBER = "CatalogNumber";
    private static final String ANALYTE_1 = "AnalyteName1";
    private static final String ANALYTE_2 = "Analyte2";
    private static final String TYPE = "Type";
    private static final String BEAD_GROUP = "BeadGroup";
    private static final String MODEL = "Model";
    private static final String BD_CBA_BEAD_LIBRARY_XML_PATH = "BD_CBA_Bead_Library.xml";

    private static org.w3c.dom.Document getCBALibraryDocument() {
        try {
            File inputFile = new File(CBA.getPluginFolderPath(), BD_CBA_BEAD_LIBRARY_XML_PATH);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = dBuilder.parse(inputFile);
            // Merges adjacent text nodes and removes empty ones, so later lookups see a canonical
            // tree.
            doc.getDocumentElement().normalize();
            return doc;
        } catch (Exception ex) {
            // Any parse or I/O failure, including a missing file, ends here and the caller
            // receives null.
            System.out.println(ex.getStackTrace());
            return null;
        }
    }

    public static ObservableList<KitCBA> readBDCBAKits() {
        org.w3c.dom.Document doc = getCBALibraryDocument();
        ObservableList<KitCBA> kits = FXCollections.observableArrayList();
        // A missing or unreadable library gives an empty, non-null kit list.
        if (doc == null) {
            return kits;
        }
        NodeList beadGroupsNodeList = doc.getElementsByTagName(BEAD_GROUP);

        for (int i = 0; i < beadGroupsNodeList.getLength(); i++) {

            Element kitCBAElement = (Element) beadGroupsNodeList.item(i);

            String name = kitCBAElement.getAttribute(NAME).trim();
            String type = kitCBAElement.getAttribute(TYPE).trim();
            String model = kitCBAElement.getAttribute(MODEL).trim();
            String description = kitCBAElement.getAttribute(DESCRIPTION).trim();
            KitCBA kitCBA = new KitCBA(name, type, model, description);

            // getElementsByTagName searches all descendants, not only direct children, so nested
            // Bead elements are picked up too.
            NodeList beadsNodeList = kitCBAElement.getElementsByTagName(BEAD);
            // The DOM call returns a list, possibly empty, so each kit is added; a kit without
            // beads gets an empty analyte list.
            if (beadsNodeList != null) {
                ObservableList<AnalyteCBA> analytes = FXCollections.observableArrayList();
                for (int j = 0; j < beadsNodeList.getLength(); j++) {
                    Element curBeadElem = (Element) beadsNodeList.item(j);
                    if (curBeadElem != null) {
                        String id = curBeadElem.getAttribute(ID).trim();
                        String catalogNumber = curBeadElem.getAttribute(CATALOG_NUMBER).trim();
                        String analyte1 = curBeadElem.getAttribute(ANALYTE_1).trim();
                        String analyte2 = curBeadElem.getAttribute(ANALYTE_2).trim();
                        // Each analyte keeps its owning kit, so kit and analytes refer to each
                        // other once setAnalytes runs.
                        AnalyteCBA analyteCBA = new AnalyteCBA(kitCBA, id, catalogNumber, analyte1, analyte2);
                        analytes.add(analyteCBA);
                    }
                }
                kitCBA.setAnalytes(analytes);
                kits.add(kitCBA);
            }
        }

        return kits;
    }
}
