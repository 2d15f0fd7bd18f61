/*
 * Collapsible section that shows figures for the model behind the selected prediction run,
 * refreshed by ShowPredictionsPanel through updatePredictionInfo. It is empty when no run is
 * selected or the run has no modelRun.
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

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel shows information about a neural net model
 */
public class ExplanationModelPanel extends ML_Subpanel {

    public FigsPanel predictionInfoPanel; // the figs used to show model details

    public ExplanationModelPanel(ShowPredictionsPanel parent, boolean initExpanded) {
        super(parent, initExpanded);
    }


    @Override
    protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
        String tip = "Show details of the neural net model that was used to classify subpopulations";
        return new ML_LabelPanel("Model Details", tip, this, initExpanded, true);
    }


    protected JComponent makeSubPanel(boolean initExpanded) {
        predictionInfoPanel = new FigsPanel();
        JScrollPane scrollPane = new JScrollPane(predictionInfoPanel);
        // Width matches the shared inner-panel width used by the other sections.
        Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), 388+37);
        GuiFactory.setSizes(scrollPane, dim);

        JPanel panel = makePanel(false);
        panel.add(scrollPane);
        ML_GUI_Mgr.setAlignments(scrollPane);
        return panel;
    }


    /**
     * Clears before rebuilding, so switching to no selection or to a run without a model leaves
     * the panel blank. It repaints in both cases.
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
     * Adds figures only when the run has a modelRun, so the result can be an empty list. Unlike
     * the gates panel, no eval call is made on the group here.
     */
    private FigList buildFigsForPredictionInfoPanel(ML_PredictionRun predRun, Editor ed) {
        FigList result = new FigList(new Fig[0]);

        // A run without a modelRun yields an empty list, and the panel then shows nothing.
        if (predRun.modelRun != null) {
            FigGroup trainingFigs = predRun.modelRun.buildFigs(ed);
            result.add(trainingFigs);
        }

        return result;
    }


}
