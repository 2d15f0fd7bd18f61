/*
 * Precision, recall and F-measure of a boolean selection against labels. getFMeasure counts only
 * over points allowed by a restriction mask, and the constructor combines the two rates using the
 * shared static beta.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public class FStats {

	public final double precision;
	public final double recall;
	public final double FMeasure;
	public static double beta=1;
	
	public FStats (double precision, double recall) {
		super();
		this.precision = precision;
		this.recall = recall;
		// F-beta score: with beta=1, precision 0.5 and recall 1 give 2*0.5/1.5 ≈ 0.667. Non-finite
		// results, e.g. when both are 0 or either is NaN, become 0.
		double fm = (1+(beta*beta)) * ((precision*recall)/((precision*(beta*beta))+recall));
		if (Double.isFinite(fm) == false) {
			fm = 0d;
		}
		this.FMeasure = fm;
	}
	@Override
	public String toString() {
		return String.format("Recall=%f, Purity=%f, Fm=%f", recall,precision, FMeasure);
	}
	
	public static FStats getFMeasure (boolean[] classification, boolean[] polygonMembershipMask, boolean[] restriction_mask) {
		if ((classification.length != polygonMembershipMask.length) || (classification.length != restriction_mask.length)) {
			throw new IllegalArgumentException("Arrays of uneven length were provided:"+classification.length+", "+polygonMembershipMask.length+", "+restriction_mask.length);
		} 
		// The counters are atomic because the stream runs in parallel. Recall divides by all
		// positives inside the mask, and precision divides by all selected points; a zero
		// denominator gives NaN.
		AtomicInteger cntPosWithinSelected = new  AtomicInteger(0);
		AtomicInteger cntPosTotal = new AtomicInteger(0);
		AtomicInteger cntPointsSelected = new AtomicInteger(0);
		IntStream.range(0, classification.length).parallel()
		.filter(i -> restriction_mask[i]).parallel()
		.forEach(i -> {
			boolean inPol = polygonMembershipMask[i];
			if (classification[i]) {
				cntPosTotal.incrementAndGet();
			}
			if (inPol) {
				cntPointsSelected.incrementAndGet();

				if (classification[i]) {
					cntPosWithinSelected.incrementAndGet();
				}
			}
		});

		double recall = ((double)cntPosWithinSelected.get()/cntPosTotal.get());
		double precision = (double)cntPosWithinSelected.get()/cntPointsSelected.get();

		return new FStats(precision, recall);
	}


}
