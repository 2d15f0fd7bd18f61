/*
 * Creates statistic nodes for a population and attaches them to the workspace tree, refreshing
 * both the new statistic and its parent population.
 */
package com.fensaza.plugins.vdj.utilities;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;

public class StatisticsUtils {

    public StatisticsUtils() {

    }

    /**
     * Only CV and Median are handled: the CV node is attached to parentNode before it is returned,
     * the Median node is returned without being attached, and any other key gives null.
     */
    public static StatisticNode createStatistic(PopNode parentNode, GParameter parameter, StatKey statKey) {

        switch (statKey) {
            case CV: {
                StatisticNode statisticNodeCV = new StatisticNode(StatKey.CV, parameter.getName(), 50.0, "", parentNode.getWorkspace(), parentNode);
                addStatisticNode(parentNode, statisticNodeCV);
                return statisticNodeCV;
            }
            case Median: {
                return new StatisticNode(StatKey.Median, parameter.getName(), 50.0, "", parentNode.getWorkspace(), parentNode);
            }
        }
        return null;
    }

    /**
     * The statistic is linked and computed first; then the parent is marked dirty, linked again to
     * its own parent, updated and finally force-updated.
     */
    public static void addStatisticNode(PopNode n, StatisticNode s) {
        // Add the node
        n.addAnalysisNode(s);
        s.setDirty();
        s.setParent(n);
        s.updateIfDirty();

        // Update the parent population node
        n.setDirty();
        n.setParent(n.getParent());
        n.updateIfDirty();

        n.forceUpdate();

    }

    /**
     * Returns the result of StatKey.find, which is null when the name matches no key.
     */
    public static StatKey getStatKeyType(String statKeyType) {
        StatKey statKey = StatKey.find(statKeyType);
        if (statKey == null) {
            return statKey;
        }
        return statKey;
    }
    
}
