package com.bd.fensaza.plugins.ns_plugins_common.flann.metric;

/*Base functor class for comparing two values */
public interface Metric {
    /**
     * Each metric gives a distance for two points or two scalars, as double or int.
     */
    public double distance(double[] a, double[] b);

    public double distance(double a, double b);

    public int distance(int[] a, int[] b);

    public int distance(int l1, int l2);

}
