/*
 * Links a gated population node to either an analyte or a sample, along with a cluster index and
 * the statistic nodes for its primary and secondary parameters. Every value sits in a JavaFX
 * property so views can observe it. AnalyteCBA.clearNodes calls clearNodes to drop the two
 * statistics, while the node, owner and index stay. The two value getters read straight through to
 * their statistic node.
 */
package com.fensaza.plugins.cba.classes;

import com.treestar.fensaza.core.nodes.PopNode;
import com.treestar.fensaza.core.nodes.StatisticNode;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings("Duplicates")
public class PopulationCBA {

    private Property<PopNode> popNodeProperty = new SimpleObjectProperty<>(null);
    private Property<AnalyteCBA> analyteCBAProperty = new SimpleObjectProperty<>(null);
    private Property<SampleCBA> sampleCBAProperty = new SimpleObjectProperty<>(null);
    /**
     * Starts at 1 unless setClusterIndex changes it.
     */
    private IntegerProperty clusterIndex = new SimpleIntegerProperty(1);
    private Property<StatisticNode> primaryParameterStatistic = new SimpleObjectProperty<>(null);
    private Property<StatisticNode> secondaryParameterStatistic = new SimpleObjectProperty<>(null);

    public PopulationCBA(PopNode popNode) {
        popNodeProperty.setValue(popNode);
    }

    public PopulationCBA(PopNode popNode, AnalyteCBA analyteCBA) {
        popNodeProperty.setValue(popNode);
        analyteCBAProperty.setValue(analyteCBA);
    }

    /**
     * Links the population to a sample instead of an analyte; the analyte property then stays
     * null.
     */
    public PopulationCBA(PopNode popNode, SampleCBA sampleCBA) {
        popNodeProperty.setValue(popNode);
        sampleCBAProperty.setValue(sampleCBA);
    }

    /**
     * Falls back to an empty string while no node is set, so toString never returns null on that
     * account.
     */
    public String getName() {
        PopNode popNode = popNodeProperty.getValue();
        if (popNode != null) {
            return popNode.getName();
        }
        return "";
    }

    public int getClusterIndex() {
        return clusterIndex.get();
    }

    public void setClusterIndex(int clusterIndex) {
        this.clusterIndex.set(clusterIndex);
    }

    public StatisticNode getPrimaryParameterStatistic() {
        return primaryParameterStatistic.getValue();
    }

    /**
     * Needs the primary statistic to be set; after clearNodes, or before any set, this throws
     * NullPointerException.
     */
    public Double getPrimaryParameterStatisticValue() {
        return getPrimaryParameterStatistic().getValue();
    }


    public void setPrimaryParameterStatistic(StatisticNode statisticNode) {
        primaryParameterStatistic.setValue(statisticNode);
    }

    public StatisticNode getSecondaryParameterStatistic() {
        return secondaryParameterStatistic.getValue();
    }

    /**
     * Has the same precondition as the primary value getter, for the secondary statistic.
     */
    public Double getSecondaryParameterStatisticValue() {
        return getSecondaryParameterStatistic().getValue();
    }

    public void setSecondaryParameterStatistic(StatisticNode statisticNode) {
        secondaryParameterStatistic.setValue(statisticNode);
    }

    public Property<PopNode> getPopNodeProperty() {
        return popNodeProperty;
    }

    public PopNode getPopNode() {
        return popNodeProperty.getValue();
    }

    public void setPopNode(PopNode populationNode) {
        this.popNodeProperty.setValue(populationNode);
    }

    public AnalyteCBA getAnalyteCBA() {
        return analyteCBAProperty.getValue();
    }

    public void setAnalyteCBA(AnalyteCBA analyteCBA) {
        this.analyteCBAProperty.setValue(analyteCBA);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The node, analyte, sample and cluster index are kept, so the population can receive new
     * statistics later.
     */
    public void clearNodes() {
        this.primaryParameterStatistic.setValue(null);
        this.secondaryParameterStatistic.setValue(null);

    }
}
