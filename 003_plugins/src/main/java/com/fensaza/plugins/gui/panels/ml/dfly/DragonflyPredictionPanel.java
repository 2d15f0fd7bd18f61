/*
 * Swing panel that collects three inputs for a Dragonfly prediction run: a source population, one
 * or more trained models, and a probability threshold with a dense-features flag. initializePanel
 * stacks the three sub-panels in a scrolling column under a header. extractPromptOptions copies
 * the sub-panel values into fields, and it must run before createModelRunConfig, which reads those
 * fields to build a DragonflyPredictionModelRunConfig. That method returns null when no model,
 * plugin or external population node is found.
 */
package com.fensaza.plugins.gui.panels.ml.dfly;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.config.PredictionModelRunConfig;
import com.fensaza.plugins.config.dfly.DragonflyPredictionModelRunConfig;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.gui.panels.ml.prediction.PredictionEnterGateThresholdPanel;
import com.fensaza.plugins.gui.panels.ml.prediction.PredictionSelectPopulationPanel;
import com.fensaza.plugins.gui.panels.ml.prediction.dfly.DragonflyChooseModelPanel;
import com.fensaza.plugins.model.ml.dfly.ML_DragonflyTrainingRun;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.gui.color.ColorUtil;

import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DragonflyPredictionPanel extends NeuralNetPredictionPanel {
    public DragonflyChooseModelPanel dragonflyChooseModelPanel;
    /**
     * Null until extractPromptOptions runs, so hasModel reports false before then.
     */
    List<ML_DragonflyTrainingRun> selectedModels;

    public DragonflyPredictionPanel(ML_Tool dlog) {
        super(dlog);
    }


    @Override
    public boolean isDragonfly() {
        return true;
    }

    @Override
    protected void initializePanel() {
        this.setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        this.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        selectPopulationPanel = new PredictionSelectPopulationPanel(this, true);
        dragonflyChooseModelPanel = new DragonflyChooseModelPanel(this, true);
        enterThresholdPanel = new PredictionEnterGateThresholdPanel(this, true);

        JComponent header = makeHeaderRow("Classify New Subpopulations Using the Dragonfly Model");
        this.add(header);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        // The three sub-panels go inside this scroll pane rather than directly on the panel, so
        // they can scroll while the header stays fixed above them.
        JScrollPane scrollPane = new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        scrollPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        innerPanel.add(selectPopulationPanel);
        innerPanel.add(dragonflyChooseModelPanel);
        innerPanel.add(enterThresholdPanel);
        // Vertical glue takes up spare height so the sub-panels stay packed at the top.
        innerPanel.add(Box.createVerticalGlue());

        this.add(scrollPane);

        // Aligns only the direct children of this panel, such as the header and the scroll pane;
        // the sub-panels inside innerPanel are not reached by this loop.
        for (int i = 0; i < this.getComponentCount(); i++)
            ML_GUI_Mgr.setAlignments((JComponent) this.getComponent(i));

    }

    protected boolean hasModel() {
        return selectedModels != null && !selectedModels.isEmpty();
    }

    @Override
    protected boolean isModelSelected() {
        // Both conditions must hold: a model chosen in the sub-panel and the Dragonfly scripts
        // already unpacked by the script file manager.
        return (dragonflyChooseModelPanel.isModelSelected() && mlTool.getMgr().scriptFileMgr.isDragonflyUnpacked());
    }

    @Override
    protected boolean isPredictionButtonEnabled() {

        if (!super.isPredictionButtonEnabled()) {
            return false;
        }

        return true;
    }


    @Override
    protected void extractPromptOptions() {
        selectedModels = dragonflyChooseModelPanel.getModels();
        probabilityThresholdValue = enterThresholdPanel.probabilityThresholdValueField.getDouble();
        doDenseFeatures = enterThresholdPanel.doDenseFeaturesCB.isSelected();
    }

    @Override
    public PredictionModelRunConfig createModelRunConfig(boolean addToPlugin)
    {
        // Each guard returns null instead of a partial config, so callers must check for null.
        if (!hasModel())
            return null;

        BD_CellView_Lens cellViewPlugin = getSelectedPlugin();
        if (cellViewPlugin == null)
            return null;

        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(mlTool.getWorkspace(), cellViewPlugin.popId);
        if (eNode == null)
            return null;

        DragonflyPredictionModelRunConfig config = new DragonflyPredictionModelRunConfig();
        // outputPredictionFile is read from config in the loop below, after this call.
        config.updateConfig(this.selectedModels, cellViewPlugin, mlTool.getWorkspace(),addToPlugin, true);
        config.probabilityThresholdValue = probabilityThresholdValue;
        config.doDenseFeatures = doDenseFeatures;

        // Each selected model is registered with the plugin using the same threshold and the same
        // output file path, so three models give three entries that all point to one file.
        if (addToPlugin) {
            for (ML_DragonflyTrainingRun tRun: this.selectedModels) {
                cellViewPlugin.addPredictionRun(tRun.getName(), probabilityThresholdValue, config.outputPredictionFile.getAbsolutePath(), mlTool.getWorkspace());
            }
        }

        return config;
    }
}
