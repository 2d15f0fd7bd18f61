/*
 * Shows the selected training run's loss and accuracy plot images, each scaled to 420 by 280
 * pixels, in two labels under a collapsible heading. makeSubPanel must run first to create the
 * labels. After that, updateSelectedModelInfo refreshes their icons from the run currently
 * selected in the parent prediction panel.
 */
package com.fensaza.plugins.gui.panels.ml.prediction;

import com.fensaza.plugins.gui.ML_GUI_Mgr;
import com.fensaza.plugins.gui.panels.ml.ML_LabelPanel;
import com.fensaza.plugins.gui.panels.ml.ML_Subpanel;
import com.fensaza.plugins.gui.panels.ml.NeuralNetPredictionPanel;
import com.fensaza.plugins.model.ml.ML_TrainingRun;
import com.treestar.lib.gui.GuiFactory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PredictionPlotsPanel extends ML_Subpanel {

	/**
	 * Both labels are created in makeSubPanel and stay null until it runs, so
	 * updateSelectedModelInfo depends on that call having happened first.
	 */
	private JLabel lossCurvesPanel;
	private JLabel accuracyCurvesPanel;

	public PredictionPlotsPanel(NeuralNetPredictionPanel parent, boolean initExpanded) {
		super(parent, initExpanded, false);
	}

	protected ML_LabelPanel makeLabelPanel(final boolean initExpanded) {
		String tip = null;
		return new ML_LabelPanel("Show Training and Validation Plots", tip, this, initExpanded, true);
	}

	protected JComponent makeSubPanel(boolean initExpanded) {
		Dimension dim = new Dimension(420,280);
		this.lossCurvesPanel = new JLabel();
		GuiFactory.setSizes(lossCurvesPanel, dim);
		this.accuracyCurvesPanel = new JLabel();
		GuiFactory.setSizes(accuracyCurvesPanel, dim);
		ML_GUI_Mgr.setAlignments(lossCurvesPanel, accuracyCurvesPanel);
		JPanel panel = makePanel(true);
		panel.add(lossCurvesPanel);
		panel.add(accuracyCurvesPanel);
		return panel;
	}

	/**
	 * With no selected run, both icons are cleared. Otherwise each plot file that exists is read,
	 * scaled and set, while a null file leaves that label's earlier icon in place. Reading stops
	 * at the first IOException, so a failed loss image also skips the accuracy image.
	 */
	public void updateSelectedModelInfo() {
		ML_TrainingRun selectedModel = getNeuralNetPredictionPanel().selectedModel;
		if (selectedModel == null) {
			lossCurvesPanel.setIcon(null);
			accuracyCurvesPanel.setIcon(null);
			return;
		}
		try {
			// Matches the label size set in makeSubPanel so the icon fills its label; the aspect
			// ratio is not kept, so an 800 by 800 plot is squashed to 420 by 280.
			int newW = 420;
			int newH = 280;

			File lossCurve = selectedModel.getLossCurvesFile();
			if (lossCurve != null) {
				BufferedImage lossImage = ImageIO.read(lossCurve);
				int w = lossImage.getWidth();
				int h = lossImage.getHeight();
				BufferedImage newImage = new BufferedImage(newW, newH, lossImage.getType());
				Graphics2D g2d = newImage.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Maps the whole w by h source rectangle onto the 420 by 280 target, using the
				// bilinear smoothing hint set just before.
				g2d.drawImage(lossImage, 0, 0, newW, newH, 0, 0, w, h, null);
				g2d.dispose();
				lossCurvesPanel.setIcon(new ImageIcon(newImage));
			}
			
			File accCurve = selectedModel.getAccuracyCurvesFile();
			if (accCurve != null) {
				BufferedImage accImage = ImageIO.read(accCurve);
				int w = accImage.getWidth();
				int h = accImage.getHeight();
				BufferedImage newImage = new BufferedImage(newW, newH, accImage.getType());
				Graphics2D g2d = newImage.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.drawImage(accImage, 0, 0, newW, newH, 0, 0, w, h, null);
				g2d.dispose();
				accuracyCurvesPanel.setIcon(new ImageIcon(newImage));
			}
	
		} catch (IOException e) {
			// Ignore
		}

	}

}
