/*
 * Builds the classification-results view: a header row with a precision/recall button above a
 * scrolling column that holds the prediction table, the probability-gate figures and the
 * model-detail figures. The table panel writes the chosen run into selectedPrediction. The two
 * figure panels read that field when updatePredictionInfo runs, and adjust reads it to enable
 * buttons. propertyChange reloads the table's list when a prediction is added or removed or the
 * tool opens, then re-selects the earlier run by matching its pathString. The precision/recall
 * button checks the selected run's child populations against the workspace selections and hands
 * the calculation to a background thread.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.MLPredictionTableModel;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.gui.panels.ml.explanation.ExplanationGatesPanel;
import com.fensaza.plugins.gui.panels.ml.explanation.ExplanationModelPanel;
import com.fensaza.plugins.gui.panels.ml.explanation.ExplanationSelectResultsPanel;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.ML_PluginUtility;
import com.treestar.fensaza.core.nodes.AppNode;
import com.treestar.fensaza.core.nodes.NodeList;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.panels.FJLabel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel displays a table of all the predictions that have been started.
 * The user can select one to display the details.
 */
public class ShowPredictionsPanel extends ML_Panel {

    /**
     * Run chosen in the table. It is null when no row is selected or the row index falls outside
     * the current prediction list. Only the table panel writes it, and both figure panels and
     * adjust read it.
     */
    public ML_PredictionRun selectedPrediction;

    public ExplanationSelectResultsPanel predictionsTable;
    protected ExplanationGatesPanel explanationGatesPanel;
    protected ExplanationModelPanel explanationModelPanel;

    /**
     * Created by makeHeaderRow during initializePanel. It stays disabled until adjust finds a
     * selected run plus matching ground-truth selections.
     */
    private JButton calcPrecisionRecallButton;

    public ShowPredictionsPanel(ML_Tool dlog) {
        super(dlog);
        initializePanel();
        // Must come after initializePanel, because predictionsTable is only created there.
        predictionsTable.selectFirstPrediction();
    }

    protected void initializePanel() {
        super.initializePanel();

        // The header sits directly on this panel, outside the scroll pane, so it stays visible
        // while the content below scrolls.
        JComponent header = makeHeaderRow();
        add(header);

        // The table is built before the figure panels. Its constructor already sets
        // selectedPrediction, but it calls no update, so the figure panels need not exist yet.
        predictionsTable = new ExplanationSelectResultsPanel(this);
        // The gates section starts expanded and the model section starts collapsed, going by the
        // boolean each constructor receives.
        explanationGatesPanel = new ExplanationGatesPanel(this, true);
        explanationModelPanel = new ExplanationModelPanel(this, false);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        JScrollPane scrollPane = new JScrollPane(innerPanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);
        scrollPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        innerPanel.add(predictionsTable);
        innerPanel.add(explanationGatesPanel);
        innerPanel.add(explanationModelPanel);
        // Glue keeps the three sections packed at the top when the scroll area is taller than they
        // are.
        innerPanel.add(Box.createVerticalGlue());
        add(scrollPane);
        // Every direct child is cast to JComponent here, so anything super.initializePanel or this
        // method adds must be a JComponent.
        for (int i = 0; i < getComponentCount(); i++) {
            ML_GUI_Mgr.setAlignments((JComponent) getComponent(i));
        }
    }

    /**
     * Both figure panels rebuild from selectedPrediction, so that field must be set before this is
     * called.
     */
    public void updatePredictionInfo() {
        explanationGatesPanel.updatePredictionInfo();
        explanationModelPanel.updatePredictionInfo();
    }


    /**
     * Matches by pathString rather than by object, because the list was just reloaded. It assumes
     * row i of the table shows entry i of getAllPredictions. If no run matches, the current
     * selection is left unchanged.
     */
    private void restorePredictionSelection() {
        if (selectedPrediction == null || selectedPrediction.pathString == null) return;
        List<ML_PredictionRun> predictions = getAllPredictions();
        for (int i = 0; i < predictions.size(); i++) {
            if (selectedPrediction.pathString.equals(predictions.get(i).pathString)) {
                predictionsTable.mlPredictionsTable.setRowSelectionInterval(i,i);
                return;
            }
        }
    }

