/*
 * Finds the rows of the processor's universe nearest to the selected image set. It first builds
 * one search point from the per-parameter median of the set's rows, then queries a vantage-point
 * tree built over all universe rows using Euclidean distance.
 */
package com.fensaza.plugins.model.similar;

import com.treestar.fensaza.application.embed.Neighbor;
import com.treestar.fensaza.application.embed.distance.EuclideanDistance;
import com.treestar.fensaza.application.embed.search.VPTreeKNNSearch;

import org.apache.commons.math3.stat.descriptive.rank.Median;

public class EuclideanKNN implements FindKNN {
	@Override
	public Neighbor[] findKNN(ImageSetProcessor isp) {

		VPTreeKNNSearch vts = new VPTreeKNNSearch();
		vts.init(isp.universe, EuclideanDistance.INSTANCE);

		int numParams = isp.parameterNames.size();
		int totalNumImageFiles = isp.universe.length;

		// create the search point for the selected image set
		double[] input = new double[numParams];
		for (int p = 0; p < numParams; p++) {
			// find the median for each parameter
			double[] v = new double[isp.inputImageSet.eventIds.size()];
			int k = 0;
			// imageSetIndices are row positions into universe, so each value read here is the set
			// member's value for parameter p.
			for (int index : isp.imageSetIndices) {
				v[k++] = isp.universe[index][p];
			}
			Median m = new Median();
			double d = m.evaluate(v);
			input[p] = d;
		}

		// The request is capped at the row count, so knnValue 50 with 30 rows asks for 30
		// neighbors.
		Neighbor found[] = vts.findKNN(input, Math.min(isp.knnValue, totalNumImageFiles));
		return found;
	}
}
