package com.fensaza.plugins.config.dfly;

import com.fensaza.plugins.config.TrainingModelRunConfig;

public class DragonflyTrainingModelRunConfig extends TrainingModelRunConfig {

    public String taskName = "";  // The selected task name.

    /**
     * Create a model run configuration
     *
     */
    public DragonflyTrainingModelRunConfig(String name) {
        // No parent configuration is passed; the run is identified only by the given name.
        super(null);
        runName = name;
    }

    @Override
    public boolean isDragonfly() {
        return true;
    }
}
