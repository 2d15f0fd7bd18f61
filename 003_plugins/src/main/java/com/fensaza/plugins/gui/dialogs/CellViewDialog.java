/*
 * Abstract base for dialogs owned by a frame, either modal or modeless, that gives subclasses a
 * shared set of fonts and a shared text row height.
 */
package com.fensaza.plugins.gui.dialogs;

import com.treestar.lib.gui.FontUtil;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class CellViewDialog extends JDialog
{
	/**
	 * These fonts are static and not final, so reassigning one changes it in every subclass dialog
	 * at once.
	 */
	protected static Font labelFont = new Font("SansSerif", Font.BOLD, 14);
	protected static Font textFont = FontUtil.SansSerif14;
	protected static Font msgFont = new Font("SansSerif", Font.ITALIC, 14);
	protected static Font infoFont = FontUtil.SansSerifItal12;
	protected static final int TEXT_HEIGHT = 30;
	
	public CellViewDialog(JFrame frame, String title, boolean modal)
	{
		super(frame, title, modal);
	}
	
}
