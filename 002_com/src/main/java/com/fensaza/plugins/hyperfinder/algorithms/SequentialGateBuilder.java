/*
 * Builds a gating strategy in two stages: a polygon gate is fitted for every unordered pair of
 * columns, and gates are then chosen greedily, each round adding the candidate that raises the
 * training F-measure most. After each addition beyond the first, optimizeGateSequence tries
 * swapping or removing chosen gates, one change per pass, until nothing helps. Every stage reports
 * to a ProgressControllerFX and stops early once it is interrupted. Fitting and candidate scoring
 * run on parallel streams.
 */
package com.fensaza.plugins.hyperfinder.algorithms;

import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

public class SequentialGateBuilder {
    public PolygonGateResult[] prebuildPolygons(Binner binner, ProgressControllerFX controller, int numPolygonVertices) throws IllegalArgumentException {

        // An interruption here returns an empty array. A later interruption skips the remaining
        // pairs, so the result can hold fewer than all pairs.
        if (controller.isInterrupted()) return new PolygonGateResult[0];
        System.out.println("prebuildPolygons on " + Thread.currentThread().getName());

        boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);

        // Counts the column pairs i < j, which is n(n-1)/2; 5 columns give 10 gates, and that
        // total is the progress maximum.
        int maxGates = 0;
        for (int i = 0; i < binner.getColumnNames().length; i++) {
            for (int j = i + 1; j < binner.getColumnNames().length; j++) {
                maxGates++;
            }
        }

        int maxNumGates = maxGates;

        List<PolygonGateResult> lst = new ArrayList<>();
        controller.setProgressMax(maxNumGates);
        controller.setIndeterminate(false);
        AtomicInteger cntAI = new AtomicInteger(0);

        PolygonGateFitter gateFitter = new PolygonGateFitter(binner);
        // The outer index runs in parallel and the inner one sequentially, so each pair with
        // parIdx1 < parIdx2 is fitted once, but results arrive in no fixed order. Every fit uses
        // no parent mask and has carving on.
        IntStream.range(0, binner.getColumnNames().length).parallel().forEach(parIdx1 -> {
            IntStream.range(parIdx1 + 1, binner.getColumnNames().length).forEach(parIdx2 -> {
                if (controller.isInterrupted()) return;
                PolygonGateResult newPG = gateFitter.createPolygonRadial_RecallOptimization(parIdx1, parIdx2, classification, null, numPolygonVertices, true);

                // cntAI gives each finished fit a unique number across threads for the progress
                // display.
                int cnt = cntAI.incrementAndGet();
                // The list is shared by all worker threads, so additions are synchronized. Null
                // results are logged but still added, and selectGatesByGreedyImprovement filters
                // them out.
                synchronized (lst) {
                    if (newPG == null) System.err.println("Null PolygonGateResult: " + binner.getColumnNames()[parIdx1] + " vs " + binner.getColumnNames()[parIdx2]);
                    else if (newPG.getPolygon() == null) System.err.println("Null polygon: " + binner.getColumnNames()[parIdx1] + " vs " + binner.getColumnNames()[parIdx2]);
                    lst.add(newPG);
                }

                controller.setValue(cnt);
                controller.setProgressText(new StringBuilder().append(cnt).append("/").append(maxNumGates).toString());
                controller.setStatus(String.format("Creating polygon#" + cnt + ": %s vs %s", binner.getColumnNames()[parIdx1], binner.getColumnNames()[parIdx2]));
            });
        });

