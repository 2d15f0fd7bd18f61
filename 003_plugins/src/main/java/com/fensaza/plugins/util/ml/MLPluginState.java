/*
 * Named stages for a plugin's state during training and prediction.
 */
package com.fensaza.plugins.util.ml;

public enum MLPluginState
{
    Start,
    Ready,
    Training,
    Predicting,
    Predicted,
    Updating,
}
