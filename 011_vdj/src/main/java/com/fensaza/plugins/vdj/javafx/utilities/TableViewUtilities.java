package com.fensaza.plugins.vdj.javafx.utilities;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Look and behaviour settings shared by the plugin's tables.
 */
public class TableViewUtilities {

	/**
	 * Keeps the columns in the order the code adds them: the user can not drag them around.
	 */
	public static void setDisableReorderColumns(TableView<?> tableView) {
		tableView.getColumns().forEach(column -> column.setReorderable(false));
		tableView.getColumns().addListener((ListChangeListener<TableColumn<?, ?>>) change -> {
			while (change.next()) {
				change.getAddedSubList().forEach(column -> column.setReorderable(false));
			}
		});
	}

	/**
	 * Hides the cell borders of the table.
	 */
	public static void removeGridLines(TableView<?> tableView) {
		tableView.setStyle(tableView.getStyle() + "-fx-table-cell-border-color: transparent;");
	}

	/**
	 * Lets the columns share the table's width, so their content fits without a horizontal scroll.
	 */
	public static void setAutoFitColumnContent(TableView<?> tableView) {
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	}
}
