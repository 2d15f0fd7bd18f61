/*
 * Collects point indices in insertion order; add appends each index, duplicates included.
 */
package com.bd.fensaza.plugins.ns_plugins_common.flann.index;

import java.util.ArrayList;

public class Bucket {
    ArrayList<Integer> points = new ArrayList<Integer>();

    public void add(int pointIndex) { points.add(pointIndex); }
}
