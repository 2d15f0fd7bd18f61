/*
 * JavaFX grid showing search progress. A status label runs across the top. The second row holds a
 * progress bar with a text label overlaid on it and a Stop button. A colour legend on the right
 * explains the training, validation and background colours. An empty, growing strut column pushes
 * the legend to the right edge. ProgressControllerFX attaches to the view and drives the bar, the
 * labels and the button.
 */
package com.fensaza.plugins.hyperfinder.gui.progress;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

public class ProgressViewFX extends GridPane {
    private Label statusBar;
    private ProgressBar progressBar;
    private Button btnStop;

    /**
     * Text drawn over the progress bar. It shares the bar's grid cell and is set through
     * setProgressText.
     */
    private Label progLabel = new Label();

    public Label getProgLabel() {
        return progLabel;
    }

    public Button getBtnStop() {
        return btnStop;
    }

    public ProgressViewFX() {
        // status bar label
        statusBar = new Label();

        //progress bar
        progressBar = new ProgressBar();
        // stop button
        btnStop = new Button("Stop");


        // legend
        VBox legend = new VBox();
        legend.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        legend.setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, new CornerRadii(0),new BorderWidths(1))));
        // Each legend entry uses a 20x20 coloured Pane as its label graphic, serving as a colour
        // swatch.
        Label legendGreen = new Label("target population training set (used for building gates)");
        Pane pane = new Pane();
        pane.setPrefSize(20,20);
        pane.setBackground(new Background(new BackgroundFill(Color.GREEN, CornerRadii.EMPTY, Insets.EMPTY)));
        legendGreen.setGraphic(pane);


        Label legendRed = new Label("target population validation set (used for computing recall, purity, F-measure)");
        pane = new Pane();
        pane.setPrefSize(20,20);
        pane.setBackground(new Background(new BackgroundFill(Color.RED, CornerRadii.EMPTY, Insets.EMPTY)));
        legendRed.setGraphic(pane);

        Label legendGrey = new Label("background (negative) population");
        pane = new Pane();
        pane.setPrefSize(20,20);
        pane.setBackground(new Background(new BackgroundFill(Color.GRAY, CornerRadii.EMPTY, Insets.EMPTY)));
        legendGrey.setGraphic(pane);
        legend.getChildren().addAll(legendGreen, legendRed, legendGrey);
        legend.setPrefWidth(500);
        legend.setMinWidth(400);
        // The status label spans columns 0 to 2 of row 0. The strut in column 2 spans both rows
        // and is the only node set to grow horizontally. Spare width therefore collects in the
        // strut, and the legend in column 3 stays at the right.
        add(statusBar,0,0,3,1);
        add(progressBar, 0, 1);
        add(btnStop, 1, 1);
        Pane strut = new Pane();
        add(strut, 2,1,1,2);

        add(legend, 3,0,1,2);
        GridPane.setHgrow(strut, Priority.ALWAYS);
        GridPane.setFillWidth(strut, true);
        GridPane.setHalignment(legend, HPos.RIGHT);
        GridPane.setMargin(btnStop, new Insets(5));
        GridPane.setMargin(progressBar, new Insets(5));

        // Added to cell (0,1) after the bar, so it is drawn on top of it. Its width is capped at
        // the bar's width and its text is centred, so the label stays centred over the bar.
        add(progLabel, 0,1);
        progLabel.maxWidthProperty().bind(progressBar.widthProperty());
        GridPane.setMargin(progLabel, new Insets(5));
        GridPane.setHalignment(progLabel, HPos.CENTER);
        progLabel.setTextAlignment(TextAlignment.CENTER);
        progLabel.setAlignment(Pos.CENTER);
        GridPane.setMargin(progressBar, new Insets(5));
        // Copies the stop button's preferred-height setting as it stands now, before the button
        // has been laid out.
        progressBar.setPrefHeight(btnStop.getPrefHeight());
        progressBar.setPrefWidth(350);
    }


    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getStatusBar() {
        return statusBar;
    }
}
