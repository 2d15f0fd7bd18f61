/*
 * JavaFX counterpart of the Swing progress controller. The view is attached later through setUi,
 * and until then every UI setter does nothing. Updates are queued with Platform.runLater. Absolute
 * progress values are turned into the 0..1 fraction the bar expects by dividing by progressMax.
 */
package com.fensaza.plugins.hyperfinder.gui.progress;

import javafx.application.Platform;

public class ProgressControllerFX {
    private ProgressViewFX ui;

    private boolean interrupted = false;
    private double progressMax = 1d;
    private boolean done = false;

    public boolean isInterrupted()
    {
       return interrupted;
    }
    public void setDone(boolean done)
    {
        this.done = done;
    }

    public void setUi(ProgressViewFX progView)
    {
        ui = progView;
        // configure stop button to interrupt the algorithm
        ui.getBtnStop().setOnAction(e->{interrupted=true; setIndeterminate(true); setStatus("Cancelling...");});
    }
    /**
     * For example, progressMax 200 and val 50 give 0.25. With the initial max of 1, a val of 1
     * already fills the bar.
     */
    public void setValue(final int val)
    {
        if(ui!=null)
        Platform.runLater(()->ui.getProgressBar().setProgress(val/progressMax));
    }

    public void interruptSearch()
    {
        interrupted = true;
    }
    public void setStatus(String s)
    {
        if (ui!=null) Platform.runLater(()->ui.getStatusBar().setText(s));
    }
    public boolean isAlgorithmDone()
    {
        return done;
    }

    public void setProgressText(String text)
    {
        if (ui!=null)
        Platform.runLater(()-> ui.getProgLabel().setText(text));
    }
    /**
     * The argument is not used; the bar is simply reset to 0.
     */
    public void setIndeterminate(boolean indeterm)
    {
        if (ui!= null)
            Platform.runLater(()->ui.getProgressBar().setProgress(0.0));
    }
    /**
     * Rescales so the absolute count survives a new maximum. A bar at 0.5 with max 100 gives
     * oldVal 50, and after max becomes 200 it is redrawn at 0.25. The current fraction is read on
     * the calling thread, not through runLater.
     */
    public void setProgressMax(int max)
    {
        if (ui!=null)
        {
            int oldVal = (int)(ui.getProgressBar().getProgress() * progressMax);
            progressMax = (double)max;
            setValue(oldVal);
        }
    }
}
