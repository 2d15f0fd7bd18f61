package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;

/**
 * The Class GatingStrategyControllerFX.
 */
public class GatingStrategyControllerFX {

	/** The gating strategy. */
	private GatingStrategy gatingStrategy;

	/** The view. */
	private GatingStrategyViewFX view;

	/**
	 * Gets the view.
	 *
	 * @return the view
	 */
	public GatingStrategyViewFX getView() {
		return view;
	}

	/**
	 * Sets the view.
	 * @param gsView
	 *            the gs view
	 */
	public synchronized void setView(GatingStrategyViewFX gsView) {
		view = gsView;
		// a strategy set before the view was built on the JavaFX thread is shown now
		if (gatingStrategy != null) setCurrentGatingStrategy(gatingStrategy);
	}

	/**
	 * Gets the gating strategy.
	 *
	 * @return the gating strategy
	 */
	public GatingStrategy getGatingStrategy() {
		return gatingStrategy;
	}

	/**
	 * Sets the current gating strategy and updates the view.
	 * Listens for future updates.
	 *
	 * @param gs
	 *            the new current gating strategy
	 */
	public synchronized void setCurrentGatingStrategy(GatingStrategy gs) {
		this.gatingStrategy = gs;
		if (view == null) return; // setView shows it
		// The view builds a new renderer for gs here, which registers its own listener on the
		// strategy.
		view.setGatingStrategy(gs);
		view.updateGatingStrategy();

		// Unlike the Swing controller, this calls straight through; the view itself defers the
		// scene change to the JavaFX thread with Platform.runLater.
		this.gatingStrategy.addChangeListener((e) -> {
			view.updateGatingStrategy();
		});
	}

}
