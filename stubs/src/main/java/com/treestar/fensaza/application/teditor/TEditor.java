package com.treestar.fensaza.application.teditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's table editor of a workspace: keeps its tables and the current one;
 * showing prints the current table with its values.
 */
public class TEditor {

	private final Workspace fWorkspace;
	private final List<TableTemplate> fTables = new ArrayList<>();
	private TableTemplate fCurrent;

	/**
	 * Makes the table editor of the workspace.
	 */
	public TEditor(Workspace workspace) {
		fWorkspace = workspace;
	}

	/**
	 * Adds an empty table of that name, makes it the current one and returns it.
	 */
	public TableTemplate doNamedTemplate(String name) {
		fCurrent = new TableTemplate(fWorkspace, name);
		fTables.add(fCurrent);
		return fCurrent;
	}

	/**
	 * Returns the tables.
	 */
	public List<TableTemplate> getTables() {
		return fTables;
	}

	/**
	 * Returns the editor as XML: one "Table" child (with its name) per table.
	 */
	public SElement getElement() {
		SElement e = new SElement("TableEditor");
		for (TableTemplate t : fTables)
			e.addContent(t.getElement());
		return e;
	}

	/**
	 * Runs the current table over the workspace's samples and writes it to its output file.
	 */
	public void batchAndOutput() throws IOException {
		if (fCurrent != null)
			fCurrent.writeOutput();
	}

	/**
	 * Shows the current table (printed with its values).
	 */
	public void show() {
		if (fCurrent != null)
			System.out.println(fCurrent);
	}
}