        return lst.toArray(new PolygonGateResult[lst.size()]);
    }


    public GatingStrategy selectGatesByGreedyImprovement(PolygonGateResult[] allPossibleGates, Binner gf, ProgressControllerFX progressController, GatingStrategyControllerFX gsController, int maxNumGates) throws IllegalArgumentException {
        System.out.println("selectGatesByGreedyImprovement on " + Thread.currentThread().getName());
        System.out.println("Number of candidate gates supplied: " + allPossibleGates.length);

        AtomicInteger numGates = new AtomicInteger(0);

        // The search starts from an empty strategy and FStats(0, 0); prevFMeas is the score the
        // next gate must beat.
        FStats prevFMeas = new FStats(0, 0);
        ArrayList<PolygonGateResult> availableGates = new ArrayList<>(Arrays.asList(allPossibleGates).stream().filter(a -> a != null).collect(Collectors.toList()));
        GatingStrategy gatingStrategy = new GatingStrategy(new PolygonGateResult[0], gf);

        gsController.setCurrentGatingStrategy(gatingStrategy);

        boolean improvement;
        // Rounds continue until the controller is interrupted, a round finds no qualifying gate,
        // or numGates reaches maxNumGates. numGates counts accepted additions and is not lowered
        // when optimizeGateSequence removes a gate.
        do {
            AtomicInteger cntAI = new AtomicInteger(0);
            System.out.println("Trying iteration #" + numGates);

            improvement = false;
            progressController.setProgressMax(availableGates.size());
            progressController.setIndeterminate(false);

            PolygonGateResult bestPGR = null;
            FStats bestFM = prevFMeas;

            // Each candidate is scored in parallel by tryAddGate against the current strategy, and
            // the pair with the highest FMeasure is kept. An empty pool gives null, which ends the
            // loop.
            Pair<FStats, PolygonGateResult> bestResult = availableGates.stream().parallel()
                    .map(newPG -> {
                        progressController.setValue(cntAI.incrementAndGet());
                        progressController.setProgressText(new StringBuilder().append(cntAI.get()).append("/").append(availableGates.size()).toString());

                        FStats fm = gatingStrategy.tryAddGate(newPG);
                        String status = String.format("Iteration#" + numGates.get() + " Trying gate: %s vs %s, F-meas=%s", newPG.paramName1, newPG.paramName2, fm.toString());
                        progressController.setStatus(status);
                        System.out.println(status);
                        return Pair.of(fm, newPG);
                    })
                    .max(Comparator.comparing(p -> p.getLeft().FMeasure))
                    .orElseGet(() -> {
                        return null;
                    });

            // A gate is accepted only if it beats the previous F-measure by more than
            // MIN_FMEAS_IMPROVEMENT in absolute terms.
            if (bestResult != null && bestResult.getKey().FMeasure > bestFM.FMeasure + HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT) {
                bestFM = bestResult.getLeft();
                bestPGR = bestResult.getRight();
            }

            if (bestPGR != null) {
                String.format("Iteration#" + numGates.get() + " Found best gate: %s vs %s, F-meas=%s", bestPGR.paramName1, bestPGR.paramName2, bestFM.toString());
                gatingStrategy.addGate(bestPGR);
                prevFMeas = bestFM;
                numGates.incrementAndGet();
                improvement = true;

                // From the second gate on, the strategy is refined by swaps and removals.
                // prevFMeas is then reset to the strategy's own training score, since the
                // refinement may have changed it.
                if (numGates.get() > 1) {
                    System.out.println("Trying to replace a gate with a better one");
                    optimizeGateSequence(availableGates.toArray(new PolygonGateResult[availableGates.size()]), gatingStrategy, progressController);
                    prevFMeas = gatingStrategy.getFMeasure_Training();
                }

                //regen available gates
                availableGates.clear();
                // The pool is rebuilt from all non-null gates minus those now in the strategy,
                // which brings back gates dropped during refinement. PolygonGateResult defines no
                // equals, so removeAll matches gates by identity.
                availableGates.addAll(Arrays.asList(allPossibleGates).stream().filter(a -> a != null).collect(Collectors.toList()));
                availableGates.removeAll(Arrays.asList(gatingStrategy.getGates()));
            } else {
                System.out.println("no improvement...");
            }

        } while (!progressController.isInterrupted() && improvement && numGates.get() < maxNumGates);

        return gatingStrategy;
    }


    /**
     * Hill-climbs the given strategy in place. Each pass finds, for every position, the best
     * replacement among the candidates and the effect of removing that gate, applies only the
     * single best change over all positions, and repeats while a pass finds one.
     */
    public void optimizeGateSequence(PolygonGateResult[] allPossibleGates, GatingStrategy gs, ProgressControllerFX progressController) throws IllegalArgumentException {

        FStats bestFM = gs.getFMeasure_Training();
        AtomicInteger ai = new AtomicInteger(0);

        boolean improvement;
        do {
            improvement = false;

            int bestDonor = -1;
            int bestAcceptor = -1;
            // The progress maximum is positions × candidates, and it includes null candidates even
            // though they are skipped.
            int max = gs.size() * allPossibleGates.length;
            progressController.setProgressMax(max);
            AtomicInteger cnt = new AtomicInteger(0);

            for (int i = 0; i < gs.size(); i++) {
                final int ii = i;
                // When no candidate is non-null, orElse yields FStats(0, 0) with donor -1.
                Pair<FStats, Integer> fNew = IntStream.range(0, allPossibleGates.length).filter(j -> allPossibleGates[j] != null).parallel().mapToObj(j -> {

                    progressController.setValue(cnt.incrementAndGet());
                    progressController.setProgressText(cnt + "/" + max);
                    progressController.setStatus("Optimizing gate sequence, Iteration #" + (ai.get() + 1));

                    FStats f = gs.tryReplaceGate(ii, allPossibleGates[j]);
                    return Pair.of(f, new Integer(j));
                }).max(Comparator.comparing(p -> p.getLeft().FMeasure)).orElse(Pair.of(new FStats(0, 0), -1));

                // Swaps use a relative threshold and removals an absolute one. With bestFM 0.80
                // and a MIN_FMEAS_IMPROVEMENT of 0.01, a swap must exceed 0.808 and a removal
                // 0.81. bestFM rises within the pass, so later positions must beat earlier
                // winners.
                if (fNew.getKey().FMeasure > bestFM.FMeasure * (1 + HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT)) {
                    bestFM = fNew.getLeft();
                    improvement = true;
                    bestDonor = fNew.getRight();
                    bestAcceptor = i;
                }

                FStats fRem = gs.tryRemoveGate(ii);
                if (fRem.FMeasure > bestFM.FMeasure + HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT) {
                    bestFM = fRem;
                    improvement = true;
                    // A donor of -1 marks a removal, and it replaces any swap recorded for an
                    // earlier position.
                    bestDonor = -1;
                    bestAcceptor = i;
                }
            }

            if (improvement) {
                if (bestDonor >= 0) {
                    System.out.println("Found improvement: substituting gate #" + bestAcceptor + " with gate #" + bestDonor + ", newFm=" + bestFM.FMeasure);
                    gs.replaceGate(bestAcceptor, allPossibleGates[bestDonor]);
                } else {
                    System.out.println("Found improvement: removing gate #" + bestAcceptor + ", newFm=" + bestFM.FMeasure);
                    gs.removeGate(bestAcceptor);
                }
                // ai counts applied changes and only feeds the status text.
                ai.set(ai.get() + 1);
            }
        } while (!progressController.isInterrupted() && improvement);
    }

    /**
     * Runs both stages with the same progress controller, and selection starts only after every
     * pair fit has returned.
     */
    public GatingStrategy findGates(Binner binner, ProgressControllerFX progress, GatingStrategyControllerFX gsController, int numPolygonVertices, int maxNumGates) throws IllegalArgumentException {
        System.out.println("prebuiding polygons on " + Thread.currentThread().getName());
        System.out.println("Running hyperpolytope fit");
        PolygonGateResult[] allGates = prebuildPolygons(binner, progress, numPolygonVertices);
        System.out.println("prebuildPolygons finished");
        return selectGatesByGreedyImprovement(allGates, binner, progress, gsController, maxNumGates);
    }
}
