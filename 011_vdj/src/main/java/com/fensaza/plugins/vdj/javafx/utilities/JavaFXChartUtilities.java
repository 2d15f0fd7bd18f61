package com.fensaza.plugins.vdj.javafx.utilities;

import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

/**
 * Tooltips and legend behaviour for the plugin's charts.
 */
public class JavaFXChartUtilities {

	/**
	 * Gives each bar a tooltip with its series, category and value.
	 */
	public static void addBarChartDataTooltips(XYChart<?, ?> chart) {
		for (XYChart.Series<?, ?> series : chart.getData()) {
			for (XYChart.Data<?, ?> data : series.getData()) {
				// No first line when the series has no name; the text is fixed now, so later value
				// changes are not reflected.
				String text = (series.getName() == null ? "" : series.getName() + "\n") + data.getXValue() + ": " + data.getYValue();
				// The node may be null until the chart draws the data; the listener installs the
				// tooltip when a node appears or is replaced.
				installTooltip(data.getNode(), text);
				data.nodeProperty().addListener((observable, oldNode, newNode) -> installTooltip(newNode, text));
			}
		}
	}

	/**
	 * Gives each slice a tooltip with its name and value.
	 */
	public static void addPieChartDataTooltips(PieChart chart) {
		for (PieChart.Data data : chart.getData()) {
			String text = data.getName() + ": " + data.getPieValue();
			installTooltip(data.getNode(), text);
			data.nodeProperty().addListener((observable, oldNode, newNode) -> installTooltip(newNode, text));
		}
	}

	/**
	 * Clicking a legend symbol hides or shows the bars of its series.
	 */
	public static void addLegendSymbolHideData(BarChart<String, Number> chart) {
		// Finds only legend items that exist at this call; series added later get no handler.
		for (Node legendItem : chart.lookupAll(".chart-legend-item")) {
			if (!(legendItem instanceof Label)) {
				continue;
			}
			// Legend labels carry the series name, which is how a click finds its series.
			String seriesName = ((Label) legendItem).getText();
			legendItem.setOnMouseClicked(event -> {
				for (XYChart.Series<String, Number> series : chart.getData()) {
					// Matched by name, so series sharing a name toggle together.
					if (seriesName != null && seriesName.equals(series.getName())) {
						for (XYChart.Data<String, Number> data : series.getData()) {
							if (data.getNode() != null) {
								// Each bar flips its own visibility, so a bar hidden elsewhere
								// shows again on the next click.
								data.getNode().setVisible(!data.getNode().isVisible());
							}
						}
					}
				}
			});
		}
	}

	private static void installTooltip(Node node, String text) {
		if (node != null) {
			Tooltip.install(node, new Tooltip(text));
		}
	}
}
