package com.treestar.fensaza.core.histogram;

import com.treestar.fensaza.application.engine.HistogramRequest;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.nodes.callbacks.AbstractQueryCallback;
import com.treestar.lib.xml.SElement;

/**
 * Stand-in of the host's callback of a 2D histogram query: computes the histogram that the
 * {@link HistogramRequest} asks for from the population's events.
 */
public class Histogram2DQueryCallback extends AbstractQueryCallback {

	private Histogram2D fHistogram;
	private int fNumEvents;

	/**
	 * A callback for a histogram of the sample.
	 */
	public Histogram2DQueryCallback(Sample sample) {
		super(sample, false);
	}

	@Override
	public void doCallback(SElement response) {
		if (response instanceof HistogramRequest) {
			HistogramRequest r = (HistogramRequest) response;
			int[] events = r.getPopNode().getEvents();
			fNumEvents = events.length;
			fHistogram = new Histogram2D(r.getPopNode().getSample(), r.getXParameter(), r.getYParameter(), events, r.getResolution(), r.getSmoothing());
		}
	}

	/**
	 * Returns the histogram, or null before the query is done.
	 */
	public Histogram2D getHistogram2d() {
		return fHistogram;
	}

	/**
	 * Returns the number of events of the population.
	 */
	public int getNumEvents() {
		return fNumEvents;
	}
}