    /**
     * Needs at least two prediction child populations and at least two truth selections, with
     * equal counts. For example, 3 children and 3 selected gates pass, while 3 children and 2
     * gates get the notice.
     */
    protected void calcPrecisionRecall() {
        if (selectedPrediction == null) {
            return;
        }
        final List<PopNode> predictionNodes = selectedPrediction.getChildPopulations();
        final List<PopNode> truthNodes = getWorkspaceGroundTruthSelections();
        if (predictionNodes.size() < 2 ||
                truthNodes.size() < 2 ||
                predictionNodes.size() != truthNodes.size()) {
            SDialogs.notify("Invalid selections to calculate\nprecision recall statistics");
            return;
        }

        // Runs on its own named thread so the button handler returns at once. The lists are final
        // so the anonymous Runnable can capture them.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ML_PluginUtility.calcPrecisionRecall(predictionNodes, truthNodes);
            }
        };
        new Thread(task, "Calculate Precision Recall").start();
    }

    /**
     *
     * @return All the populations selected in the workspace whose names don't start with "Probability".
     */
    private List<PopNode> getWorkspaceGroundTruthSelections() {
        NodeList nodes = mlTool.controller.getWorkspace().getSampleTreeTable().getSelectedNodes();
        List<PopNode> truthNodes = new ArrayList<PopNode>();

        for (AppNode aNode : nodes) {
            // Skipping non-population nodes first is what makes the PopNode cast below unable to
            // fail.
            if (!aNode.isPopNode() || aNode.getName().startsWith("Probability")) continue;
            truthNodes.add((PopNode)aNode);
        }
        return truthNodes;
    }


    /**
     * Called after each table selection change to refresh button states from selectedPrediction
     * and the workspace selections.
     */
    public void adjust() {
        boolean predictionSelected = selectedPrediction != null;
        explanationGatesPanel.showInLayoutButton.setEnabled(predictionSelected);

        // Precision/recall needs more than one truth selection, all from the same sample as the
        // selected run. For example, two gates from sample A with a run on A enable the button,
        // but adding one gate from B disables it.
        boolean groundTruthsSelected = getWorkspaceGroundTruthSelections().size() > 1;
        // With no run selected the id is empty, but predictionSelected is already false, so the
        // button stays disabled either way.
        String id = predictionSelected ? selectedPrediction.node.getSample().getSampleID() : "";
        for (PopNode node : getWorkspaceGroundTruthSelections()) {
            String id2 = node.getSample().getSampleID();
            if (!id.equals(id2)) groundTruthsSelected = false;
        }
        calcPrecisionRecallButton.setEnabled(predictionSelected && groundTruthsSelected);

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Other operation types are ignored. The table list is swapped first and the selection
        // restored before the figures or rows are refreshed.
        if (ML_Operation.PredictionAdded.matches(evt) || ML_Operation.PredictionRemoved.matches(evt) || ML_Operation.ML_ToolOpened.matches(evt)) {
            predictionsTable.updatePredictionsTable();
            restorePredictionSelection();
            if (ML_Operation.ML_ToolOpened.matches(evt)) {
                updatePredictionInfo();
            }
            else {
                ((MLPredictionTableModel)predictionsTable.mlPredictionsTable.getModel()).fireTableDataChanged();
            }
        }
    }

    /**
     * The label is fixed at 500 by 30, and trailing glue pushes the label and button to the left.
     */
    private JComponent makeHeaderRow() {

        FJLabel label = new FJLabel("Classification Results");
        label.setFont(labelFont);
        GuiFactory.setSizes(label, new Dimension(500,30));

        calcPrecisionRecallButton = makeButton("Calc Precision Recall", "Calculate precision and recall gates and statistics based on workspace selections");
        calcPrecisionRecallButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                calcPrecisionRecall();
            }
        });
        calcPrecisionRecallButton.setEnabled(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        panel.add(label);
        panel.add(calcPrecisionRecallButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }
}
