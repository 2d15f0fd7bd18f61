/*
 * Collapsible section showing the selected run's probability-gate figures in a fixed-size scroll
 * area, with a button that reports the run to ML_GUI_Mgr for the workspace's layout.
 * ShowPredictionsPanel calls updatePredictionInfo whenever the selection changes or the tool
 * opens, and its adjust method enables or disables showInLayoutButton. The figures are rebuilt
 * from scratch on each update.
 */
package com.fensaza.plugins.gui.panels.ml.explanation;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.FigsPanel;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.ShowPredictionsPanel;
import com.fensaza.plugins.model.ml.ML_PredictionRun;
import com.treestar.layout.editor.Editor;
import com.treestar.layout.presentation.Fig;
import com.treestar.layout.presentation.FigGroup;
import com.treestar.layout.presentation.FigList;
import com.treestar.lib.gui.GuiFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel shows information about the probability gates for one model.
 */
public class ExplanationGatesPanel extends ML_Subpanel {

    public FigsPanel predictionInfoPanel; // the figs used to show the probability gates
    /**
     * Public so that ShowPredictionsPanel.adjust can enable it only while a run is selected.
     */
    public JButton showInLayoutButton;

    public ExplanationGatesPanel(ShowPredictionsPanel parent, boolean initExpanded) {
        super(parent, initExpanded);
    }


    @Override
    protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
        String tip = "Show the histogram plots of the probability gates used to classify subpopulations";
        return new ML_LabelPanel("Probability Gates", tip, this, initExpanded, true);
    }


    protected JComponent makeSubPanel(boolean initExpanded) {
        predictionInfoPanel = new FigsPanel();
        JScrollPane scrollPane = new JScrollPane(predictionInfoPanel);
        // Width comes from the shared inner-panel width so this section lines up with the table
        // and the model section.
        Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 437+30);
        GuiFactory.setSizes(scrollPane, dim);

        showInLayoutButton = ML_Panel.makeButton("Show Model and Probability Gates in Layout", "Show the gates for the probability parameters in the layout editor");
        showInLayoutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The click re-checks the table row against the current list and does nothing
                // without a valid row. Examples are index -1 when nothing is selected, or a row
                // beyond a list that has shrunk.
                int index = getShowPredictionsPanel().predictionsTable.mlPredictionsTable.getSelectedRow();
                List<ML_PredictionRun> predictions = getShowPredictionsPanel().getAllPredictions();
                if (index < 0 || predictions.isEmpty() || index >= predictions.size()) {return;}
                // Reports selectedPrediction, which the table's selection listener keeps in step
                // with the selected row.
                ML_GUI_Mgr.getInstance(getShowPredictionsPanel().mlTool.getWorkspace()).reportPredictionRun(getShowPredictionsPanel().selectedPrediction);
            }
        });
        JPanel hPanel = makePanel(true);
        hPanel.add(showInLayoutButton);
        JPanel panel = makePanel(false);
        panel.add(scrollPane);
        panel.add(Box.createVerticalStrut(5));
        panel.add(hPanel);
        ML_GUI_Mgr.setAlignments(scrollPane, hPanel);
        return panel;
    }

    /**
     * Clears the old figures first, so a null selection leaves an empty panel instead of a stale
     * run. It repaints in both cases.
     */
    public void updatePredictionInfo() {
        predictionInfoPanel.figList.clear();
        if (getShowPredictionsPanel().selectedPrediction == null) {
            predictionInfoPanel.repaint();
            return;
        }
        FigList figs = buildFigsForPredictionInfoPanel(getShowPredictionsPanel().selectedPrediction,
                getShowPredictionsPanel().mlTool.getWorkspace().getLayoutEditor().getEditor());
        predictionInfoPanel.figList.addAll(figs);
        predictionInfoPanel.repaint();
    }

    /**
     * Wraps the run's single figure group in a new list. The group is evaluated once with a null
     * argument before it is added.
     */
    private FigList buildFigsForPredictionInfoPanel(ML_PredictionRun predRun, Editor ed) {
        FigList result = new FigList(new Fig[0]);
        FigGroup predFigs = predRun.buildFigs(ed);
        predFigs.eval(null);
        result.add(predFigs);
        return result;
    }
}
