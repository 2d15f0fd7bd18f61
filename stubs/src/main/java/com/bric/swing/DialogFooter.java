package com.bric.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the outside Swing dialog library's DialogFooter: a dialog's bottom row with the
 * left-hand controls on the left, an optional component in the middle and the dismiss buttons on
 * the right.
 */
public class DialogFooter extends JPanel {

	/**
	 * @param leftControls controls shown at the left edge
	 * @param dismissControls buttons shown at the right edge
	 * @param autoClose unused here: the buttons' own actions close the dialog
	 * @param middle optional component between the two groups, may be null
	 * @param reverseOrder whether the dismiss buttons are laid out in reverse order
	 */
	public DialogFooter(JComponent[] leftControls, JComponent[] dismissControls, boolean autoClose, JComponent middle, boolean reverseOrder) {
		super(new BorderLayout());
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent c : leftControls) {
			left.add(c);
		}
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < dismissControls.length; i++) {
			right.add(dismissControls[reverseOrder ? dismissControls.length - 1 - i : i]);
		}
		add(left, BorderLayout.WEST);
		if (middle != null) {
			add(middle, BorderLayout.CENTER);
		}
		add(right, BorderLayout.EAST);
	}
}
