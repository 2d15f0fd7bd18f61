/*
 * Lets the user pick a population, a trained model and a probability threshold, then starts a
 * prediction run through the manager. The header's Run Model button first copies the sub-panel
 * settings into this panel's public fields with extractPromptOptions, then turns them into a
 * PredictionModelRunConfig with createModelRunConfig. A shift-click instead runs every model on a
 * background thread. propertyChange rebuilds the model and plugin tables when models, plugins or
 * the tool change, and re-selects the previous model by name. adjust enables the button only when
 * both a model and a plugin are selected.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.BD_CellView_Lens;
import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.ml.MLModelTableModel;
import com.fensaza.plugins.gui.ml.ML_Tool;
import com.fensaza.plugins.gui.panels.ml.prediction.PredictionChooseModelPanel;
import com.fensaza.plugins.gui.panels.ml.prediction.PredictionEnterGateThresholdPanel;
import com.fensaza.plugins.gui.panels.ml.prediction.PredictionSelectPopulationPanel;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.fensaza.plugins.util.ML_Operation;
import com.fensaza.plugins.util.ml.ML_PluginUtility;
import com.fensaza.plugins.util.ml.PredictionModelRunConfig;
import com.treestar.fensaza.core.nodes.templating.ExternalPopNode;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;
import com.treestar.lib.gui.panels.FJLabel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class NeuralNetPredictionPanel extends ML_Panel {
    /**
     * Stays null until extractPromptOptions reads a selected table row, and while it is null
     * adjust keeps the Run Model button disabled.
     */
    public ML_TrainingRun selectedModel = null;
    public boolean deletePredictionFolder = false;
    public boolean doDenseFeatures = false;
    /**
     * Default threshold, used until extractPromptOptions reads the threshold field.
     */
    public double probabilityThresholdValue = 0.5;
    protected PredictionSelectPopulationPanel selectPopulationPanel;
    public PredictionChooseModelPanel chooseModelPanel;
    private PredictionEnterGateThresholdPanel enterThresholdPanel;
    private JButton predictionButton;

    public NeuralNetPredictionPanel(ML_Tool dlog) {
        super(dlog);

        // initializePanel must run first, because it creates chooseModelPanel and
        // enterThresholdPanel, which the next two calls use.
        initializePanel();
        chooseModelPanel.selectFirstModel();
        enterThresholdPanel.updateInfoLabel();
    }

    @Override
    protected void initializePanel() {
        super.initializePanel();

        // The sub-panels are built before the layout so that they can be stacked inside the
        // scrolling inner panel below.
        selectPopulationPanel = new PredictionSelectPopulationPanel(this, false);
        chooseModelPanel = new PredictionChooseModelPanel(this, false);
        enterThresholdPanel = new PredictionEnterGateThresholdPanel(this, false);

        JComponent header = makeHeaderRow();

        add(header);

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        JScrollPane scrollPane = new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);
        scrollPane.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        innerPanel.add(selectPopulationPanel);
        innerPanel.add(chooseModelPanel);
        innerPanel.add(enterThresholdPanel);
        innerPanel.add(Box.createVerticalGlue());

        add(scrollPane);

        // Aligns each direct child of this panel: the header row, the scroll pane and anything the
        // superclass added.
        for (int i = 0; i < getComponentCount(); i++) {
            ML_GUI_Mgr.setAlignments((JComponent) getComponent(i));
        }
    }

    private JComponent makeHeaderRow() {
        FJLabel label = new FJLabel("Classify New Subpopulations Using a Model");
        label.setFont(labelFont);
        GuiFactory.setSizes(label, new Dimension(500, 30));

        // Assigns the predictionButton field, so it has to run before the button is added to the
        // row below.
        makePredictionButton();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        panel.add(label);
        panel.add(predictionButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    private JButton makePredictionButton() {
        predictionButton = ML_Panel.makeButton("Run Model", "Invoke the selected model to classify new subpopulations (hold shift to predict using all models)");
        // Starts disabled; adjust turns it on once both a model and a plugin are selected.
        predictionButton.setEnabled(false);
        predictionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Options are read before the branch, so both the single-model and all-model paths
                // see the current table row and threshold.
                extractPromptOptions();
                boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                if (shift) {
                    // Run all models
                    doAllPredictions();
                    return;
                }
                if (selectedModel == null) {
                    SDialogs.notify("No neural net model selected");
                    return;
                }
                // Passing true makes the config also record this run on the selected plugin.
                getMgr().initiatePrediction(createModelRunConfig(true));
            }
        });
        return predictionButton;
    }

    protected void doAllPredictions() {

        // Runs on its own thread so that predicting with every model does not block the Swing
        // event thread; the config is built with false, so no run is recorded on the plugin.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                extractPromptOptions();
                PredictionModelRunConfig modelRunConfig = createModelRunConfig(false);
                ML_PluginUtility.doAllPredictions(getSelectedPlugin(), modelRunConfig);
            }
        };

        new Thread(runnable, "All Predictions for " + getSelectedPlugin().popPath).start();
    }

    protected void extractPromptOptions() {
        // With no row selected, the fields keep their earlier values; the row index is used
        // directly as an index into getAllTrainingRuns.
        int index = chooseModelPanel.mlModelTable.getSelectedRow();
        if (index < 0)
            return;
        selectedModel = getAllTrainingRuns().get(index);
        deletePredictionFolder = chooseModelPanel.deleteFolderCB.isSelected();
        doDenseFeatures = enterThresholdPanel.doDenseFeaturesCB.isSelected();
        probabilityThresholdValue = enterThresholdPanel.probabilityThresholdValueField.getDouble();
    }

    /**
     * Returns null when no plugin is selected or when no external population node matches the
     * plugin's popId.
     */
    public PredictionModelRunConfig createModelRunConfig(boolean addToPlugin) {

        BD_CellView_Lens cellViewPlugin = getSelectedPlugin();
        if (cellViewPlugin == null)
            return null;

        ExternalPopNode eNode = ML_Mgr.findExternalPopNode(mlTool.getWorkspace(), cellViewPlugin.popId);
        if (eNode == null)
            return null;

        PredictionModelRunConfig modelRunConfig = new PredictionModelRunConfig();
        modelRunConfig.updateConfig(selectedModel, cellViewPlugin, mlTool.getWorkspace(), addToPlugin);
        // The threshold, delete-folder and dense-features options are set after updateConfig, so
        // these panel values are the ones the config ends up with.
        modelRunConfig.probabilityThresholdValue = probabilityThresholdValue;
        modelRunConfig.deletePredictionFolder = deletePredictionFolder;
        modelRunConfig.doDenseFeatures = doDenseFeatures;

        if (addToPlugin)
            cellViewPlugin.addPredictionRun(selectedModel.getName(), probabilityThresholdValue, modelRunConfig.outputPredictionFile.getAbsolutePath(), mlTool.getWorkspace());

        return modelRunConfig;
    }

    public void adjust() {
        if (predictionButton == null)
            return;
        boolean pluginHasBeenSelected = getSelectedPlugin() != null;
        predictionButton.setEnabled(selectedModel != null && pluginHasBeenSelected);
    }

    /**
     * Re-selects the model by name, because rebuilding the table can shift rows; for example, if a
     * model above it is removed, row 2 becomes row 1. The loop stops at the first matching name,
     * and when no name matches the selection is left unchanged.
     */
    private void restoreModelSelection() {
        if (selectedModel == null)
            return;
        List<ML_TrainingRun> allRuns = getAllTrainingRuns();
        for (int i = 0; i < allRuns.size(); i++) {
            if (selectedModel.getName().equals(allRuns.get(i).getName())) {
                chooseModelPanel.mlModelTable.setRowSelectionInterval(i, i);
                break;
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Model changes refresh only the model table, plugin changes refresh only the plugin
        // table, and opening the tool refreshes both.
        if (ML_Operation.NeuralNetModelAdded.matches(evt) || ML_Operation.NeuralNetModelRemoved.matches(evt)) {
            chooseModelPanel.updateMLModelTable();
            restoreModelSelection();
            ((MLModelTableModel) chooseModelPanel.mlModelTable.getModel()).fireTableDataChanged();
        } else if (ML_Operation.PluginAdded.matches(evt) || ML_Operation.PluginRemoved.matches(evt)) {
            updatePluginsTable(null);
        } else if (ML_Operation.ML_ToolOpened.matches(evt)) {
            updatePluginsTable(null);
            chooseModelPanel.updateMLModelTable();
            restoreModelSelection();
        }
    }

    public void updateSelectedModelInfo() {
        chooseModelPanel.updateSelectedModelInfo();
    }

    @Override
    protected void setSelectedPluginsFromTable() {
        super.setSelectedPluginsFromTable();
        BD_CellView_Lens plugin = getSelectedPlugin();
        // Stays empty when no plugin is selected, so the info label then shows no path.
        String infoString = "";
        if (plugin != null) {
            infoString = " (" + plugin.getPathForDisplay(mlTool.getWorkspace(), true) + ")";
        }
        selectPopulationPanel.updateInfoLabel(infoString);
    }
}
