package com.bd.fensaza.plugins.ns_plugins_common.flann.metric;

import util.MatrixOp;

public class AngularMetric implements Metric {

    /**
     * Uses square roots only. It assumes x is in [-1, 1], or the roots get negative arguments and
     * give NaN; x = 1 gives 0.
     */
    private double acos(double x) { //approximation of acos()
        double a = Math.sqrt(2 + 2 * x);
        double b = Math.sqrt(2 - 2 * x);
        double c = Math.sqrt(2 - a);
        return (8 * c - b) / 3;
    }

    /**
     * Distance is the angle from the cosine of the two vectors, so vector length does not affect
     * it.
     */
    @Override
    public double distance(double[] a, double[] b) {
        // a and b are 1-D row arrays (not column as in Matlab), correspond to points in n-dimensions
        return acos(MatrixOp.getEuclideanCosine(a, b));
    }

    @Override
    public double distance(double a, double b) {
        // Only the double array form is supported; scalar and int calls always throw.
        throw new UnsupportedOperationException("Unsupported types");
    }

    @Override
    public int distance(int[] a, int[] b) {
        throw new UnsupportedOperationException("Unsupported types");
    }

    @Override
    public int distance(int a, int b) {
        throw new UnsupportedOperationException("Unsupported types");
    }

}
