/*
 * Deeplearning4j layer constraint that replaces the weight matrix "W" with a fixed pattern
 * whenever it is applied, discarding learned values: row j gets 1 in column 2j and -1 in column
 * 2j+1, and everything else is zero.
 */
package com.fensaza.plugins.hyperfinder.classifiers.polytope;

import java.util.HashSet;
import java.util.Set;

import org.deeplearning4j.nn.api.Layer;
import org.deeplearning4j.nn.api.layers.LayerConstraint;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;

public class OrthonormalConstraint implements LayerConstraint {
    private Set<String> params = new HashSet<String>();

    @Override
    public void applyConstraint(Layer layer, int i, int i1) {
        INDArray values = layer.getParam("W");
        if (values == null) {
            System.out.println("values==null");
            return;
        }
        double[][] orthogonalWeights = new double[(int) values.shape()[0]][(int) values.shape()[1]];

        // Needs at least twice as many columns as rows. For 2 rows and 4 columns the result is
        // [[1,-1,0,0],[0,0,1,-1]], so each input drives one pair of units with opposite signs.
        for (int j = 0; j < values.shape()[0]; j++) {
            orthogonalWeights[j][j * 2] = 1d;
            orthogonalWeights[j][j * 2 + 1] = -1d;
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
        OrthonormalConstraint out = new OrthonormalConstraint();
        Set<String> newParam = new HashSet<String>();
        newParam.addAll(params);
        out.setParams(newParam);
        return out;
    }

}
