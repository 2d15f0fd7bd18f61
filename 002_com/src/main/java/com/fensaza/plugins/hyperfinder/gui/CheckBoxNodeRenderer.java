/*
 * Paints each tree row with one of two shared components. The same JCheckBox is reused for every
 * row that shows a box, with its text, state and enablement reset on each call, so the returned
 * component only reflects the row being painted. All other rows go to a DefaultTreeCellRenderer.
 */
package com.fensaza.plugins.hyperfinder.gui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a tree node holding a CheckBoxNode as a check box with the node's text; other nodes, and
 * nodes without a box, are drawn as plain labels.
 */
class CheckBoxNodeRenderer implements TreeCellRenderer {
    private final JCheckBox checkBox = new JCheckBox();
    private final DefaultTreeCellRenderer labelRenderer = new DefaultTreeCellRenderer();

    CheckBoxNodeRenderer() {
        // Not opaque, so the tree's background shows behind the box.
        checkBox.setOpaque(false);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        if (value instanceof DefaultMutableTreeNode
                && ((DefaultMutableTreeNode) value).getUserObject() instanceof CheckBoxNode) {
            CheckBoxNode node = (CheckBoxNode) ((DefaultMutableTreeNode) value).getUserObject();
            if (node.hasCheckBox) {
                checkBox.setText(node.getText());
                checkBox.setSelected(node.isSelected());
                // The box follows the tree's enabled state, so a disabled tree shows disabled
                // boxes.
                checkBox.setEnabled(tree.isEnabled());
                return checkBox;
            }
            // Passes the node's text rather than the node itself, so the label shows getText.
            return labelRenderer.getTreeCellRendererComponent(tree, node.getText(), selected, expanded, leaf, row, hasFocus);
        }
        return labelRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
