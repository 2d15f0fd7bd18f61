/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.fensaza.plugins.vdj.vendors.igmt;

public class IGMTCellVDJ {

}
