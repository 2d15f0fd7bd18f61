/*
 * Renders and caches one scatter-plot image per gate of a GatingStrategy. It listens to the
 * strategy, and on each change it recomputes the per-gate parent masks from the changed gate
 * onward and drops their cached images. getImage then paints an image lazily the first time each
 * index is requested. Gate i's mask restricts points to those inside every earlier gate. Painting
 * draws the masked points, the training and validation subsets, and the gate polygon, then flips
 * the result with Util.createFlipped.
 */
package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Class GatingStrategyRenderer.
 */
public class GatingStrategyRenderer implements ChangeListener {
	
	/** The images. **/
	private BufferedImage[] images = null;
	
	/** The parent gate masks. **/
	private boolean[][] parentGateMasks = null;
	
	/** The gating strategy. **/
	private final GatingStrategy gs;
	
	/**
	 * Instantiates a new gating strategy renderer.
	 *
	 * @param gs the gs
	 */
	public GatingStrategyRenderer(GatingStrategy gs) {
		// Registering before the arrays exist means a change fired during construction would reach
		// updateStarting while images is still null.
		this.gs = gs;	
		this.gs.addChangeListener(this);
		images = new BufferedImage[gs.size()];
		parentGateMasks = new boolean[gs.size()][];
		// Starting at 0 computes every mask, since no earlier entries exist to keep.
		updateStarting(0);
	}
	
	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public int size() {
		return gs.size();
	}

	/**
	 * Update starting.
	 *
	 * @param idx the idx
	 */
	private synchronized void updateStarting(int idx) {
		// Copying to the current gs.size() lets the arrays grow or shrink when gates are added or
		// removed; entries below idx keep their cached images and masks.
		BufferedImage[] images = Arrays.copyOf(this.images, gs.size());
		boolean[][] parentGateMasks = Arrays.copyOf(this.parentGateMasks, gs.size());
		
		
		// Every entry from idx onward is cleared, so getImage repaints those gates on the next
		// request.
		for(int i = idx; i < images.length; i++) {
			images[i] = null;
			parentGateMasks[i] = null;
		}
		
		
		for(int i = idx; i < gs.size(); i++) {
			// Gate 0 has no parent, so its mask admits every binned row.
			if(i == 0) {
				boolean[] mask = new boolean[gs.getBinner().getRowCount()];
				Arrays.fill(mask, true);
				parentGateMasks[i] = mask;
			} else {
				// Each mask builds on the previous one, so for i=2 the mask is all rows,
				// restricted by gate 0's membership and then by gate 1's. That is why it must run
				// in ascending order.
				parentGateMasks[i] = Util.andCopy(parentGateMasks[i-1], gs.getPolygonMembershipMask(i-1));
			}
		}
		
		// The fields are replaced only after every mask is built. This runs under the same lock as
		// getImage, which never sees a half-filled array.
		this.images = images;
		this.parentGateMasks = parentGateMasks;

	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Any ChangeEvent that is not a GatingStrategyChangeEvent makes this cast throw
		// ClassCastException.
		GatingStrategyChangeEvent evt = (GatingStrategyChangeEvent) e;
		updateStarting(evt.getFirstGateChanged());
	}

	/**
	 * Gets the image.
	 *
	 * @param idx the idx
	 * @return the image
	 */
	public synchronized BufferedImage getImage(int idx) {
		// idx must lie within 0 to size()-1. A null entry means it was never painted or was
		// cleared by updateStarting.
		if(images[idx] == null) {
			images[idx] = paintImage(gs.getBinner(), parentGateMasks[idx], "", gs.getGates()[idx]);
		}
		
		return images[idx];
	}
	
