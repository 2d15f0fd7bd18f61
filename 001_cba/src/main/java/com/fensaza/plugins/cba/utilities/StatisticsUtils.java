/*
 * Builds statistic nodes for a population node and attaches them. A node from createStatistic goes
 * to addStatisticNode, which adds it under the population and forces its value to be computed.
 */
package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;
import com.treestar.lib.i18n.StatKey;

public class StatisticsUtils {
    /**
     * Only Median and CV are built, each on the parameter's name within the parent's workspace;
     * any other key yields null, so callers must check before adding.
     */
    public static StatisticNode createStatistic(PopNode parentNode, GParameter parameter, StatKey statKey) {
        switch (statKey) {
            case Median:
                return new StatisticNode(StatKey.Median, parameter.getName(), 50, "",
                        parentNode.getWorkspace(), parentNode);
            case CV:
                return new StatisticNode(StatKey.CV, parameter.getName(), 50, "",
                        parentNode.getWorkspace(), parentNode);
            default:
                return null;
        }
    }

    public static void addStatisticNode(PopNode node, StatisticNode stat) {
        node.addAnalysisNode(stat);
        // Marking the node dirty first makes updateIfDirty compute its value now.
        stat.setDirty();
        stat.updateIfDirty();
    }
    public static StatKey getStatKeyType(String statKeyType) {
        StatKey statKey = StatKey.find(statKeyType);

        if (statKey == null) {
            return statKey;
        }

        return statKey;
    }
}
