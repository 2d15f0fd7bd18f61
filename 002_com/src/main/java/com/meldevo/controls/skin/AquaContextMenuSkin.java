/*
 * Gives the JavaFX context menu skin the AquaSkin marker type and keeps ContextMenuSkin's behavior
 * unchanged.
 */
package com.meldevo.controls.skin;

import javafx.scene.control.skin.ContextMenuSkin;

import javafx.scene.control.ContextMenu;

@SuppressWarnings("restriction")
public class AquaContextMenuSkin extends ContextMenuSkin implements AquaSkin {

	public AquaContextMenuSkin(ContextMenu contextMenu) {
		super(contextMenu);
	}
}
