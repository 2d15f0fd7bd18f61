package com.treestar.lib.gui.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Stand-in of the host's ColorMenu: a shared pop-up of colour swatches that tells its owner when
 * a colour is picked.
 */
public class ColorMenu extends JPopupMenu {
	/** Told when the user picks a colour. */
	public interface ColorMenuListener {
		void colorSelected();
	}

	private static ColorMenu gInstance;
	private static final Color[] kColors = { Color.white, Color.lightGray, Color.gray, Color.darkGray, Color.black,
			Color.red, Color.pink, Color.orange, Color.yellow, Color.green, Color.magenta, Color.cyan, Color.blue };

	private ColorMenuListener owner;
	private Color color = Color.black;
	private boolean useNoFill = false;
	private final JButton noFillButton = new JButton("No Fill");
	private Point selectedLocation = new Point();

	public static ColorMenu getInstance() {
		if (gInstance == null)
			gInstance = new ColorMenu();
		return gInstance;
	}

	private ColorMenu() {
		JPanel swatches = new JPanel(new GridLayout(0, 5, 2, 2));
		for (Color c : kColors) {
			JButton b = new JButton();
			b.setBackground(c);
			b.setOpaque(true);
			b.setBorder(BorderFactory.createLineBorder(Color.gray));
			b.setPreferredSize(new java.awt.Dimension(18, 18));
			b.addActionListener(e -> pick(c));
			swatches.add(b);
		}
		add(swatches);
		noFillButton.addActionListener(e -> pick(ColorUtil.kColorOfNoFill));
		add(noFillButton);
	}

	private void pick(Color c) {
		color = c;
		setVisible(false);
		if (owner != null)
			owner.colorSelected();
	}

	@Override
	public void show(Component invoker, int x, int y) {
		selectedLocation = new Point(x, y);
		noFillButton.setVisible(useNoFill);
		super.show(invoker, x, y);
	}

	public void setOwner(ColorMenuListener listener) {
		owner = listener;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
	}

	public void setUseNoFill(boolean b) {
		useNoFill = b;
	}

	public Point getSelectedLocation() {
		return selectedLocation;
	}
}
