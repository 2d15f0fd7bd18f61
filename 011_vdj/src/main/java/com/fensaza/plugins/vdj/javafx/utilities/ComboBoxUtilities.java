/*
 * Static helpers for combo boxes: one blanks the button cell's text, and two move the selection
 * one step, wrapping around at either end.
 */
package com.fensaza.plugins.vdj.javafx.utilities;

import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixComboBox;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

public class ComboBoxUtilities {

	/**
	 * Replaces the button cell of the combo box with one that shows no text.
	 */
	public static void addComboBoxButtonCell(JFoenixComboBox comboBox) {
		comboBox.setButtonCell(new ListCell<Object>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				
				if(empty){
					setText("");
				}else{
					String titletext = "";
					setText(titletext);
				}
			}
		});
	}
	
	
	/**
	 * Moves forward, wrapping from the last item to the first; with three items, index 2 goes to
	 * 0. With nothing selected the index is -1, so item 0 is chosen.
	 */
	public static void nextItem(ComboBox combobox){

		int selectedIndex = combobox.getSelectionModel().getSelectedIndex();
		int maxIndex = combobox.getItems().size() -1;

		if(selectedIndex != maxIndex){
			combobox.getSelectionModel().select(selectedIndex + 1);
		}else{
			combobox.getSelectionModel().select(0);
		}
	}

	/**
	 * Moves back, wrapping from the first item to the last; with three items, index 0 goes to 2.
	 */
	public static void previousItem(ComboBox combobox){

		int selectedIndex = combobox.getSelectionModel().getSelectedIndex();
		int maxIndex = combobox.getItems().size() -1;

		if(selectedIndex != 0){
			combobox.getSelectionModel().select(selectedIndex - 1);
		}else{
			combobox.getSelectionModel().select(maxIndex);
		}
	}
}
