package com.fensaza.plugins.hyperfinder.gui.gatingstrategy;

import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;

import javax.swing.event.ChangeEvent;

/**
 * Used to signal updates to gating strategy.
 * 
 *
 */
public class GatingStrategyChangeEvent extends ChangeEvent {
	
	/** The First gate changed. **/
	private final int firstGateChanged;
	
	/**
	 * Instantiates a new gating strategy change event.
	 *
	 * @param source the gating strategy.
	 * @param firstGateChanged the first gate changed.
	 */
	public GatingStrategyChangeEvent(GatingStrategy source, int firstGateChanged) {
		// The source is the strategy itself, so listeners can cast getSource() back to
		// GatingStrategy; the index tells them which gates onward need redrawing.
		super(source);
		this.firstGateChanged = firstGateChanged;
	}

	/**
	 * Gets the first gate changed.
	 *
	 * @return the first gate changed.
	 */
	public int getFirstGateChanged() {
		return firstGateChanged;
	}

}
