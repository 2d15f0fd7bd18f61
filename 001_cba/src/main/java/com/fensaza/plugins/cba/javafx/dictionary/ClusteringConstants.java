/*
 * Bounds for clustering settings: cluster counts from 2 to 100, and smoothing factors from 0.1 to
 * 0.9 with a default step of 0.1.
 */
package com.fensaza.plugins.cba.javafx.dictionary;

public class ClusteringConstants {

    public static final int MAX_CLUSTER_COUNT = 100;
    public static final int MIN_CLUSTER_COUNT = 2;
    public static final double MAX_SMOOTHING_FACTOR = 0.9;
    public static final double MIN_SMOOTHING_FACTOR = 0.1;
    public static final double DEFAULT_SMOOTHING_FACTOR_STEP = 0.1;
}
