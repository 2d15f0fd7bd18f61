package com.treestar.lib.gui;

import com.treestar.lib.models.ValueProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Stand-in of the host's FJTable: a table of objects of type T whose columns read and write the
 * row objects through value proxies.
 */
public class FJTable<T> extends JTable {

	/** How a cell edit starts. */
	public enum EditInitiationMode { Easy, Normal }

	private EditInitiationMode editInitiationMode = EditInitiationMode.Normal;

	/** A column whose values come from the row object through a value proxy. */
	public static class FJTableColumn<T> extends TableColumn {
		private final ValueProxy<T, ?> proxy;
		private boolean editable = false;

		public FJTableColumn(ValueProxy<T, ?> proxy) {
			this.proxy = proxy;
		}

		public ValueProxy<T, ?> getProxy() {
			return proxy;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}

	/** The default cell renderer of the host's tables. */
	public static class FJTableCellRenderer extends DefaultTableCellRenderer {
	}

	/** The list of row objects shown by the table. */
	public class FJTableModel extends AbstractTableModel {
		private final List<T> dataList = new ArrayList<T>();

		public List<T> getDataList() {
			return dataList;
		}

		public void addAll(Collection<T> items) {
			dataList.addAll(items);
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return dataList.size();
		}

		@Override
		public int getColumnCount() {
			return getFJColumnModel().getColumnCount();
		}

		@Override
		public Object getValueAt(int row, int column) {
			return column(column).getProxy().extract(dataList.get(row));
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setValueAt(Object value, int row, int column) {
			((ValueProxy<T, Object>) column(column).getProxy()).install(dataList.get(row), value);
			fireTableCellUpdated(row, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column(column).isEditable();
		}

		@SuppressWarnings("unchecked")
		private FJTableColumn<T> column(int modelIndex) {
			return (FJTableColumn<T>) getFJColumnModel().getColumnByModelIndex(modelIndex);
		}
	}

	/** The table's columns. */
	public static class FJTableColumnModel extends DefaultTableColumnModel {
		/** Replaces all columns by the given ones, in that order. */
		public void setAll(FJTableColumn<?>[] columns) {
			while (getColumnCount() > 0) {
				removeColumn(getColumn(0));
			}
			for (int i = 0; i < columns.length; i++) {
				columns[i].setModelIndex(i);
				addColumn(columns[i]);
			}
		}

		TableColumn getColumnByModelIndex(int modelIndex) {
			for (int i = 0; i < getColumnCount(); i++) {
				if (getColumn(i).getModelIndex() == modelIndex)
					return getColumn(i);
			}
			return getColumn(modelIndex);
		}
	}

	private final FJTableModel fjModel;

	public FJTable() {
		super();
		setAutoCreateColumnsFromModel(false);
		setColumnModel(new FJTableColumnModel());
		fjModel = new FJTableModel();
		setModel(fjModel);
	}

	@Override
	public FJTableModel getModel() {
		return fjModel;
	}

	public FJTableColumnModel getFJColumnModel() {
		return (FJTableColumnModel) getColumnModel();
	}

	public void setEditInitiationMode(EditInitiationMode mode) {
		editInitiationMode = mode;
	}

	/** In Easy mode a single click starts editing a cell. */
	@Override
	public boolean editCellAt(int row, int column, EventObject e) {
		if (editInitiationMode == EditInitiationMode.Easy && e instanceof java.awt.event.MouseEvent) {
			boolean result = super.editCellAt(row, column, null);
			if (getCellEditor() != null && getValueAt(row, column) instanceof Boolean) {
				// a click on a check box cell toggles it at once
				Object value = getValueAt(row, column);
				getCellEditor().cancelCellEditing();
				setValueAt(!((Boolean) value), row, column);
				return false;
			}
			return result;
		}
		return super.editCellAt(row, column, e);
	}
}
