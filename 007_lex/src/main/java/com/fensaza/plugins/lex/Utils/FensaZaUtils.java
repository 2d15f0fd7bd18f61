package com.fensaza.plugins.lex.Utils;

import com.opencsv.CSVReader;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * FensaZa helpers of the Lex plugins: plugin node removal, Gating-ML of the sample codes and the
 * cell ids of an exported sample.
 */
public class FensaZaUtils {

	/**
	 * Name of the cell id column of the exported sample.
	 */
	private static final String CELL_ID = "CellId";

	/**
	 * After a pause that lets FensaZa finish the run, removes the first plugin node under
	 * parentNode whose name contains nodeName. Nothing happens when there is none.
	 */
	public static void removePInode(String nodeName, Sample sample, PopNode parentNode) {
		try {
			// After an interrupt the stack trace is printed and the removal still goes ahead.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (parentNode == null) {
			return;
		}
		for (AppNode child : parentNode.getChildren()) {
			// The name matches as a substring, only external nodes are considered, and only the
			// first match is removed.
			if (child.isExternalPopNode() && child.getName().contains(nodeName)) {
				parentNode.removeAnalysisNode(child, true);
				return;
			}
		}
	}

	/**
	 * Returns Gating-ML with one range gate per key on the parameter parName: the n-th key (in
	 * the set's order, 1-based) gets the gate n±0.4, named after the key. Returns "" for no keys.
	 */
	public static String addGatingML(String parName, Set<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return "";
		}
		SElement gate = new SElement("gating:Gating-ML");
		// Codes start at 1. For example, keys {A, B} give gates A from 0.6 to 1.4 and B from 1.6
		// to 2.4. Each gate covers one integer code, and no two gates overlap.
		int code = 1;
		for (String key : keys) {
			SElement rangeGateElem = new SElement("gating:RectangleGate");
			rangeGateElem.setString("gating:id", key);
			gate.addContent(rangeGateElem);

			SElement dimElem = new SElement("gating:dimension");
			dimElem.setDouble("gating:min", code - 0.4);
			dimElem.setDouble("gating:max", code + 0.4);
			rangeGateElem.addContent(dimElem);

			SElement fcsDimElem = new SElement("data-type:fcs-dimension");
			fcsDimElem.setString("data-type:name", parName);
			dimElem.addContent(fcsDimElem);
			code++;
		}
		return gate.toString();
	}

	/**
	 * Returns the values of the CellId column of a CSV file (header row skipped), or an empty list
	 * when the file has no such column or can't be read.
	 */
	public static List<String> getFileCellIdColumn(File csvFile) {
		List<String> cellIds = new ArrayList<>();
		try (CSVReader reader = new CSVReader(new FileReader(csvFile))) {
			String[] header = reader.readNext();
			int index = -1;
			for (int i = 0; header != null && i < header.length; i++) {
				// The match is case-sensitive after trimming. If CellId appears in several
				// columns, the last one wins.
				if (header[i].trim().equals(CELL_ID)) {
					index = i;
				}
			}
			if (index < 0) {
				return cellIds;
			}
			String[] row;
			while ((row = reader.readNext()) != null) {
				// Rows too short to have the column are skipped, so the list can have fewer
				// entries than there are data rows.
				if (row.length > index) {
					cellIds.add(row[index].trim());
				}
			}
		} catch (IOException e) {
			// After a read error, the ids read so far are returned.
			System.out.println(e);
		}
		return cellIds;
	}
}
