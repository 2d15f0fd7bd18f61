package com.treestar.lib.core;

/**
 * Stand-in of the host's external population algorithm contract: the same calls as a population
 * plug-in.
 */
public interface ExternalPopulationAlgorithmInterface extends PopulationPluginInterface {
}
