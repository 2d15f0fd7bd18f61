/*
 * Run configuration for extraction that holds a listener and reports numEvents as its explain
 * event number; it passes null to the superclass.
 */
package com.fensaza.plugins.util.ml;

import com.fensaza.plugins.gui.dialogs.CVWExtractionListener;

public class ExtractionConfig extends ModelRunConfig
{
    public int numEvents;
    public CVWExtractionListener listener;

    public ExtractionConfig(CVWExtractionListener extractionListener)
    {
        super(null);
        this.listener = extractionListener;
    }

    @Override
    public int getExplainEventNumber()
    {
        return numEvents;
    }
}
