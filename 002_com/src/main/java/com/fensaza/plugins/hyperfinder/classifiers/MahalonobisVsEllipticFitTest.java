/*
 * Declares an empty public class with no fields or methods.
 */
package com.fensaza.plugins.hyperfinder.classifiers;

public class MahalonobisVsEllipticFitTest {}
