/*
 * Orders populations into a chain. It starts at the population with the smallest primary statistic
 * (ties broken by the secondary statistic) and repeatedly steps to the nearest remaining one under
 * a weighted distance. The walk removes entries from the list passed to the constructor, so that
 * list is sorted and then emptied in place. It also keeps a padded running y range of the visited
 * populations, and that range shapes the distance weighting.
 */
package com.fensaza.plugins.cba.clustering;

import com.fensaza.plugins.cba.classes.PopulationCBA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PointConnector {
    /**
     * Running bounds of the visited populations. 0 means unset, so a bound that is exactly 0 is
     * replaced by the next value.
     */
    private double currentYMax = 0;
    private double currentYMin = 0;
    private double currentXMin = 0;
    private double currentXMax = 0;
    private PopulationCBA currentPopulation;
    private ArrayList<PopulationCBA> populations;
    private ArrayList<PopulationCBA> sortedPopulations = new ArrayList<>();

    /**
     * Requires at least one population, because get(0) throws on an empty list. Afterwards the
     * passed list is empty and getSortedPopulations holds every entry in walk order.
     */
    public PointConnector(ArrayList<PopulationCBA> populations) {
        this.populations = populations;

        populations.sort(Comparator.comparingDouble(PopulationCBA::getPrimaryParameterStatisticValue)
                .thenComparingDouble(PopulationCBA::getSecondaryParameterStatisticValue));

        PopulationCBA firstPopulation = populations.get(0);
        sortedPopulations = getPopulationsSortedByDistance(firstPopulation);
    }

    public ArrayList<PopulationCBA> getSortedPopulations() {
        return sortedPopulations;
    }

    /**
     * Greedy recursive step: moves the given population from populations to the end of
     * sortedPopulations and then recurses on the nearest remaining one. There is one call per
     * population.
     */
    private ArrayList<PopulationCBA> getPopulationsSortedByDistance(PopulationCBA firstPopulation) {
        if (populations.isEmpty()) {
            return sortedPopulations;
        }

        setCurrentPopulation(firstPopulation);
        populations.remove(firstPopulation);
        sortedPopulations.add(firstPopulation);

        if (populations.isEmpty()) {
            return sortedPopulations;
        }

        PopulationCBA closestPopulation = getClosestsPopulation();
        setCurrentPopulation(closestPopulation);

        return getPopulationsSortedByDistance(closestPopulation);
    }

    private void setCurrentPopulation(PopulationCBA population) {
        this.currentPopulation = population;
        setXValues();
        setYValues();
    }

    /**
     * Bounds are compared with the padded values, not the raw y values. Example: a first y of 5000
     * gives max 6000 and min 4000; a later y of 3500 is below 4000, so min becomes 2500; a y of
     * 5500 changes neither bound.
     */
    private void setYValues() {
        double yValue = currentPopulation.getSecondaryParameterStatisticValue();
        //noinspection ConstantConditions
        if (yValue > currentYMax || currentYMax == 0) {
            currentYMax = yValue + 1000d;
        }
        //noinspection ConstantConditions
        if (yValue < currentYMin || currentYMin == 0) {
            currentYMin = yValue - 1000d;
        }
    }

    /**
     * Same as setYValues, but without padding.
     */
    private void setXValues() {
        double xValue = currentPopulation.getPrimaryParameterStatisticValue();
        //noinspection ConstantConditions
        if (xValue > currentXMax || currentXMax == 0) {
            currentXMax = xValue;
        }
        //noinspection ConstantConditions
        if (xValue < currentXMin || currentXMin == 0) {
            currentXMin = xValue;
        }
    }

    /**
     * The weight named for y scales the x difference, and the weight named for x scales the y
     * difference. A candidate counts as far in y when it lies more than 500 below currentYMin, and
     * as lower in x when its x is more than 500 below the current x. The multipliers on dx and dy
     * are: far in y only, 0.8 and 0.9; lower in x only, 1 and 0.8; both, 0.9 and 0.7.
     */
    private double getWeightedEuclideanDistance(PopulationCBA comparePopulationCBA) {
        double xCompareValue = comparePopulationCBA.getPrimaryParameterStatisticValue();
        double xValue = currentPopulation.getPrimaryParameterStatisticValue();
        double yCompareValue = comparePopulationCBA.getSecondaryParameterStatisticValue();
        double yValue = currentPopulation.getSecondaryParameterStatisticValue();

        boolean isYFar = (yCompareValue + 500d) < currentYMin;
        boolean isXLess = xCompareValue < (xValue - 500d);

        double yWeight = isYFar ? 0.9 : 1f;
        double yWeightFinal = isXLess ? yWeight : 0.8;
        double xWeight = isYFar ? 0.9 : 0.8;
        double xWeightFinal = isXLess && isYFar ? 0.7 : xWeight;
        double distance = Math.sqrt(
                Math.pow(Math.abs(xValue - xCompareValue) * yWeightFinal, 2) +
                        Math.pow(Math.abs(yValue - yCompareValue) * xWeightFinal, 2)
        );

        // In this case dy is ignored. Example: dx = 1000 gives 1000 × 0.8 / 2 = 400, whatever dy
        // is.
        if (!isYFar && !isXLess) {
            // remove y as we want to find the closest on the bottom and y would add significant weight to populations way higher;
            distance = Math.sqrt(Math.pow(Math.abs(xValue - xCompareValue) * yWeightFinal, 2)) / 2;
        }

        return distance;
    }

    /**
     * Sorts the remaining list in place, highest primary statistic first, then returns the
     * smallest distance; among equal distances, the one picked follows the HashMap's iteration
     * order.
     */
    private PopulationCBA getClosestsPopulation() {
        HashMap<PopulationCBA, Double> distanceMap = new HashMap<>();

        // sort by primary value from highest to lowest
        populations.sort(Comparator.comparing(PopulationCBA::getPrimaryParameterStatisticValue).reversed());

        for (PopulationCBA comparePopulationCBA : populations) {
            double weightedEuclideanDistance = getWeightedEuclideanDistance(comparePopulationCBA);
            distanceMap.put(comparePopulationCBA, weightedEuclideanDistance);
        }

        return Collections.min(distanceMap.entrySet(), Comparator.comparing(Map.Entry::getValue)).getKey();
    }
}
