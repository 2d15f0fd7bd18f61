/*
 * Writes statistics to a CSV file through the workspace's table editor. Both overloads get a
 * template by name from the editor, add columns, set CSV output to the given file, run the batch
 * and then show the editor. Any exception is printed and not rethrown, so callers get no failure
 * signal.
 */
package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.application.teditor.TEditor;
import com.treestar.fensaza.application.teditor.TableTemplate;
import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.ColumnSpec;
import com.treestar.fensaza.core.enumerations.FJDocumentType;
import com.treestar.fensaza.core.nodes.StatisticNode;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TableUtilities {
    public static void createTable(Workspace workspace, Map<String, StatisticNode> statisticNodeMap, String name, File saveTo) {
        try {
            TEditor editor = workspace.getTableEditor();

            TableTemplate curTemplate = editor.doNamedTemplate(name);

            // Columns follow the map's key iteration order, so a LinkedHashMap keeps the caller's
            // order while a HashMap does not; each key becomes the column's displayed name.
            for (String statisticName : statisticNodeMap.keySet()) {
                StatisticNode statisticNode = statisticNodeMap.get(statisticName);
                ColumnSpec columnSpec = new ColumnSpec(statisticNode);
                columnSpec.setRename(statisticName);
                curTemplate.addColumnSpec(columnSpec);
            }

            curTemplate.setOutputFormat(FJDocumentType.CSV);
            curTemplate.setOutputFile(saveTo);

            // The output format and file must be set before this batch run, which writes the CSV.
            editor.batchAndOutput();

            editor.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createTable(Workspace workspace, List<ColumnSpec> columnSpecList, String name, File saveTo) {
        try {
            TEditor editor = workspace.getTableEditor();
            TableTemplate curTemplate = editor.doNamedTemplate(name);

            curTemplate.addColumnSpecs(columnSpecList);
            curTemplate.setOutputFormat(FJDocumentType.CSV);
            curTemplate.setOutputFile(saveTo);
            editor.batchAndOutput();

            editor.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
