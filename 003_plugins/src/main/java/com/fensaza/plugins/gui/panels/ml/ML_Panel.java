/*
 * Abstract base for the ML tool's pages: it lays them out vertically on the browser background,
 * reaches workspace data through the tool's controller, and manages an optional table of plugin
 * nodes whose row selection is mirrored into a list of selected plugins. The constructor registers
 * the panel with the controller's property-change support, so concrete subclasses must supply
 * propertyChange and receive events from creation on. Selection flows from the table's listener
 * into setSelectedPluginsFromTable and then the adjust hook; updatePluginsTable rebuilds the rows
 * and restores the selection behind a guard flag.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.PluginsTableModel;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.model.ml.ML_NeuralNetwork;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ML_Panel extends JPanel implements PropertyChangeListener {

    public static int margin = 20;

    public static Font labelFont = new Font("SansSerif", Font.BOLD, 14);

    public static Font textFont = FontUtil.SansSerif14;

    public static Font msgFont = new Font("SansSerif", Font.ITALIC, 14);

    public static Font infoFont = FontUtil.SansSerifItal12;

    public final static int TEXT_HEIGHT = 30;

    protected String userMessage = "";

    public ML_Tool mlTool;

    public JTable pluginsTable = null;

    /**
     * Holds the plugins last read from the table's selected rows; getSelectedPlugins hands out
     * this list itself, not a copy.
     */
    protected List<BD_CellView_Lens> selectedPlugins = new ArrayList<BD_CellView_Lens>();

    public ML_Panel(ML_Tool tool) {
        mlTool = tool;
        mlTool.controller.propertyChange.addPropertyChangeListener(this);
    }

    public ML_Mgr getMgr() {
        return ML_Mgr.getInstance(mlTool.getWorkspace());
    }

    protected void initializePanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
    }

    //some constant that is used to decide the size of a lot of the 
    // panels in the ML_Tool, used to shrink them
    public static int getInnerPanelWidth() {
        // Leaves three margins off the tool width, e.g. with margin 20 a D_WIDTH of 500 gives 440;
        // margin is not final, so changing it changes this for every panel.
        return ML_Tool.D_WIDTH - margin * 3;
    }

    public List<BD_CellView_Lens> getAllPluginNodes() {
        // Copied into a new list, so callers can add to or remove from the result without changing
        // the controller's list.
        return new ArrayList<BD_CellView_Lens>(mlTool.controller.getAllPluginNodes());
    }

    public Map<String, ML_NeuralNetwork> getAllNeuralNets() {
        return mlTool.controller.getAllNeuralNets();
    }

    public List<ML_TrainingRun> getAllTrainingRuns() {
        return mlTool.controller.getAllTrainingRuns();
    }

    public List<ML_PredictionRun> getAllPredictions() {
        return mlTool.controller.getAllPredictions();
    }

    /**
     * Hook run after every settled selection change in the plugins table; does nothing unless
     * overridden.
     */
    public void adjust() {
    }

    public List<BD_CellView_Lens> getSelectedPlugins() {
        return selectedPlugins;
    }

    protected void enablePluginsTable(boolean enable) {
        // Requires makePluginsTable to have run first, since pluginsTable starts null.
        pluginsTable.setEnabled(enable);
    }

    public JComponent makePluginsTable(Dimension dim, int selectionMode) {
        final ML_Panel myself = this;
        pluginsTable = new JTable(new PluginsTableModel(getAllPluginNodes(), mlTool.getWorkspace()));

        pluginsTable.setFont(textFont);
        pluginsTable.getTableHeader().setReorderingAllowed(false);
        pluginsTable.getTableHeader().setFont(textFont);
        pluginsTable.setIntercellSpacing(new Dimension(0, 0));
        pluginsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        pluginsTable.setSelectionMode(selectionMode);

        // Header labels and widths come from the model's parallel arrays, indexed by column
        // position.
        for (int i = 0; i < PluginsTableModel.ColumnNames.length; i++) {
            pluginsTable.getColumnModel().getColumn(i).setHeaderValue(PluginsTableModel.ColumnNames[i]);
            pluginsTable.getColumnModel().getColumn(i).setPreferredWidth(PluginsTableModel.ColumnWidths[i]);
        }

        pluginsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events during a drag so the selection is read once it
                // settles.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                myself.setSelectedPluginsFromTable();
                myself.adjust();
            }
        });
        pluginsTable.setRowSelectionAllowed(true);

        // vertical scrollbar as needed, no horizontal scrollbar
        JScrollPane scrollPane = new JScrollPane(pluginsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        GuiFactory.setSizes(scrollPane, dim);
        return scrollPane;
    }

    private boolean isUpdatingPluginsTable = false;

    public void updatePluginsTable(List<BD_CellView_Lens> selected) {
        if (pluginsTable == null) {
            return;
        }
        if (selected == null) {
            // A null argument means keep the current selection.
            selected = selectedPlugins;
        }
        PluginsTableModel model = (PluginsTableModel) pluginsTable.getModel();
        try {
            // Clearing and refilling the model drops the table's selection, which fires the
            // listener; the flag makes setSelectedPluginsFromTable ignore those events so
            // selectedPlugins still holds the plugins to restore.
            isUpdatingPluginsTable = true;
            model.plugins.clear(); // now force an update
            model.updateModel(getAllPluginNodes());
            model.fireTableDataChanged();

            // re-select the rows of the selected plugins
            List<Integer> selectedIndices = new ArrayList();
            List<BD_CellView_Lens> allNodes = getAllPluginNodes();
            // Rows are matched by popId against a fresh node list, by position, so that list must
            // come back in the same order as the model's rows; the break keeps a row from being
            // added twice.
            for (int i = 0; i < allNodes.size(); i++) {
                for (BD_CellView_Lens plugin : selected) {
                    if (plugin.popId.equals(allNodes.get(i).popId)) {
                        selectedIndices.add(i);
                        break;
                    }
                }
            }
            for (int selection : selectedIndices) {
                pluginsTable.addRowSelectionInterval(selection, selection);
            }
        } finally {
            isUpdatingPluginsTable = false;
            // Runs even on failure and after the flag is cleared, so selectedPlugins ends up
            // matching whatever rows are now selected.
            setSelectedPluginsFromTable();
        }
    }

    protected void setSelectedPluginsFromTable() {
        if (isUpdatingPluginsTable) {
            return;
        }
        selectedPlugins.clear();
        PluginsTableModel model = (PluginsTableModel) pluginsTable.getModel();
        // Selected row numbers are used directly as indices into the model's plugin list.
        for (int index : pluginsTable.getSelectedRows()) {
            selectedPlugins.add(model.plugins.get(index));
        }
    }

    public BD_CellView_Lens getSelectedPlugin() {
        // With several rows selected this is the topmost row's plugin, as getSelectedRows lists
        // rows in increasing order.
        if (selectedPlugins.size() > 0) {
            return selectedPlugins.get(0);
        }
        return null;
    }

    public static JButton makeButton(String text, String tip) {
        JButton button = new JButton(text);
        button.setOpaque(false);
        button.setToolTipText(tip);
        button.setFont(ML_Panel.textFont);

        return button;
    }

}//end class
