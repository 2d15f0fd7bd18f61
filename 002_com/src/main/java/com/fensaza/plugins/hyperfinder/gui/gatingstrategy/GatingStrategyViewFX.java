/*
 * JavaFX GridPane that shows one titled image per gate of the current GatingStrategy, each with a
 * subtitle giving the validation recall, purity and F-measure. setGatingStrategy creates a
 * GatingStrategyRenderer, and updateGatingStrategy builds VBox panels from its images on the
 * calling thread. The panels are then placed into the grid through Platform.runLater, because
 * scene-graph changes belong on the JavaFX thread.
 */
package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;
import com.fensaza.plugins.hyperfinder.util.OsCheck;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The Class GatingStrategyViewFX.
 */
public class GatingStrategyViewFX extends GridPane {

	/** The renderer. **/
	private GatingStrategyRenderer renderer;

	/** The gating strategy. **/
	private GatingStrategy gs;

	/**
	 * Sets the gating strategy, then updates the view.
	 *
	 * @param gs
	 *            the gating strategy
	 */
	public void setGatingStrategy(GatingStrategy gs) {
		// A new renderer is built for each strategy and registers itself as a listener on gs.
		renderer = new GatingStrategyRenderer(gs);
		this.gs = gs;
		updateGatingStrategy();
	}

	/**
	 * Update gating strategy.
	 */
	public synchronized void updateGatingStrategy() {
		// Without a strategy there is nothing to draw, so the call returns quietly.
		if (renderer == null) {
			return;
		}
		// panels for each of the gating strategy's gates
		ArrayList<VBox> newPanels = new ArrayList<>();
		for (int i = 0; i < gs.size(); i++) {
			BufferedImage img = renderer.getImage(i);

			String fmString;
			FStats fStats = gs.getFMeasure_Validation(i);
			// Purity is the precision field. Each value is shown to three decimals, so 0.12345
			// reads 0.123.
			fmString = String.format("Recall=%.3f, Purity=%.3f, Fm=%.3f", fStats.recall, fStats.precision,
					fStats.FMeasure);

			int limit = 20;

			// The part after " :: " is kept when present. Then, if ") (" occurs, only the text up
			// to its first occurrence is kept, with ")" restored, so "X (a) (b)" becomes "X (a)".
			String gateName1 = gs.getGates()[i].paramName1.split(" :: ")[gs.getGates()[i].paramName1.contains(" :: ") ? 1 : 0];
			if(gateName1.contains(") (")){
				gateName1 = gateName1.split("\\) \\(")[0] + ")";
			} 
			// The pattern is greedy, so it removes everything from "(Comp" through the last "A)"
			// in the name. Only after this are names cut to 20 characters plus "...".
			gateName1 = gateName1.replaceAll("\\(Comp.*A\\)", "");
			if (gateName1.length() > limit) {
				gateName1 = gateName1.substring(0, limit) + "...";
			}
				
			String gateName2 = gs.getGates()[i].paramName2.split(" :: ")[gs.getGates()[i].paramName2.contains(" :: ") ? 1 : 0];
			if(gateName2.contains(") (")) {
				gateName2 = gateName2.split("\\) \\(")[0] + ")";
			} 
			gateName2 = gateName2.replaceAll("\\(Comp.*A\\)", "");
			if (gateName2.length() > limit) {
				gateName2 = gateName2.substring(0, limit) + "...";
			}
			String title = (i + 1) + ": " + gateName1 + " vs " + gateName2;

			VBox pan = getImagePanel(title, fmString, img);
			newPanels.add(pan);
		}

		// add new panels, four per row
		Platform.runLater(() -> {
			int currImgX = 0;
			int currImgY = 0;
			
			// The old children are cleared, so each update replaces the grid.
			getChildren().clear();

			for (int j = 0; j < newPanels.size(); j++) {

				VBox panel = newPanels.get(j);
				
				// The wrap is checked before each add, so with 4 per row, panels 0 to 3 go in row
				// 0 and panel 4 at column 0, row 1.
				if (currImgX == HyperfinderConfig.getInstance().biaxialPlotsPerRow) {
					currImgX = 0;
					currImgY++;
				}
				add(panel, currImgX++, currImgY);
			}
		});
		
	}

	/**
	 * Gets the image panel.
	 *
	 * @param title
	 *            the title
	 * @param subTitle
	 *            the sub title
	 * @param img
	 *            the img
	 * @return the image panel
	 */
	private VBox getImagePanel(String title, String subTitle, BufferedImage img) {

		VBox pan = new VBox();

		Label lblTit = new Label(title);
		Label lblSubtit = new Label(subTitle);

		// SwingFXUtils converts the AWT image into a new JavaFX WritableImage, since the second
		// argument is null.
		WritableImage imgFX = SwingFXUtils.toFXImage(img, null);
		Label lblImg = new Label();
		ImageView iv = new ImageView(imgFX);
		OsCheck.OSType os = OsCheck.getOperatingSystemType();
		// On macOS the view is scaled to 70 percent, so a 100-pixel-wide image shows at 70 pixels.
		// preserveRatio keeps the aspect ratio.
		if (os.equals(OsCheck.OSType.MacOS)) {
			iv.setFitWidth(imgFX.getWidth() * 0.7);
			iv.setFitHeight(imgFX.getHeight() * 0.7);
			iv.setSmooth(true);
		}
		iv.setPreserveRatio(true); 
		iv.setSmooth(true);
		// The ImageView sits as the graphic of a Label, which is stacked below the title and
		// subtitle.
		lblImg.setGraphic(iv);

		pan.getChildren().addAll(lblTit, lblSubtit, lblImg);
		pan.setBorder(new Border(
				new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, new CornerRadii(0), new BorderWidths(1))));

		return pan;
	}
}
