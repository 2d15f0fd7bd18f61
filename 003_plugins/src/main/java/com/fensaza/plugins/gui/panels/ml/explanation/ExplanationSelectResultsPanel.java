/*
 * Shows the prediction runs in a single-selection JTable backed by MLPredictionTableModel, which
 * is filled from the parent's getAllPredictions. When a selection settles, the row index is mapped
 * to a run and written into the parent's selectedPrediction. The parent then refreshes its figure
 * panels and button states, in that order. updatePredictionsTable only swaps the model's list, and
 * the parent's propertyChange handles restoring the selection and redrawing.
 */
package com.fensaza.plugins.gui.panels.ml.explanation;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.MLPredictionTableModel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ShowPredictionsPanel;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel shows a table view of the predictions that have been started.
 * The user can select one and view details of it.
 */
public class ExplanationSelectResultsPanel extends JPanel {

    /**
     * Public because ShowPredictionsPanel reads its selection and model directly, and the gates
     * panel reads its selected row.
     */
    public JTable mlPredictionsTable;
    public ShowPredictionsPanel parentPanel;

    /**
     * The parent must be able to answer getAllPredictions at this point, since building the table
     * asks it for the list and writes its selectedPrediction.
     */
    public ExplanationSelectResultsPanel(ShowPredictionsPanel parent) {
        parentPanel = parent;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        initComponents();
        setBorder(BorderFactory.createLineBorder(Color.gray));
    }

    protected void initComponents() {
        JComponent subPanel = makeSubPanel();
        ML_GUI_Mgr.setAlignments(subPanel);
        add(subPanel);
    }

    protected JComponent makeSubPanel() {
        // The model receives the prediction list as it is when built. Later changes arrive only
        // through updatePredictionsTable.
        mlPredictionsTable = new JTable(new MLPredictionTableModel(parentPanel.getAllPredictions()));
        mlPredictionsTable.setFont(ML_Panel.textFont);
        mlPredictionsTable.getTableHeader().setReorderingAllowed(false);
        mlPredictionsTable.getTableHeader().setFont(ML_Panel.textFont);
        mlPredictionsTable.setIntercellSpacing(new Dimension(0,0));
        mlPredictionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mlPredictionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Header names and preferred widths come from the model's static arrays, so the model must
        // have at least ColumnNames.length columns.
        for (int i = 0; i < MLPredictionTableModel.ColumnNames.length; i++) {
            mlPredictionsTable.getColumnModel().getColumn(i).setHeaderValue(MLPredictionTableModel.ColumnNames[i]);
            mlPredictionsTable.getColumnModel().getColumn(i).setPreferredWidth(MLPredictionTableModel.ColumnWidths[i]);
        }
        // Row 0 is selected and recorded before the listener is attached. As a result, no
        // updatePredictionInfo call reaches the parent while its figure panels are still unbuilt.
        mlPredictionsTable.getSelectionModel().setSelectionInterval(0,0);
        setSelectedPrediction();

        mlPredictionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events during a drag so each settled selection is handled
                // once.
                if (e.getValueIsAdjusting()) return;
                // selectedPrediction is written first, because both updatePredictionInfo and
                // adjust read it.
                setSelectedPrediction();
                parentPanel.updatePredictionInfo();
                parentPanel.adjust();
            }
        });

        // Because a count plus 5 is never below 5, the min always yields 5. The height is
        // therefore 5 * 30 = 150 for any count, for example 0 or 12 predictions.
        int h = Math.min(parentPanel.getAllPredictions().size()+5, 5) * 30;
        Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), h);
        JScrollPane scrollPane = new JScrollPane(mlPredictionsTable);
        GuiFactory.setSizes(scrollPane, dim);
        ML_GUI_Mgr.setAlignments(scrollPane);
        return scrollPane;
    }


    /**
     * Turns the selected row into a run and falls back to null for no selection, an empty list or
     * a row past the end. For example, row 2 with two predictions gives null.
     */
    private void setSelectedPrediction() {
        int index = mlPredictionsTable.getSelectedRow();
        List<ML_PredictionRun> predictions = parentPanel.getAllPredictions();
        if (index < 0 || predictions.isEmpty() || index >= predictions.size()) {
            parentPanel.selectedPrediction = null;
        }
        else {
            parentPanel.selectedPrediction = predictions.get(index);
        }
    }


    /**
     * Only replaces the model's list and fires no table event. The caller decides whether to fire
     * fireTableDataChanged or refresh the figures instead.
     */
    public void updatePredictionsTable() {
        MLPredictionTableModel predTable = (MLPredictionTableModel) mlPredictionsTable.getModel();
        predTable.predictions = parentPanel.getAllPredictions();
    }


    /**
     * Selects row 0 even if the table is empty. If the listener then runs, the bounds check in
     * setSelectedPrediction leaves selectedPrediction null.
     */
    public void selectFirstPrediction() {
        mlPredictionsTable.getSelectionModel().setSelectionInterval(0,0);
    }


}
