/*
 * Deeplearning4j layer constraint that sparsifies the weight matrix "W": each time it is applied,
 * every column keeps only its largest-magnitude entries and the rest become zero. The number kept
 * comes from the static maxNumDim, which is shared by every instance and clone, so it must be set
 * before training starts.
 */
package com.fensaza.plugins.hyperfinder.classifiers.polytope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.deeplearning4j.nn.api.Layer;
import org.deeplearning4j.nn.api.layers.LayerConstraint;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

public class DimensionalityConstraint implements LayerConstraint {
    private Set<String> params = new HashSet<String>();
    /**
     * Must lie between 1 and the row count of W, because it indexes the sorted magnitudes of a
     * column.
     */
    public static int maxNumDim;

    @Override
    public void applyConstraint(Layer layer, int i, int i1) {
        INDArray values = layer.getParam("W");

        double[][] orthogonalWeights = new double[(int) values.shape()[0]][(int) values.shape()[1]];

        // keep only the maxNumDim largest absolute weights of each column
        for (int j = 0; j < values.shape()[1]; j++) {
            ArrayList<Double> alVal = new ArrayList<>();
            for (int k = 0; k < values.shape()[0]; k++) {
                double val = values.getDouble(k, j);
                alVal.add(Math.abs(val));
            }
            // Sorts in descending order, so with column [0.3, -0.9, 0.1, 0.5] and maxNumDim 2 the
            // threshold is 0.5, leaving [0, -0.9, 0, 0.5]. Entries tied with the threshold all
            // survive.
            alVal.sort((a, b) -> (int) Math.signum(b - a));
            for (int k = 0; k < values.shape()[0]; k++) {
                double val = values.getDouble(k, j);
                if (Math.abs(val) < alVal.get(maxNumDim - 1)) val = 0;
                orthogonalWeights[k][j] = val;
            }
        }
        values.assign(Nd4j.createFromArray(orthogonalWeights));
    }

    @Override
    public void setParams(Set<String> set) {
        if (set != null)
            params.addAll(set);
    }

    @Override
    public Set<String> getParams() {
        return params;
    }

    @Override
    public LayerConstraint clone() {
        DimensionalityConstraint out = new DimensionalityConstraint();
        Set<String> newParam = new HashSet<String>();
        newParam.addAll(params);
        out.setParams(newParam);
        return out;
    }

}
