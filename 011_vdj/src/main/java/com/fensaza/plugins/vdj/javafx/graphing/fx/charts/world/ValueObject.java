/*
 * Empty marker interface: it declares no methods for implementers to provide.
 */
package com.fensaza.plugins.vdj.javafx.graphing.fx.charts.world;

public interface ValueObject {
}
