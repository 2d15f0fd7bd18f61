/*
 * Swing table model with one row per BD_CellView_Lens plugin, showing the sample file name,
 * shortened analysis path and event count of the population that the plugin's popPath finds in the
 * workspace. Each cell lookup resolves that population again, so the rows follow the current
 * workspace state.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.util.PluginUtility;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PluginsTableModel extends AbstractTableModel {

    final public static String[] ColumnNames = {"Sample", "Analysis Path", "Count"};
    /**
     * Widths are index-aligned with ColumnNames: 300 for Sample, 570 for Analysis Path, 150 for
     * Count.
     */
    final public static int[] ColumnWidths = {300, 570, 150}; 
    
    public List<BD_CellView_Lens> plugins = new ArrayList<BD_CellView_Lens>(); // this is the display model
    public Workspace workspace;
    
    public PluginsTableModel(List<BD_CellView_Lens> p, Workspace w) {
        super();
        workspace = w;
        updateModel(p);
    }

    @Override
    public int getRowCount() {
        return plugins.size();
    }

    @Override
    public int getColumnCount() {
        return ColumnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // An empty string is returned when the plugin entry is null or its population cannot be
        // found, so that row shows blank cells.
        String result = "";
        BD_CellView_Lens plugin = plugins.get(rowIndex);
        if (plugin == null) {
            return result;
        }
        PopNode node = plugin.getSample(workspace).getSampleNode();	
        // The search starts at the sample's root node; a null here means popPath names no
        // population under that sample.
        node = (PopNode) node.findAnalysisNodeDeep(plugin.popPath);
        if (node == null) {
            return result;
        }
        
        switch (columnIndex) {
	        case 0: result = node.getSample().getShortFilename(); break;
	        case 1:
	        	result = PluginUtility.getShortPathString(node.getAnalysisPathString()); break;
	        // A column index above 2 matches no case and leaves the result empty.
	        case 2: result = node.getCount() + ""; break;
	        	
        }
        return result; 
    }


    // update model with current plugin list
    public void updateModel(List<BD_CellView_Lens> p) {
        // The model keeps the caller's list itself and fires no change event, so a shown table
        // sees the new rows only once it is told to refresh.
        plugins = p;
    }
        
}
