/*
 * Declares an empty base class with no fields or methods.
 */
package com.bd.fensaza.plugins.ns_plugins_common.flann.index;

public class BuildParamsBase {
}
