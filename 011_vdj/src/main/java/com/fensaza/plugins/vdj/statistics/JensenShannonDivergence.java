package com.fensaza.plugins.vdj.statistics;

/**
 * Jensen-Shannon divergence of two discrete distributions.
 */
public class JensenShannonDivergence {

    /**
     * Divergence of two normalised histograms of the same length: half the Kullback-Leibler
     * divergence of each from their mean, in bits (0 for equal, 1 for disjoint distributions).
     */
    public static double run(double[] p, double[] q) {
        double[] m = new double[p.length];
        // q must be at least as long as p; entries of q beyond p's length are ignored.
        for (int i = 0; i < p.length; i++) {
            m[i] = (p[i] + q[i]) / 2.0;
        }
        return (klDivergence(p, m) + klDivergence(q, m)) / 2.0;
    }

    private static double klDivergence(double[] p, double[] m) {
        double divergence = 0;
        for (int i = 0; i < p.length; i++) {
            // 0 * log(0) counts as 0
            if (p[i] != 0.0) {
                divergence += p[i] * Math.log(p[i] / m[i]);
            }
        }
        // Dividing by ln 2 gives bits: p = {1, 0}, q = {0, 1} gives m = {0.5, 0.5}, each KL 1,
        // result 1.
        return divergence / Math.log(2);
    }
}
