/*
 * A table cell that edits a population's colour through a colour picker shown as its only content.
 * updateItem loads the row's colour into the picker. A new picker value is committed if an edit is
 * in progress and is also written straight onto the row's population.
 */
package com.fensaza.plugins.vdj.javafx.tables;

import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixColorPicker;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.paint.Color;

public class ColorPickerCell extends TableCell<PopulationVDJ, Color> {
	
	private JFoenixColorPicker colorPicker = new JFoenixColorPicker();

	public ColorPickerCell() {
		
		// A small, label-free, unanimated picker keeps the cell compact.
		colorPicker.setMaxWidth(30);
		colorPicker.setMaxHeight(30);
		colorPicker.setStyle("-fx-color-label-visible: false;");
		colorPicker.setDisableAnimation(true);
		// Runs on user picks and also whenever updateItem sets a different value. Filling a cell
		// therefore writes its colour back to the row's population and binds the picker's
		// visibility to that population's include property.
		colorPicker.valueProperty().addListener((ChangeListener<Color>) (ob, o, color)-> {
            
			if (color == null) {
				return;
			}
			
			if (isEditing()) {
				commitEdit(color);
			}
			
			TableRow<PopulationVDJ> tableRow = getTableRow();
			if (tableRow == null) {
				return;
			}
			
			PopulationVDJ populationVDJ = tableRow.getItem();
			
			if (populationVDJ == null) {
				return;
			}
			
			if (color != null) {
				populationVDJ.setColor(color);
			}
			
			colorPicker.visibleProperty().bind(populationVDJ.getIncludeProperty());
        });
		
		setGraphic(colorPicker);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		setEditable(true);
		
	}
	
	@Override
	public void startEdit() {

		super.startEdit();
		
		// Empty cells show no picker, so there is nothing to focus.
		if (isEmpty()) {
			return;
		}
		
		this.colorPicker.requestFocus();
	}
	
	@Override
	public void cancelEdit() {

		super.cancelEdit();
		
		
	}
	
	@Override
	public void commitEdit(Color newValue) {
		super.commitEdit(newValue);
	}
	
	@Override
	public void updateItem(Color item, boolean empty) {

		super.updateItem(item, empty);

		if (!isEmpty()) {
			colorPicker.setValue(item);
			setGraphic(colorPicker);
		} else {
			// An empty cell drops the picker graphic; it is set back when the cell is reused
			// for a non-empty row.
			setGraphic(null);
		}
	}
	
}
