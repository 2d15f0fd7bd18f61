/*
 * Declares an empty public class with no fields or methods.
 */
package com.fensaza.plugins.vdj.clustering;

public class ClusteringUtilities
{
}
