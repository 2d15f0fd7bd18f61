/*
 * Drives a Swing ProgressView from the search thread. Each bar and status setter queues its UI
 * change onto the event dispatch thread with invokeLater. The stop button's listener raises the
 * interrupted flag, which the search reads through isInterrupted. The done and interrupted flags
 * are read back by the caller.
 */
package com.fensaza.plugins.hyperfinder.gui.progress;

import javax.swing.SwingUtilities;

public class ProgressController {
    private ProgressView ui;
    private boolean done;

    private boolean interrupted;
    public boolean isInterrupted()
    {
        return interrupted;
    }
    public ProgressView getView()
    {
        return ui;
    }
    /**
     * The status text is queued through invokeLater, but the stop button is hidden directly on the
     * calling thread.
     */
    public void setDone(boolean done)
    {
        this.done = done;
        setStatus("Done");
        getView().getBtnStop().setVisible(false);
    }

    /**
     * The listener runs on the event thread. Besides raising the flag, it switches the bar to
     * indeterminate and shows a cancelling message until the search reacts.
     */
    public ProgressController(ProgressView progView)
    {
        ui = progView;
        // configure stop button to interrupt the algorithm
        ui.getBtnStop().addActionListener(e->{interrupted=true; setIndeterminate(true); setStatus("Cancelling...");});
    }
    public void setValue(final int val)
    {
    	SwingUtilities.invokeLater(()->ui.getProgressBar().setValue(val));
    }

    public void interruptSearch()
    {
        interrupted = true;
    }
    public void setStatus(String s)
    {
    	SwingUtilities.invokeLater(()->ui.getStatusBar().setText(s));
    }
    public boolean isAlgorithmDone()
    {
        return done;
    }

    public void setProgressText(String text)
    {
    	SwingUtilities.invokeLater(()->ui.getProgressBar().setString(text));
    }
    public void setIndeterminate(boolean indeterm)
    {
    	SwingUtilities.invokeLater(()->ui.getProgressBar().setIndeterminate(indeterm));
    }
    public void setProgressMax(int max)
    {
    	SwingUtilities.invokeLater(()->ui.getProgressBar().setMaximum(max));
    }
}
