package com.fensaza.plugins.vdj.javafx.tables;

import com.fensaza.plugins.vdj.classes.PopulationVDJ;
import com.fensaza.plugins.vdj.javafx.jfoenix.JFoenixRadioButton;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

/**
 * Table cell that includes or leaves out a population through a radio button bound to the
 * population's include property.
 */
public class RadioButtonCell extends TableCell<PopulationVDJ, Boolean> {

	private JFoenixRadioButton radioButton = new JFoenixRadioButton();
	private PopulationVDJ boundPopulation;

	/** A cell that shows only its radio button. */
	public RadioButtonCell() {
		setGraphic(radioButton);
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	}

	@Override
	public void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);

		// Cells are reused for other rows, so the previous population is unbound first; otherwise
		// one button would drive two populations.
		if (boundPopulation != null) {
			radioButton.selectedProperty().unbindBidirectional(boundPopulation.getIncludeProperty());
			boundPopulation = null;
		}

		TableRow<PopulationVDJ> tableRow = getTableRow();
		// A cell not yet in a row has no population and is treated as empty.
		PopulationVDJ populationVDJ = tableRow == null ? null : tableRow.getItem();
		if (empty || populationVDJ == null) {
			setGraphic(null);
			return;
		}

		// Kept so the next update can undo this binding.
		boundPopulation = populationVDJ;
		// The button first takes the population's current value, then the two follow each other.
		radioButton.selectedProperty().bindBidirectional(populationVDJ.getIncludeProperty());
		setGraphic(radioButton);
	}
}
