/*
 * Builds the advanced-filters panel: a left column with the channel label and a multi-select list
 * of the selected channel's pixel filters, and a right column with undo/redo and one add button
 * plus label for each ImagePixelsOperation value, split over two columns. An add button either
 * selects a matching filter already on the channel or asks the controller to add one. Delete or
 * Backspace in the list asks the controller to remove the selected rows. updateFiltersList clears
 * and refills the list from controller.getSelectedImageChannel(), and every selection change calls
 * tool.adjust().
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.PixelsFilter;
import com.fensaza.plugins.util.ImagePixelsOperation;
import com.treestar.lib.gui.FJList;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.VBox;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel with widgets for the advanced image filters.
 */

public class AdvancedFiltersPanel extends FiltersPanel {
    public ImageFilterTool tool;
    /**
     * The model is always a DefaultListModel<PixelsFilter> created in makeFiltersOplist;
     * updateFiltersList casts to that type, so a different model class would fail there.
     */
    protected FJList filterOpsList = null; // list of filters and their parameters

    /**
     * Filled in operation order by makeAddFilterPanel so enableAddFilterButtons can switch each
     * button and its label together.
     */
    private List<JButton> addFilterButtons = new ArrayList<JButton>();
    private List<JLabel> addFilterLabels = new ArrayList<JLabel>();

    public AdvancedFiltersPanel(ImageFilterTool imageFilterTool) {
        // The superclass constructor creates channelFiltersLabel, undoButton and redoButton, which
        // the layout below places, so it must run before them.
        super(imageFilterTool.controller);

        this.tool = imageFilterTool;

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        filterOpsList = makeFiltersOplist();
        Dimension dim = new Dimension(400, 140);
        GuiFactory.setSizes(filterOpsList, dim);

        ML_GUI_Mgr.setAlignments(channelFiltersLabel, filterOpsList);
        JPanel leftPanel = new VBox(new Component[]{channelFiltersLabel, filterOpsList});
        leftPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        JLabel label = new JLabel("Image Filters");
        label.setOpaque(false);
        label.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        label.setToolTipText("The filters that can be applied to an image");
        label.setFont(labelFont);

        ML_GUI_Mgr.setAlignments(label, undoButton, redoButton);
        // The 210-pixel strut pushes the undo and redo buttons to the right of the heading.
        HBox topHbox = new HBox(new Component[]{label, Box.createHorizontalStrut(210), undoButton, redoButton});

        JPanel addFilterButtonsPanel = makeAddFilterPanel();
        ML_GUI_Mgr.setAlignments(topHbox, addFilterButtonsPanel);
        JPanel rightPanel = new VBox(new Component[]{topHbox, addFilterButtonsPanel});
        rightPanel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));

        ML_GUI_Mgr.setAlignments(leftPanel, rightPanel);

        add(leftPanel);
        add(Box.createHorizontalStrut(30));
        add(rightPanel);
    }

    /**
     * The list is created with an empty model; its rows appear only after updateFiltersList runs.
     */
    private FJList makeFiltersOplist() {
        FJList fjList = new FJList(new DefaultListModel<PixelsFilter>());
        fjList.setFont(textFont);
        fjList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fjList.setBorder(BorderFactory.createLineBorder(Color.blue));
        fjList.setFixedCellHeight(18);
        fjList.setFixedCellWidth(150);

        fjList.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(final KeyEvent e) {
            }

            @Override
            public void keyPressed(final KeyEvent e) {
            }

            @Override
            public void keyReleased(final KeyEvent e) {
                // Acts on key release and removes every selected row, not just the lead one.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedFilter();
                }
            }
        });

        fjList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Selection changes made in code, such as setSelectedValue, reach this
                    // listener as well as clicks.
                    tool.adjust();
            }
        });

        return fjList;
    }

    private JPanel makeAddFilterPanel() {

        ImagePixelsOperation[] ops = ImagePixelsOperation.values();
        // Integer division puts the smaller half in the first column: with 7 operations, 3 go left
        // and 4 go right.
        int numHalfOps = ops.length / 2;

        VBox vbox = new VBox();
        HBox hbox2 = new HBox();
        ML_GUI_Mgr.setAlignments(hbox2, vbox);

        int ct = 0;

        for (final ImagePixelsOperation op : ops) {
            JButton addButton = ImageFilterTool.makeButton(IconMgr.iconMgr.getPlusIcon(), op.getDescription());
            addButton.setFont(textFont);
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The shift state goes to both the lookup and the add, so the same flag
                    // decides what counts as a match and what gets added.
                    boolean shift = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
                    ChannelFilters filters = controller.getSelectedImageChannel();
                    PixelsFilter imgFilter = filters.findPixelsFilter(op, shift);
                    // An existing match is selected without scrolling instead of being added a
                    // second time.
                    if (imgFilter != null)
                        setSelectedValue(imgFilter, false);
                    else
                        controller.addFilter(op, shift);
                }
            });

            addFilterButtons.add(addButton);
            JLabel label = new JLabel(op.toString());
            label.setOpaque(false);
            label.setFont(textFont);
            label.setToolTipText(op.getDescription());

            addFilterLabels.add(label);

            HBox hbox = new HBox(new Component[]{addButton, label});
            ML_GUI_Mgr.setAlignments(hbox);

            vbox.add(hbox);

            ct++;
            // ct only rises, so the column switch happens at most once; with a single operation
            // numHalfOps is 0, the test never matches and everything stays in one column.
            if (ct == numHalfOps) {
                hbox2.add(vbox);

                vbox = new VBox();
                ML_GUI_Mgr.setAlignments(vbox);
            }
        }

        // Adds the last column, which is the second column, or the only one when there are fewer
        // than two operations.
        hbox2.add(vbox);

        return hbox2;
    }

    public void enableAddFilterButtons(boolean enable) {
        for (JButton button : addFilterButtons)
            button.setEnabled(enable);

        for (JLabel label : addFilterLabels)
            label.setEnabled(enable);
    }

    public PixelsFilter getSelectedValue() {
        // JList returns the value at the lowest selected index, or null when nothing is selected.
        return (PixelsFilter)filterOpsList.getSelectedValue();
    }

    public void setSelectedValue(PixelsFilter imgFilter, boolean shouldScroll) {
        filterOpsList.setSelectedValue(imgFilter, shouldScroll);
    }

    public void deleteSelectedFilter() {
        // Indices come in ascending order and go to the controller unchanged; with no selection
        // the array is empty.
        int[] indices = filterOpsList.getSelectedIndices();
        controller.removeFilters(indices);
    }

    public int getTopPanelHeight() {
        // Uses current component heights, which are 0 until the panel has been laid out.
        return channelFiltersLabel.getHeight() + filterOpsList.getHeight();
    }

    public void updateFiltersList(boolean selectFirst) {
        @SuppressWarnings("unchecked")
        DefaultListModel<PixelsFilter> model = (DefaultListModel<PixelsFilter>)filterOpsList.getModel();
        // The list is rebuilt from scratch so it mirrors the channel exactly; any previous
        // selection is dropped.
        model.clear();

        ChannelFilters filters = controller.getSelectedImageChannel();

        for (PixelsFilter filter : filters) {
            model.addElement(filter);
        }

        // Selects and scrolls to the first filter whose operation needs a value; if none does, the
        // list is left with no selection.
        if (selectFirst) {
            for (PixelsFilter filter : filters) {
                if (filter.operation.needsValue()) {
                    setSelectedValue(filter, true);
                    break;
                }
            }
        }
    }
}
