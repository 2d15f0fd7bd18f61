/*
 * Swing panel that shows one titled image per gate of the current GatingStrategy in a
 * GridBagLayout grid. setGatingStrategy creates a GatingStrategyRenderer for the strategy, and
 * updateGatingStrategy builds panels from the renderer's images on the calling thread. It then
 * swaps them into the panel on the Swing event thread.
 */
package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * The Class GatingStrategyView.
 */
public class GatingStrategyView extends JPanel {

	/**
	 * Null until setGatingStrategy runs; until then updateGatingStrategy does nothing.
	 */
	private GatingStrategyRenderer renderer;

	/** The GS. **/
	private com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy gs;

	/**
	 * Instantiates a new gating strategy view.
	 */
	public GatingStrategyView() {
		// four 400x400 images per row, with room for a title above each
		int height = Math.min(2, 1 + HyperfinderConfig.getInstance().DEFAULT_NUM_GATES / HyperfinderConfig.getInstance().biaxialPlotsPerRow);
		// Math.min caps the height at two rows. Each row is one plot plus 20 pixels for the title
		// label, and the width fits biaxialPlotsPerRow plots.
		setPreferredSize(new Dimension(HyperfinderConfig.getInstance().biaxialPlotsPerRow * (HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE),
				height * (HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE + 20)));

		setDoubleBuffered(false);
		setLayout(new GridBagLayout());
	}

	/**
	 * Sets the gating strategy.
	 *
	 * @param gs
	 *            the new gating strategy
	 */
	public void setGatingStrategy(com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy gs) {
		// Each call builds a new renderer, which registers itself as a listener on gs.
		this.renderer = new GatingStrategyRenderer(gs);
		this.gs = gs;
		updateGatingStrategy();
	}

	/**
	 * Update gating strategy.
	 */
	public synchronized void updateGatingStrategy() {
		if (renderer == null)
			return;

		// panels for each of the gating strategy's gates
		ArrayList<JPanel> newPanels = new ArrayList<>();
		// Rendering happens here, outside the event thread, and only the finished panel list is
		// handed to invokeLater.
		for (int i = 0; i < gs.size(); i++) {
			Image img = renderer.getImage(i);

			int limit = 25;
			
			// With " :: " present, the text after the first separator is kept, so "A :: B" gives
			// "B". Names longer than 25 characters are cut to 25 plus "...".
			String gateName1 = gs.getGates()[i].paramName1.split(" :: ")[gs.getGates()[i].paramName1.contains(" :: ")?1:0];
			if (gateName1.length() > limit)
				gateName1 = gateName1.substring(0, limit) + "...";
			String gateName2 = gs.getGates()[i].paramName2.split(" :: ")[gs.getGates()[i].paramName2.contains(" :: ")?1:0];
			if (gateName2.length() > limit)
				gateName2 = gateName2.substring(0, limit) + "...";
			String title = (i + 1) + ": " + gateName1 + " vs " + gateName2;

			JPanel pan = getImagePanel(title, img);
			newPanels.add(pan);
		}

		// add new panels
		SwingUtilities.invokeLater(() -> {
			int currImgX = 0;
			int currImgY = 0;
			// The old panels are removed first, so each update replaces the grid rather than
			// adding to it.
			removeAll();
			repaint();
			for (int j = 0; j < newPanels.size(); j++) {
				JPanel panel = newPanels.get(j);

				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = currImgX++;
				gbc.gridy = currImgY;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				// Columns wrap after biaxialPlotsPerRow. With 4 per row, panel 4 goes to column 0,
				// row 1.
				if (currImgX == HyperfinderConfig.getInstance().biaxialPlotsPerRow) {
					currImgX = 0;
					currImgY++;
				}
				gbc.anchor = GridBagConstraints.NORTHWEST;
				add(panel, gbc);
			}
			// Revalidating after the bulk add makes GridBagLayout lay out the new panels.
			invalidate();
			validate();
			repaint();
		});
	}

	/**
	 * Gets the image panel.
	 *
	 * @param title
	 *            the title
	 * @param img
	 *            the img
	 * @return the image panel
	 */
	private JPanel getImagePanel(String title, Image img) {

		JPanel pan = new JPanel();
		pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));

		JLabel labTit = new JLabel(title);
		labTit.setFont(new Font("Sans Serif", Font.PLAIN, 12));
		labTit.setName("Title");
		ImageIcon image = new ImageIcon(img);
		JLabel lblImg = new JLabel(image);
		lblImg.setName("Image");
		pan.add(labTit);
		pan.add(lblImg);

		pan.setBorder(new LineBorder(Color.GRAY, 1));
		return pan;
	}
}
