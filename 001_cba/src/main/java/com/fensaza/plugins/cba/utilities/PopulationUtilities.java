package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.application.workspace.Workspace;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.GraphSpec;
import com.treestar.fensaza.core.Sample;
import com.treestar.fensaza.core.gates.RangeGate;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.lib.data.Range;
import com.treestar.lib.fjml.types.DisplayType;

/**
 * Creates the populations and graph specifications of the clustering step.
 */
public class PopulationUtilities {

    /**
     * Adds a child population of the parent gated on [min, max] of the parameter, with the gate
     * label at the default offset. Returns the new node, or null when it could not be made.
     */
    public static PopNode rangeGatePopulation(PopNode parentNode, GParameter parameter, String populationName, double min, double max) {
        // 0.3 is the default gate label offset.
        return rangeGatePopulation(parentNode, parameter, populationName, min, max, 0.3);
    }

    /**
     * Adds a child population of the parent gated on [min, max] of the parameter, with the gate
     * label at the given offset. Returns the new node, or null when it could not be made.
     */
    public static PopNode rangeGatePopulation(PopNode parentNode, GParameter parameter, String populationName, double min, double max, double offset) {
        try {
            RangeGate rangeGate = new RangeGate(parameter.getName(), new Range(min, max), offset);
            rangeGate.setUserDefined(false);
            GraphSpec spec = new GraphSpec(parameter.getName());
            Workspace ws = parentNode.getWorkspace();
            Sample sample = parentNode.getSample();
            // Nothing is added to the parent when it lacks a sample or workspace. The gate built
            // above is then dropped.
            if (sample == null || ws == null) {
                return null;
            }
            PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);
            // The node is attached and given its parent before updateIfDirty, so the update runs
            // with the parent in place.
            parentNode.addAnalysisNode(subrangeNode);
            subrangeNode.setDirty();
            subrangeNode.setParent(parentNode);
            subrangeNode.updateIfDirty();
            return subrangeNode;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The two-parameter pseudocolor plot of a population.
     */
    public static GraphSpec getPseudocolorGraphSpec(PopNode popNode, GParameter xParameter, GParameter yParameter) {
        return new GraphSpec(xParameter.getName(), yParameter.getName(), DisplayType.Pseudocolor);
    }

    /**
     * The one-parameter histogram of a population.
     */
    public static GraphSpec getUnivariateHistogramGraphSpec(PopNode popNode, GParameter xParameter) {
        return new GraphSpec(xParameter.getName());
    }
}
