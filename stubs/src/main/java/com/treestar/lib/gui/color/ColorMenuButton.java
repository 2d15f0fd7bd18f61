package com.treestar.lib.gui.color;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * Stand-in of the host's ColorMenuButton: a button showing a colour; pressing it opens the
 * ColorMenu and the picked colour becomes the button's colour, reported to its action listeners.
 */
public class ColorMenuButton extends JButton implements MouseListener, ColorMenu.ColorMenuListener {
	private Color color = Color.black;
	private final boolean useNoFill;

	public ColorMenuButton(boolean useNoFill) {
		this.useNoFill = useNoFill;
		addMouseListener(this);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (color != null && color.getAlpha() > 0) {
			g.setColor(color);
			g.fillRect(4, 4, getWidth() - 8, getHeight() - 8);
		}
	}

	@Override
	public void colorSelected() {
		setColor(ColorMenu.getInstance().getColor());
		fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorSelected"));
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!isEnabled())
			return;
		ColorMenu menu = ColorMenu.getInstance();
		menu.setOwner(this);
		menu.setColor(color);
		menu.setUseNoFill(useNoFill);
		menu.show(this, 0, getHeight());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}
