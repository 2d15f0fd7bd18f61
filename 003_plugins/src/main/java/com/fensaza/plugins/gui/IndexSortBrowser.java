/*
 * A window for an index sort plate: an IndexSortPanel on top, then a list of plate populations
 * beside the experiment details and two buttons. Pressing a population label or an arrow key asks
 * the plugin to load events from a plate population or a well; when the plugin reports a change,
 * adjust() rebuilds the set of selected well ids from the plugin's selection, outlines the
 * selected population label in red and refreshes the image browser's files, title and painting.
 * The plugin's selectedIndexSortPlatePopulation and selectedWellId are the shared state; this
 * window only mirrors them.
 */
package com.fensaza.plugins.gui;

import com.fensaza.plugins.gui.panels.IndexSortPanel;
import com.fensaza.plugins.model.IndexSortInfo;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class IndexSortBrowser extends JFrame implements MouseListener {
    //==================================================================================================================================
    //  Attributes
    //==================================================================================================================================

    public ImageBrowser2 browser;

    /**
     * The plate display, created in initComponents and placed above the populations row.
     */
    private IndexSortPanel indexSortPanel;
    /**
     * Rebuilt from nothing on each adjust(): either every well of the selected plate population or
     * the single selected well; isWellSelected answers from it.
     */
    private Set<String> selectedWellIds = new HashSet<>();
    /**
     * One label per population, in the same order as populationNames, kept so adjust() can set or
     * clear the red outline.
     */
    private List<JLabel> populationLabels = new ArrayList<>();

    /**
     * browser must be stored before initComponents, which reads the plugin and its sort info
     * through it; pack runs after the children exist so the frame is sized to them.
     */
    public IndexSortBrowser(ImageBrowser2 browser) {
        this.browser = browser;
        initComponents();

        setTitle("Index Sort Plate");
        setIconImage(ML_GUI_Mgr.getIconImage("IndexSortBrowser"));
        pack();
        setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
    }

//==============================================================================================================================
//  UI
//==============================================================================================================================

    protected void initComponents() {
        Container contentPane = getContentPane();

        JPanel rootPanel = new JPanel();
        rootPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        BoxLayout bl = new BoxLayout(rootPanel, BoxLayout.Y_AXIS);
        rootPanel.setLayout(bl);

        indexSortPanel = new IndexSortPanel(this);

        JPanel popsPanel = makePopulationsPanel();
        JPanel expPanel = makeExperimentPanel();
        HBox hbox = new HBox(popsPanel, Box.createHorizontalStrut(10), expPanel);

        ML_GUI_Mgr.setAlignments(indexSortPanel, popsPanel, expPanel, hbox);

        rootPanel.add(indexSortPanel);
        rootPanel.add(hbox);
        rootPanel.add(Box.createVerticalStrut(15));

        contentPane.add(rootPanel);
    }

    /**
     * Field initializers run before the constructor body, so the list assigned in
     * makePopulationsPanel during initComponents is not replaced afterwards; its order drives
     * arrow-key navigation.
     */
    private List<String> populationNames = new ArrayList<>();

    private JPanel makePopulationsPanel() {
        VBox vbox = new VBox();

        final JLabel popLabel = new JLabel("Populations");
        popLabel.setToolTipText("Click on population name to select corresponding wells");
        popLabel.setFont(FontUtil.dlogBold16);
        ML_GUI_Mgr.setAlignments(popLabel);
        HBox hbox = new HBox(Box.createHorizontalStrut(50), popLabel);
        vbox.add(hbox);

        // sortInfo is used below without a null check, so the plugin must hold index sort info
        // when this window is built.
        IndexSortInfo sortInfo = getIndexSortInfo();

        final Dimension dim = new Dimension(280, 25);
        populationNames = sortInfo.getSortedPopulationNames();
        for (String pName : populationNames) {
            Color color = sortInfo.populationsToColorMap.get(pName);

            // Names are padded with two spaces on each side, e.g. "CD4" shows as "  CD4  ";
            // selectPlatePopulation and adjust trim the padding back off before matching.
            String popName = "  " + pName + "  ";
            final JLabel label = new JLabel(popName);
            populationLabels.add(label);
            label.setFont(FontUtil.dlog16);
            label.setOpaque(true);
            label.setBackground(color);
            label.setForeground(Color.black);
            ML_GUI_Mgr.setAlignments(label);

            GuiFactory.setSizes(label, dim);
            int numEvents = sortInfo.getNumEventsForPlatePopulation(pName);
            // wellIds.size() is called without a check, so the map needs an entry for every sorted
            // name; only populations with at least one well get the mouse listener, so empty ones
            // cannot be selected by pressing.
            List<String> wellIds = sortInfo.populationsToWellMap.get(pName);
            label.setToolTipText("Population is in " + wellIds.size() + " wells with " + numEvents + " total number of events");
            if (!wellIds.isEmpty()) {
                label.addMouseListener(this);
            }
            hbox = new HBox(Box.createHorizontalStrut(50), label);
            vbox.add(hbox);
        }

        vbox.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        // WHEN_IN_FOCUSED_WINDOW makes the keys work wherever focus is inside this frame; each key
        // name is also the command given to its action.
        InputMap inputMap = vbox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");

        vbox.getActionMap().put("up", getArrowAction("up"));
        vbox.getActionMap().put("down", getArrowAction("down"));
        vbox.getActionMap().put("left", getArrowAction("left"));
        vbox.getActionMap().put("right", getArrowAction("right"));
        vbox.getActionMap().put("home", getArrowAction("home"));

        return vbox;
    }

    private JPanel makeExperimentPanel() {
        final IndexSortInfo sortInfo = getIndexSortInfo();

        VBox vbox = new VBox();
        addExperimentInfo(vbox, "Experiment", sortInfo.experimentName);
        vbox.add(Box.createVerticalStrut(10));

        addExperimentInfo(vbox, "Sort Record Name", sortInfo.sortRecordName);
        vbox.add(Box.createVerticalStrut(10));

        addExperimentInfo(vbox, "Cytometer Name", sortInfo.cytometerName);

        // Add a button to create a subpopulation for each well and plate population.
        JButton createPopsButton = ML_GUI_Mgr.makeButton("Create Well Populations",
            "Create a subpopulation for each well and plate population");
        createPopsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The sort info is read again at press time instead of using the one captured when
                // the panel was built.
                IndexSortInfo sortInfo = getIndexSortInfo();
                sortInfo.createWellPopulations(browser.controller.cellViewPlugin, browser.getWorkspace());
            }
        });
        JButton resetPlateButton = ML_GUI_Mgr.makeButton("Remove Index Sort",
            "No longer use the Index Sort Plate viewer to control the images viewer");
        resetPlateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Drops the plate from the plugin and detaches this window from the browser before
                // adjust refreshes the browser, then this frame is disposed and hidden.
                browser.controller.cellViewPlugin.removeIndexSortPlate();
                browser.indexSortBrowser = null;
                adjust();
                IndexSortBrowser.this.dispose();
                IndexSortBrowser.this.setVisible(false);
            }
        });
        ML_GUI_Mgr.setAlignments(createPopsButton, resetPlateButton);
        vbox.add(Box.createVerticalStrut(10));
        vbox.add(Box.createVerticalGlue());
        vbox.add(createPopsButton);
        vbox.add(resetPlateButton);

        vbox.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        return vbox;
    }

    /**
     * Adds two rows: the bold title indented by 10 pixels, then the plain value indented by 20.
     */
    private void addExperimentInfo(JComponent comp, String title, String info) {
        JLabel label = new JLabel(title);
        label.setFont(FontUtil.dlogBold16);
        ML_GUI_Mgr.setAlignments(label);
        HBox hbox = new HBox(Box.createHorizontalStrut(10), label);
        comp.add(hbox);
        label = new JLabel(info);
        label.setFont(FontUtil.dlog16);
        label.setOpaque(false);
        hbox = new HBox(Box.createHorizontalStrut(20), label);
        comp.add(hbox);
    }

    public IndexSortInfo getIndexSortInfo() {
        return browser.controller.cellViewPlugin.getIndexSortInfo();
    }

    public String getSelectedWellId() {
        return browser.controller.cellViewPlugin.selectedWellId;
    }


    //==============================================================================================================================
