package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;

import javax.swing.SwingUtilities;

/**
 * The Class GatingStrategyController.
 */
public class GatingStrategyController {
		
	/** The gating strategy. **/
	private GatingStrategy gatingStrategy;
	
	/** The view. **/
	private GatingStrategyView view;

	/**
	 * Gets the view.
	 *
	 * @return the view.
	 */
	public GatingStrategyView getView() {
		return view;
	}

	/**
	 * Instantiates a new gating strategy controller.
	 *
	 * @param gsView the gs view.
	 */
	public GatingStrategyController(GatingStrategyView gsView) {
		view = gsView;
	}
	
	/**
	 * Gets the gating strategy.
	 *
	 * @return the gating strategy.
	 */
	public GatingStrategy getGatingStrategy() {
		return gatingStrategy;
	}

	/**
	 * Sets the current gating strategy.
	 *
	 * @param gs the new current gating strategy.
	 */
	public void setCurrentGatingStrategy(GatingStrategy gs) {
		this.gatingStrategy = gs;
		// setGatingStrategy already calls updateGatingStrategy, so the view rebuilds twice here.
		view.setGatingStrategy(gs);
		view.updateGatingStrategy();
		
		// The listener fires off the Swing thread, so the redraw is handed to the event thread;
		// updateGatingStrategy then queues its own layout step again.
		this.gatingStrategy.addChangeListener((e)-> {
			SwingUtilities.invokeLater(() -> { view.updateGatingStrategy(); });
		} );
	}
	
}
