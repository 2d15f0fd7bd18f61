/*
 * Builds a Table Editor table with one column per selected statistic, writes it to the given file
 * through the editor's batch output and shows the editor; exceptions are printed and not rethrown.
 */
package com.fensaza.plugins.vdj.utilities;

import com.treestar.fensaza.application.teditor.TEditor;
import com.treestar.fensaza.application.teditor.TableTemplate;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.enumerations.FJDocumentType;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.StatisticNode;

import java.io.File;

import javafx.collections.ObservableList;

public class TableUtilities {

    public TableUtilities() {

    }

    public static void createTable(Workspace workspace, ObservableList<StatisticNode> selectedStatistics, String tableName, File tsvTableFile) {
        
        try {
            // Get Table Editor
            TEditor tableEditor = workspace.getTableEditor();

            // add nodes as columns
            TableTemplate curTemplate = tableEditor.doNamedTemplate(tableName);

            // Columns follow the order of selectedStatistics.
            for (AppNode appNode : selectedStatistics) {
                curTemplate.addColumnSpec(new ColumnSpec(appNode));
            }

            // to CSV
            curTemplate.setOutputFormat(FJDocumentType.CSV);
            curTemplate.setOutputFile(tsvTableFile);

            // Output and Show Table
            tableEditor.batchAndOutput();
            tableEditor.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
