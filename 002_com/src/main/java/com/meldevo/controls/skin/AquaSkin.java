package com.meldevo.controls.skin;

/**
 * Marker interface for Aqua skins.
 */
public interface AquaSkin {

}
