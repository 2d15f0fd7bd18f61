/*
 * Builds the collapsible "Choose Dragonfly Model" subpanel, with one radio-button row per stored
 * Dragonfly training run. Each row also shows that run's class labels. The buttons share one
 * ButtonGroup, so at most one is selected at a time. Clicking a button makes the parent prediction
 * panel adjust, then writes the selected model's name into the label panel's info label. getModels
 * maps the selected button's text back to its run through the models map.
 */
package com.fensaza.plugins.gui.panels.ml.prediction.dfly;

import com.fensaza.plugins.ML_Mgr;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Panel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.dfly.DragonflyPredictionPanel;
import com.fensaza.plugins.model.ml.dfly.ML_DragonflyTrainingRun;
import com.fensaza.plugins.util.PluginPrefs;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.panels.FJLabel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DragonflyChooseModelPanel extends ML_Subpanel implements ActionListener {
    /**
     * Filled in makeSubPanel in map key order; each button's text is the map key, which getModels
     * relies on.
     */
    public List<JRadioButton> radioButtons;



    public DragonflyChooseModelPanel(DragonflyPredictionPanel parent, boolean initExpanded) {
        super(parent, initExpanded);

    }

    @Override
    protected JComponent makeSubPanel(boolean initExpanded) {
        // Fixed height of 195; width is 920 less three panel margins.
        int h = 195;
        Dimension dim = new Dimension(920 - ML_Panel.margin * 3, h);
        JPanel panel = makePanel(false);

        ButtonGroup group = new ButtonGroup();

        radioButtons = new ArrayList<>();
        Map<String, ML_DragonflyTrainingRun> models = ML_DragonflyTrainingRun.getModelsMap();
        // When Dragonfly is installed but no models are found, the scripts are unpacked and the
        // map is read again so the unpacked models get rows.
        if ( PluginPrefs.isDragonflyInstalled() && models.isEmpty()) {
            parentPanel.mlTool.getMgr().scriptFileMgr.unpackDragonfly(ML_Mgr.getPythonNeuralNetworkScriptsFolder(true));
            models = ML_DragonflyTrainingRun.getModelsMap(); // get the ones just unpacked
        }
        for ( String name : models.keySet()) {
            ML_DragonflyTrainingRun run= models.get(name);
            String tip = "Classify " +run.runConfig.classNames;
            JPanel hPanel = makePanel(true);

            GuiFactory.setSizes(hPanel, new Dimension(920, 30));

            panel.add(hPanel);

            JRadioButton cbox = ML_GUI_Mgr.makeRadioButton(name, tip, true,  false);
            GuiFactory.setSizes(cbox, new Dimension(250,30));
            cbox.setFont(ML_Panel.textFont);

            radioButtons.add(cbox);

            group.add(cbox);
            hPanel.add(Box.createHorizontalStrut(30));
            hPanel.add(cbox);
            cbox.addActionListener(this);

            hPanel.add(Box.createHorizontalStrut(30));

            // Builds a comma list of class labels: for labels A, B, C the loop yields " A,  B,
            // C", since each label gets a leading space and every label but the last gets ", ".
            String lStr = "";

            for ( int i = 0; i < run.classLabels.size(); i++) {
                lStr += " " + run.classLabels.get(i);
                if ( i < run.classLabels.size() - 1) {
                    lStr += ", ";

                }
            }

            FJLabel label = new FJLabel(lStr) ;
            hPanel.add(label);
            label.setFont(ML_Panel.msgFont);


            GuiFactory.setSizes(label, new Dimension(620, 30));

            // Applied per row after the label is added, so the row's children are aligned
            // together.
            ML_GUI_Mgr.setAlignments(hPanel, label);
        }

        GuiFactory.setSizes(panel, dim);
        panel.add(Box.createVerticalStrut(5));
        ML_GUI_Mgr.setAlignments(panel);
        return panel;
    }

    @Override
    protected ML_LabelPanel makeLabelPanel(boolean initExpanded) {
        String tip = "Select a Dragonfly neural net model to classify new subpopulations";
        return new ML_LabelPanel("2. Choose Dragonfly Model", tip, this, initExpanded);
    }

    /**
     * Returns false when no button is selected, including when there are no models.
     */
    public boolean isModelSelected() {
        for ( JRadioButton cbox : radioButtons) {
            if ( cbox.isSelected()) return true;
        }
        return false;
    }

    /**
     * Looks up runs in a freshly fetched map; a selected name no longer in it is skipped, so the
     * list can be empty.
     */
    public List<ML_DragonflyTrainingRun> getModels() {
        List<ML_DragonflyTrainingRun> result = new ArrayList<>();
        Map<String, ML_DragonflyTrainingRun> map = ML_DragonflyTrainingRun.getModelsMap();
        for ( JRadioButton cbox : radioButtons) {
            if (cbox.isSelected() == false) continue;
            ML_DragonflyTrainingRun run = map.get(cbox.getText());
            if ( run != null) {
                result.add(run);
            }
        }
        return result;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Adjusts the parent first; the info label then lists each selected run's modelName
        // followed by a space, for example "net1 ".
        getNeuralNetPredictionPanel().adjust();
        StringWriter writer = new StringWriter();
        for ( ML_DragonflyTrainingRun run : getModels()) {
            writer.append(run.modelName).append(" ");
        }
        labelPanel.infoLabel.setText(writer.toString());
    }
}
