/*
 * Swing panel showing search progress. A status label runs across the top, a progress bar with a
 * stop button sits below it, and an HTML legend on the right explains the green training and red
 * validation colours. The panel only builds and exposes these components; ProgressController
 * updates them and wires the stop button.
 */
package com.fensaza.plugins.hyperfinder.gui.progress;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.LineBorder;

public class ProgressView extends JPanel {
    private JLabel statusBar;
    private JProgressBar progressBar = new JProgressBar();
    private JButton btnStop = new JButton("Stop search");

    public JButton getBtnStop() {
        return btnStop;
    }

    public ProgressView() {
         statusBar = new JLabel("<html><b>HyperFinder progress</b></html>");
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createLineBorder(Color.gray, 2));
            // The status label spans columns 0 to 2 in row 0 and stretches horizontally.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridheight=1;
            gbc.gridwidth=3;
            gbc.fill=GridBagConstraints.HORIZONTAL;
            gbc.weightx=1.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            add(statusBar, gbc);

            // The bar takes no extra width (weightx 0), so it keeps its preferred 260 pixels. The
            // stop button beside it has weightx 1 and absorbs the surplus.
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridheight=1;
            gbc.gridwidth=1;
            gbc.weighty=1;
            gbc.weightx=0.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            add(progressBar, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.gridheight=1;
            gbc.gridwidth=1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx=1.0;
            gbc.weighty=1;
            add(btnStop, gbc);

            // The legend sits at column 3 across both rows, anchored to the top right. ipadx and
            // ipady enlarge it by 5 pixels around its text.
            gbc = new GridBagConstraints();
            gbc.gridx = 3;
            gbc.gridy = 0;
            gbc.gridheight=2;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.weightx=1;
            gbc.weighty=1;
            gbc.ipadx=5;
            gbc.ipady=5;

            JLabel lbl = new JLabel("<html><b>Legend</b><br>" +
                    "<font color=\"#00BB00\"><b>GREEN</b></font>=training set (used for buiding gates), " +
                    "<font color=\"#FF0000\"><br><b>RED</b></font>=validation set (used for computing recall, precision, F-measure)");
            // setOpaque is needed for the white background to be painted, since a JLabel is
            // transparent by default.
            lbl.setBackground(Color.WHITE);
            lbl.setOpaque(true);
            lbl.setBorder(new LineBorder(Color.GRAY, 1));
            add(lbl,gbc);

            // The bar starts indeterminate with the text Initializing until the controller
            // supplies a maximum and a value.
            progressBar.setIndeterminate(true);
            progressBar.setString("Initializing");
            progressBar.setStringPainted(true);

            progressBar.setPreferredSize(new Dimension(260, 25));
            // The minimum size matches the preferred size so GridBagLayout, which falls back to
            // minimum sizes when space runs short, does not shrink the bar.
            progressBar.setMinimumSize(new Dimension(260, 25));
            btnStop.setPreferredSize(new Dimension(100,25));
    }


    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JLabel getStatusBar() {
        return statusBar;
    }
}