	/**
	 * Paint image.
	 *
	 * @param binner the binner
	 * @param parentGateMask the parent gate mask
	 * @param overlayText the overlay text
	 * @param pgr the pgr
	 * @return the buffered image
	 */
	private  BufferedImage paintImage(Binner binner, boolean[] parentGateMask, String overlayText, PolygonGateResult pgr) {
		
		BufferedImage imgBG = new BufferedImage(HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = imgBG.createGraphics();
		g2.fillRect(0, 0, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE);
		g2.setPaint(new Color(0, 0, 0, 50));
		// Binned column values are used directly as pixel coordinates, so they must fall within
		// the plot size to appear.
		int[][] binnedDS = binner.getBinnedColumns();

		int[][] subset = new int[2][];
		subset[0] = binnedDS[pgr.getColX()];
		subset[1] = binnedDS[pgr.getColY()];

		boolean[] validationSet = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_VALIDATION);
		boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);

		// at most 10000 points are drawn per layer
		int cnt = 0;
		// Each of the three passes counts only the points it draws and stops at MAX_PAINT_SUBSET,
		// so the cap takes the first qualifying rows in row order. A null mask admits every row.
		for (int i = 0; i < subset[0].length; i++) {
			if(cnt >= HyperfinderConfig.getInstance().MAX_PAINT_SUBSET) break;
			if (parentGateMask == null || parentGateMask[i]){
				cnt++;
				int px = subset[0][i];
				int py = subset[1][i];

				g2.drawRect(px, py, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT);
			}
		}
		
		cnt = 0;
		// Training points are drawn over the grey layer, and validation points over both, so where
		// a point belongs to both sets the validation colour wins.
		g2.setPaint(HyperfinderConfig.getInstance().TRAINING_SET_DOT_COLOR);
		for (int i = 0; i < subset[0].length; i++) {
			if(cnt >= HyperfinderConfig.getInstance().MAX_PAINT_SUBSET) break;
			if ((parentGateMask == null || parentGateMask[i]) && classification[i]) {
				cnt++;
				int px = subset[0][i];
				int py = subset[1][i];
				g2.drawRect(px, py, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT);
			}
		}

		cnt = 0;
		g2.setPaint(HyperfinderConfig.getInstance().VALIDATION_SET_DOT_COLOR);
		for (int i = 0; i < subset[0].length; i++) {
			if(cnt >= HyperfinderConfig.getInstance().MAX_PAINT_SUBSET) break;
			if ((parentGateMask == null || parentGateMask[i]) && validationSet[i]) {
				cnt++;
				int px = subset[0][i];
				int py = subset[1][i];
				g2.drawRect(px, py, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT, HyperfinderConfig.getInstance().BIAXIAL_PLOT_DOT);
			}
		}

		BufferedImage img = new BufferedImage(HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE, HyperfinderConfig.getInstance().BIAXIAL_PLOT_SIZE,
				BufferedImage.TYPE_INT_ARGB);
		g2 = img.createGraphics();

		// The dots are copied onto a second image so that the gate shapes are drawn on top of
		// them.
		g2.drawImage(imgBG, 0, 0, null);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		
		g2.setPaint(Color.BLUE);
		// The centroid is truncated to int and marked by a 5x5 square whose top-left corner is at
		// the centroid.
		g2.drawRect((int)pgr.getCentroid()[0], (int)pgr.getCentroid()[1], 5, 5);
		if(pgr.getOldPolygon() != null) {
			g2.setPaint(HyperfinderConfig.getInstance().OLD_GATE_COLOR);
			g2.setStroke(new BasicStroke(2));
			g2.draw(pgr.getOldPolygon());
		}
		g2.setPaint(HyperfinderConfig.getInstance().INITIAL_GATE_COLOR);
		g2.setStroke(new BasicStroke(2));
		g2.draw(pgr.getPolygon());
		
		// Each vertex gets a 3x3 square from x-1 to x+1, centred on the vertex.
		for(int i = 0; i < pgr.getPolygon().npoints; i++) {
			int x = pgr.getPolygon().xpoints[i];
			int y = pgr.getPolygon().ypoints[i];
			g2.drawRect(x-1,y-1,3,3);
		}
		
		// The overlay text is drawn on the flipped copy, so the flip does not affect it.
		BufferedImage bi = Util.createFlipped(img);
		g2 = bi.createGraphics();
		g2.setPaint(Color.black);
		g2.setPaint(Color.BLACK);
		g2.drawString(overlayText, 10, 20);
		
		return bi;
	}

	
}
