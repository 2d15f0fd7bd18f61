/*
 * Base for collapsible sections of an ML_Panel: a fixed-height header from makeLabelPanel sits
 * above content from makeSubPanel, which is wrapped in a horizontal panel that can be shown or
 * hidden. The header's button calls toggleVisibility, which flips the wrapper and revalidates the
 * window, and updateInfoLabel writes into the header's info label.
 */
package com.fensaza.plugins.gui.panels.ml;

import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ML_Subpanel extends JPanel {

    protected ML_LabelPanel labelPanel;

    protected JComponent subPanel;

    protected ML_Panel parentPanel;

    public ML_Subpanel(ML_Panel parent, boolean initExpanded) {
        this(parent, initExpanded, true);
    }

    public ML_Subpanel(final ML_Panel parent, final boolean initExpanded, boolean setBorder) {
        parentPanel = parent;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        // initComponents calls the abstract factory methods from this constructor, so they run
        // before a subclass's own field initializers and constructor body and must not rely on
        // subclass fields.
        initComponents(initExpanded, setBorder);
        if (setBorder) {
            setBorder(BorderFactory.createLineBorder(Color.gray));
        }
    }

    protected void initComponents(boolean initExpanded, boolean setBorder) {
        labelPanel = makeLabelPanel(initExpanded);

        // The header spans the inner panel width and is TEXT_HEIGHT pixels tall.
        Dimension dim = new Dimension(ML_Panel.getInnerPanelWidth(), ML_Panel.TEXT_HEIGHT);
        GuiFactory.setSizes(labelPanel, dim);
        add(labelPanel);
        // Centers each header child vertically so the button and labels line up in the X-axis box
        // layout.
        for (int i = 0; i < labelPanel.getComponentCount(); i++) {
            if (labelPanel.getComponent(i) instanceof JComponent) {
                JComponent comp = (JComponent) labelPanel.getComponent(i);
                comp.setAlignmentY(.5f);
            }
        }

        subPanel = makeSubPanel(initExpanded);
        final JPanel hPanel = makePanel(true);
        hPanel.add(subPanel);
        hPanel.setVisible(initExpanded);

        add(hPanel);
        // From here on subPanel names the wrapper, not the content, so toggling and
        // ML_LabelPanel's visibility check both act on the wrapper.
        subPanel = hPanel;

        add(hPanel);

        ML_GUI_Mgr.setAlignments(labelPanel, hPanel);
    }

    abstract protected JComponent makeSubPanel(boolean initExpanded);

    abstract protected ML_LabelPanel makeLabelPanel(boolean initExpanded);

    public void toggleVisibility() {
        subPanel.setVisible(!subPanel.isVisible());
        // The section must be inside a root pane; getRootPane returns null otherwise and this call
        // would throw.
        getRootPane().validate();
    }

    protected NeuralNetTrainingPanel getNeuralNetTrainingPanel() {
        // Each of these typed accessors returns the parent cast to one page type, or null when the
        // parent is any other type.
        if (parentPanel instanceof NeuralNetTrainingPanel) {
            return (NeuralNetTrainingPanel) parentPanel;
        }
        return null;
    }

    protected NeuralNetPredictionPanel getNeuralNetPredictionPanel() {
        if (parentPanel instanceof NeuralNetPredictionPanel) {
            return (NeuralNetPredictionPanel) parentPanel;
        }
        return null;
    }

    protected ShowPredictionsPanel getShowPredictionsPanel() {
        if (parentPanel instanceof ShowPredictionsPanel) {
            return (ShowPredictionsPanel) parentPanel;
        }
        return null;

    }

    public void updateInfoLabel(String txt) {
        labelPanel.infoLabel.setText(txt);
    }

    /**
     * Creates an empty panel with a horizontal or vertical box layout
     * and the browser background color.
     * @return the new panel
     **/
    public JPanel makePanel(boolean horiz) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, horiz ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        panel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        return panel;
    }
}//end class ML_Subpanel
