package com.treestar.lib.gui.table;

import com.treestar.lib.gui.swing.FJCheckBox;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Stand-in of the host's CheckBoxCell: renders and edits a Boolean cell (or header) as a check box.
 */
public class CheckBoxCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	private final FJCheckBox editorBox = new FJCheckBox();

	public CheckBoxCell() {
		editorBox.setHorizontalAlignment(SwingConstants.CENTER);
		editorBox.addActionListener(e -> stopCellEditing());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		FJCheckBox box = new FJCheckBox();
		box.setHorizontalAlignment(SwingConstants.CENTER);
		box.setSelected(Boolean.TRUE.equals(value));
		return box;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editorBox.setSelected(Boolean.TRUE.equals(value));
		return editorBox;
	}

	@Override
	public Object getCellEditorValue() {
		return editorBox.isSelected();
	}
}
