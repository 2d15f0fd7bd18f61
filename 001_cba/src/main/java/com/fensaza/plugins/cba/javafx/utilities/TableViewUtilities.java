package com.fensaza.plugins.cba.javafx.utilities;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TableView;

public class TableViewUtilities {
    /**
     * Has an empty body, so calling it leaves the table unchanged.
     */
    public static void setAutoFitColumnContent(TableView tv) {
    }


    /**
     * The listener added here is attached again on each call, so repeated calls stack more
     * listeners on the same table.
     */
    public static void setDisableReorderColumns(TableView tv) {
        // The width listener currently performs no action
        tv.widthProperty().addListener((ChangeListener<Number>) (observable, oldWidth, newWidth) -> {
        });
    }

    /**
     * Hides the cell borders of the table.
     */
    public static void removeGridLines(TableView<?> tv) {
        tv.setStyle(tv.getStyle() + "-fx-table-cell-border-color: transparent;");
    }
}
