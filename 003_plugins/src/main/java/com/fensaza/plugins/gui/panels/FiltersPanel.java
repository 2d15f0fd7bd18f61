/*
 * Base panel for the filter panels. It keeps the controller, two shared fonts, a channel label,
 * and undo and redo buttons that call controller.undo() and controller.redo(). Subclasses place
 * these widgets in their own layout. updateImageFiltersLabel and adjustUndoRedo read current state
 * from the controller and change nothing unless called, so they must be called again after the
 * selected channel or the undo history changes.
 */
package com.fensaza.plugins.gui.panels;

import com.fensaza.plugins.gui.IconMgr;
import com.fensaza.plugins.gui.ImageBrowser2;
import com.fensaza.plugins.gui.ImageFilterTool;
import com.fensaza.plugins.gui.ImageFilterToolController;
import com.fensaza.plugins.gui.actions.ImageFilterToolActionName;
import com.fensaza.plugins.model.ChannelFilters;
import com.fensaza.plugins.model.FileWithEvent;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FiltersPanel extends JPanel {
    protected ImageFilterToolController controller = null;
    protected JButton undoButton;
    protected JButton redoButton;
    protected JLabel channelFiltersLabel; // image channel filters

    /**
     * Static, so one pair of fonts is shared by every instance and subclass.
     */
    protected static Font labelFont = new Font("SansSerif", Font.PLAIN, 14);
    protected static Font textFont = new Font("SansSerif", Font.PLAIN, 11);

    public FiltersPanel(ImageFilterToolController ctlr) {
        this.controller = ctlr;

        channelFiltersLabel = new JLabel("Channel: ");
        channelFiltersLabel.setOpaque(false);
        channelFiltersLabel.setBackground(ColorUtil.colorFromString(ImageBrowser2.bgColor));
        channelFiltersLabel.setFont(labelFont);

        // Created here so a subclass can lay them out right after calling super.
        undoButton = makeUndoButton();
        redoButton = makeRedoButton();
    }

    public void updateImageFiltersLabel() {
        ChannelFilters imageChannel = controller.getSelectedImageChannel();
        channelFiltersLabel.setText("Channel: " + imageChannel.channelName);
        // Only channel names containing "Overlay" get a normalization tooltip. The flags are
        // checked in order, so autoRescalePixelsForOverlay wins over
        // normalizeOverlayChannelsIndividually, and the last branch covers both being false.
        if (imageChannel.channelName.contains("Overlay")) {
            if (FileWithEvent.autoRescalePixelsForOverlay) {
                // The sample count comes from FileWithEvent.numImageFilesForRescaling at the time
                // this is called.
                channelFiltersLabel.setToolTipText("For overlay channel, each channel is normalized from a sampling of " + FileWithEvent.numImageFilesForRescaling + " images");
            } else if (FileWithEvent.normalizeOverlayChannelsIndividually) {
                channelFiltersLabel.setToolTipText("For overlay channel, each channel is normalized individually");
            } else {
                channelFiltersLabel.setToolTipText("For overlay channel, each channel is normalized across all channels");
            }
        } else {
            // Null clears any tooltip set while an overlay channel was selected.
            channelFiltersLabel.setToolTipText(null);
        }
    }

    public JButton makeUndoButton() {
        // The button only calls controller.undo(); its enabled state and detailed tooltip come
        // from adjustUndoRedo.
        JButton undoButton = ImageFilterTool.makeButton(IconMgr.iconMgr.getUndoIcon(), ImageFilterToolActionName.Undo.getTooltip());
        undoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                controller.undo();
            }
        });
        return undoButton;
    }

    public JButton makeRedoButton() {
        JButton redoButton = ImageFilterTool.makeButton(IconMgr.iconMgr.getRedoIcon(), ImageFilterToolActionName.Redo.getTooltip());
        redoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                controller.redo();
            }
        });
        return redoButton;
    }

    public void adjustUndoRedo() {
        // enable/disable undo button
        boolean canUndo = controller.canUndo();

        undoButton.setEnabled(canUndo);
        String descr = controller.getUndoName();
        // Expects a non-null name; an empty name falls back to the generic Undo tooltip, otherwise
        // e.g. "Undo (Add Filter)".
        if (!descr.isEmpty()) {
            undoButton.setToolTipText("Undo (" + descr + ")");
        } else {
            undoButton.setToolTipText(ImageFilterToolActionName.Undo.getTooltip());
        }

        // enable/disable redo button
        boolean canRedo = controller.canRedo();

        redoButton.setEnabled(canRedo);
        // Same rule for redo: an empty name gives the generic tooltip.
        descr = controller.getRedoName();
        if (!descr.isEmpty()) {
            redoButton.setToolTipText("Redo (" + descr + ")");
        } else {
            redoButton.setToolTipText(ImageFilterToolActionName.Redo.getTooltip());
        }
    }
}
