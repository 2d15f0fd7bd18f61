package com.fensaza.plugins.gui;

import com.treestar.lib.gui.color.ColorMenuButton;
import com.treestar.lib.gui.color.ColorUtil;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Color button for one channel that adds a shift click shortcut for the no fill color.
 */
public class CellViewColorMenuButton extends ColorMenuButton
{
	public ImageFilterToolController controller;
	
	/**
	 * Channel index passed back to the controller when the color changes.
	 */
	public int index;
	
	public CellViewColorMenuButton(boolean useNoFill, ImageFilterToolController ctlr, int i)
	{
		super(useNoFill);
		 this.controller = ctlr; this.index = i;
	}

	//
	// overriding this is necessary to allow for the "No Fill" color to be handled as a special case
	// We treat it as an actual color for the channel, so we need to go past filling the color in the
	// button to notifying the controller that the color has change
	//
	@Override
    public void mousePressed(MouseEvent event) 
    {
        int mod = event.getModifiersEx();
        boolean shift = (mod & KeyEvent.SHIFT_DOWN_MASK) != 0;
        // A shift click sets no fill on both the controller and the button without opening the
        // color menu.
        if (shift) 
        {
        	this.controller.setChannelColor(this.index, ColorUtil.kColorOfNoFill);
        	this.setColor(ColorUtil.kColorOfNoFill);
        }
        else
        {
        	// A plain click keeps the normal color menu behaviour.
        	super.mousePressed(event);
        }
    }
}
