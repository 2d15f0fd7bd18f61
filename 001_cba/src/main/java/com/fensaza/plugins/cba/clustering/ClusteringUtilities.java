/*
 * Declares an empty class with no fields or methods.
 */
package com.fensaza.plugins.cba.clustering;

public class ClusteringUtilities {

}
