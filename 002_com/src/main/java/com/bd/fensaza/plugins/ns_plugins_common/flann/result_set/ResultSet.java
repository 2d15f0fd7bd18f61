/*
 * Contract for collecting scored points: add points with a distance and index, check fullness,
 * read the worst distance.
 */
package com.bd.fensaza.plugins.ns_plugins_common.flann.result_set;

public interface ResultSet {

    public boolean full();

    public void addPoint(double dist, int index);

    public double worstDistance();
}
