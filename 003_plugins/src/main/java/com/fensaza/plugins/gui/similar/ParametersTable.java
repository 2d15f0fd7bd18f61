/*
 * A two-column table of Parameter rows: a narrow checkbox column bound to each row's selected
 * flag, and a name column that shows toString and ignores edits. Single-click editing writes ticks
 * straight into the Parameter objects through the visibility proxy. Each write recomputes the
 * header checkbox, which is ticked only when the list is non-empty and every row is ticked.
 * Clicking that header toggles all rows at once. getSelected and setSelected read and write rows
 * by parameter name, and refresh redraws the header and fires a full data-change event.
 */
package com.fensaza.plugins.gui.similar;

import com.treestar.lib.gui.FJTable;
import com.treestar.lib.gui.swing.FJCheckBox;
import com.treestar.lib.gui.table.CheckBoxCell;
import com.treestar.lib.models.ValueProxy;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Table holding parameters (name) where the user can choose 1 or more that
 * he/she is interested in, using a checkbox column.
 *
 */
public class ParametersTable extends FJTable<Parameter> {

	protected FJTableColumn<Parameter> fVisColumn;
	protected FJTableColumn<Parameter> fNameColumn = new FJTableColumn<>(new ParameterNameProxy());
	
	protected class ParameterNameProxy implements ValueProxy<Parameter, String> {

		@Override
		public String extract(Parameter parameter) {
			return parameter.toString();
		}

		@Override
		public void install(Parameter parameter, String value) {
			// editing is disabled at this point
		}
	}

	protected class ParameterVisibilityProxy implements ValueProxy<Parameter, Boolean> {

		@Override
		public Boolean extract(Parameter parameter) {
			// A null row yields null rather than a Boolean.
			if (parameter == null)
				return null;
			return parameter.isSelected();
		}

		@Override
		public void install(Parameter parameter, Boolean selected) {
			parameter.setSelected(selected);			
			// Recomputes the header tick after each single-row change so that it keeps matching
			// the rows.
			revalidateHeaderState();
		}
	}

	public ParametersTable() {
		fNameColumn.setHeaderValue("Name");
		fNameColumn.setCellRenderer(new FJTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
														   Object value, boolean isSelected, boolean hasFocus, int row,
														   int column) {
				JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				return label;
			}
		});

		fVisColumn = new FJTableColumn<Parameter>(new ParameterVisibilityProxy());
		final CheckBoxCell headerRenderer = new CheckBoxCell();
		final JTableHeader header = getTableHeader();
		header.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() > 0)
					mouseHeaderClicked(header, event);
			}
		});
		fVisColumn.setHeaderRenderer(headerRenderer);

		fVisColumn.setCellRenderer(new CheckBoxCell() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
														   Object value, boolean isSelected, boolean hasFocus, int row,
														   int column) {
				FJCheckBox c = (FJCheckBox)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				return c;
			}
		});

		fVisColumn.setCellEditor(new CheckBoxCell() {

			@Override
			public Component getTableCellRendererComponent(JTable table,
														   Object value, boolean isSelected, boolean hasFocus, int row,
														   int column) {
				FJCheckBox c = (FJCheckBox)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				return c;
			}
		});

		// The checkbox column is fixed at 30 pixels and cannot be resized.
		int cellWidth = 30;
		fVisColumn.setEditable(true);
		fVisColumn.setMaxWidth(cellWidth);
		fVisColumn.setPreferredWidth(cellWidth);
		fVisColumn.setResizable(false);
		
		// Set the table's columns
		getFJColumnModel().setAll(new FJTableColumn<?>[]{fVisColumn, fNameColumn});

		/*
		 * Add option to edit on a single click
		 */
		setEditInitiationMode(EditInitiationMode.Easy);

		setShowGrid(false);
		
		// With no rows loaded yet, the header starts unticked.
		revalidateHeaderState();
	}
	
	// clicking the checkbox column header toggles all rows
	protected void mouseHeaderClicked(JTableHeader header, MouseEvent event) {
		// Index 0 is the checkbox column in the order the constructor sets.
		int columnIndex = header.columnAtPoint(event.getPoint());

		List<Parameter> dataList = getModel().getDataList();
		if (columnIndex == 0 && dataList.size() > 0) {
			// state is true only when no row is unticked, and each row is then set to !state. A
			// fully ticked list is therefore cleared, and any other list, such as two of three
			// ticked, becomes fully ticked.
			boolean state = !dataList.stream().filter(a -> !a.isSelected()).findAny().isPresent();
			dataList.forEach(a -> a.setSelected(!state));
			event.consume();
			refresh();
		} 
		
	}
	
	/**
	 * Returns the names of ticked rows in table order; Stream.toList gives an unmodifiable list.
	 */
	public List<String> getSelected(){
		return getModel().getDataList().stream()
				.filter(a->a.isSelected())
				.map(a->a.getName())
				.toList();
				
	}
	
	/**
	 * Afterwards, rows whose names appear in names are ticked and all others are unticked. Names
	 * with no matching row are ignored.
	 */
	public void setSelected(List<String> names){
		
		// deselect all first
		getModel().getDataList().stream().forEach(a->a.setSelected(false));
		
		// Select those in names
		getModel().getDataList().stream()
			.forEach(a->a.setSelected(names.contains(a.getName())));
					
		// The data-change event fired by refresh is what re-runs validateForm in
		// FindSimilarDialog.
		refresh();	
	}

	protected void revalidateHeaderState() {		
		// Until the constructor assigns fVisColumn, a call here only repaints the header.
		if (fVisColumn != null) {

			List<Parameter> dataList = getModel().getDataList();
			// For example, an empty list gives false, three rows with one unticked give false, and
			// three ticked rows give true.
			fVisColumn.setHeaderValue(dataList.isEmpty() ? false : !dataList.stream().filter(a -> !a.isSelected()).findAny().isPresent());
		}

		getTableHeader().invalidate();
		getTableHeader().repaint();
	}

	
	protected void refresh() {
		revalidateHeaderState();
		// A full data-change event makes every row repaint and lets model listeners see the bulk
		// change.
		getModel().fireTableDataChanged();
	}


}
