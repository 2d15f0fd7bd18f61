package com.fensaza.plugins.vdj.javafx.tables;

import java.lang.reflect.Field;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Builds the columns of a table from the fields of its model class.
 */
public class ModelTableViewBuilder {

	/**
	 * Adds one column per field of the model class, in declaration order, named after the field
	 * (underscores shown as spaces); fields marked {@link IgnoreTable} are left out. A cell shows the
	 * field's observable value, or its text when the field is a plain value.
	 */
	public static <T> void buildUpon(Class<T> modelClass, TableView<T> tableView) {
		for (Field field : modelClass.getDeclaredFields()) {
			// Static fields and compiler-made synthetic fields, such as an inner class's outer
			// reference, get no column.
			if (field.isAnnotationPresent(IgnoreTable.class) || field.isSynthetic()
					|| java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Lets the cell factory read private fields.
			field.setAccessible(true);
			TableColumn<T, Object> column = new TableColumn<>(field.getName().replace("_", " "));
			// The field is read whenever the cell asks for its value; a plain value is not
			// observed, so later changes show only when the cell updates.
			column.setCellValueFactory(cellData -> cellValue(field, cellData.getValue()));
			tableView.getColumns().add(column);
		}
	}

	@SuppressWarnings("unchecked")
	private static ObservableValue<Object> cellValue(Field field, Object row) {
		try {
			Object value = field.get(row);
			if (value instanceof ObservableValue) {
				return (ObservableValue<Object>) value;
			}
			// A null field shows as an empty cell; the double cast is needed because the wrapper
			// holds a String.
			return (ObservableValue<Object>) (ObservableValue<?>) new ReadOnlyStringWrapper(value == null ? "" : value.toString());
		} catch (IllegalAccessException e) {
			// A field that can't be read shows as an empty cell.
			return (ObservableValue<Object>) (ObservableValue<?>) new ReadOnlyStringWrapper("");
		}
	}
}