//  Actions
//==============================================================================================================================
    public void selectWell(String wellId) {
        IndexSortInfo indexSortInfo = getIndexSortInfo();
        // Without sort info this is a no-op; the browser is refreshed only when the plugin reports
        // that the events came from the well.
        if (indexSortInfo == null) {
            return;
        }
        if (browser.controller.cellViewPlugin.populateEventsFromWell(wellId)) {
            adjust();
        }
    }

    public void selectPlatePopulation(String popName) {
        IndexSortInfo indexSortInfo = getIndexSortInfo();
        if (indexSortInfo == null) {
            return;
        }
        // trim removes the label padding so the name matches the plugin's population keys.
        if (browser.controller.cellViewPlugin.populateEventsFromIndexSortPlatePopulation(popName.trim())) {
            adjust();
        }
    }

    private void handleMouseClick(MouseEvent event) {
        // Only population labels carry this listener, so any JLabel source is treated as one.
        if (event.getSource() instanceof JLabel) {
            JLabel label = (JLabel) event.getSource();
            selectPlatePopulation(label.getText());
        }
    }

    //==============================================================================================================================
//  Util
//==============================================================================================================================
    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Selecting on press means a press whose pointer moves before release, which suppresses
        // mouseClicked, still selects.
        handleMouseClick(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    public boolean isWellSelected(String wellId) {
        return selectedWellIds.contains(wellId);
    }

    public void adjust() {
        // A non-empty plate population wins over the selected well; both values must be non-null
        // since isEmpty is called on them. Example: population "P1" mapped to ["A1", "A2"] gives
        // {A1, A2}; population "" with well "B3" gives {B3}.
        selectedWellIds.clear();
        String pop = browser.controller.cellViewPlugin.selectedIndexSortPlatePopulation;
        if (!pop.isEmpty()) {
            IndexSortInfo sortInfo = getIndexSortInfo();
            List<String> wellIds = sortInfo.populationsToWellMap.get(pop);
            if (wellIds != null) {
                selectedWellIds.addAll(wellIds);
            }
        }
        else {
            String wellId = browser.controller.cellViewPlugin.selectedWellId;
            if (!wellId.isEmpty()) {
                selectedWellIds.add(wellId);
            }
        }

        for (JLabel popLabel : populationLabels) {
            // Labels are compared by trimmed text, so each label whose name differs from pop has
            // its outline cleared.
            Border border = popLabel.getText().trim().equals(pop) ? BorderFactory.createLineBorder(Color.red, 2) : null;
            popLabel.setBorder(border);
        }

        // The browser is refreshed only after the selected wells and outlines are rebuilt.
        browser.updateImageFiles(true, true, true);
        browser.updateTitle();
        browser.repaint();
        repaint();
    }

    private Action getArrowAction(final String cmd) {
        // A minimal Action: getValue returns cmd for any key, it is always enabled, and values and
        // property listeners are ignored.
        Action result = new Action() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String current = browser.controller.cellViewPlugin.selectedIndexSortPlatePopulation;
                // No population selected means well mode: the sort info picks the next well from
                // the current one in direction cmd.
                if (current.isEmpty()) {
                    // using well, don't need to check all pops...
                    current = browser.controller.cellViewPlugin.getIndexSortInfo().getNextWellID(
                        browser.controller.cellViewPlugin.selectedWellId, cmd);
                    selectWell(current);
                    return;
                }

                // If the current population is not in the list, the key does nothing.
                int index = populationNames.indexOf(current);
                if (index < 0) {
                    return;
                }
                // Navigation wraps: with three names, "down" from index 2 goes to 0 and "up" from
                // 0 goes to 2; "home" goes to 0, and any other command reselects the current
                // population.
                if ("up".equals(e.getActionCommand()) || "left".equals(e.getActionCommand())) {
                    index--;
                    if (index < 0) {
                        index = populationNames.size() - 1;
                    }
                }
                else if ("down".equals(e.getActionCommand()) || "right".equals(e.getActionCommand())) {
                    index++;
                    if (index >= populationNames.size()) {
                        index = 0;
                    }
                }
                else if ("home".equals(e.getActionCommand())) {
                    index = 0;
                }
                selectPlatePopulation(populationNames.get(index));
            }

            @Override
            public Object getValue(String key) {
                return cmd;
            }

            @Override
            public void putValue(String key, Object value) {
            }

            @Override
            public void setEnabled(boolean enabled) {
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {
            }

            @Override
            public void removePropertyChangeListener(PropertyChangeListener listener) {
            }
        };
        return result;
    }
}
