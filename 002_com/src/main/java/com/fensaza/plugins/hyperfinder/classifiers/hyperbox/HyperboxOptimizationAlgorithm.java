package com.fensaza.plugins.hyperfinder.classifiers.hyperbox;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.GatingStrategy;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.gui.gatingstrategy.GatingStrategyControllerFX;
import com.fensaza.plugins.hyperfinder.gui.progress.ProgressControllerFX;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Greedy backward elimination of dimensions, re-optimizing the hyperbox bounds after each trial
 * removal.
 */
public class HyperboxOptimizationAlgorithm {

  /**
   * <p> Fits a hyperbox classifier to the target population
   *
   * @param binner       extracted binned columns to analyze
   * @param targetNumDimensions target number of dimensions (optimization runs until finds the dims.number <= target dimensions)
   * @param aggressiveDimElimination keep eliminating dimensions while the F-measure improves
   * @return best hyperbox model found
   */
  public HyperboxModel fitModel(Binner binner, int targetNumDimensions, ProgressControllerFX progress, boolean aggressiveDimElimination) {
    progress.setIndeterminate(true);
    progress.setStatus("Fitting a hyperbox around the target population");

    HyperboxModel model = new HyperboxModel(binner);

    // initial coverage around the full dimensionality

    int targetNumActive = targetNumDimensions;
    int currentNumActive = model.dim();

    FStats initFM = model.computeFMeasure(binner.getBinnedColumns(),
        binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING),
        binner.getTrainingSetMask());

    progress.setProgressMax(model.getNumActive());
    System.out.println("Initial Fm " + initFM);

    progress.setProgressText("Initial hyperbox optimization");
    System.out.println("Running the first optimization:");
    Pair<FStats, HyperboxModel> result = optimizeC(model, binner, progress);
    model = result.getRight();
    FStats bestFM = result.getLeft();

    // caching f-measure from eliminating each axis
    FStats[] singleD =
        Arrays.stream(computeSingleDimensionFM(model, binner))
              .map(f -> new FStats(1 - f.precision, 1 - f.recall))
              .toArray(FStats[]::new);

    System.out.println("Initial fM: " + bestFM.toString());

    ///
    /// optimization ///
    ///
    int lastElim = -1;
    boolean improvement = true;
    boolean firstPass = true;
    // Keeps removing dimensions until the target count is met, then, if aggressive, keeps going
    // while removals still help; an interrupt ends the loop.
    while (((model.getNumActive() > targetNumActive) | (aggressiveDimElimination && improvement)) && (!progress.isInterrupted())) {
      // Selects an axis that gives the highest Fmeasure when removed

        //  *
        //  *                                                                                       ^ f-stats when removal
        //  *                                                                                       /--------------------------- this one gets selected
        //  *                                  selected as adequately close to the best -----v .  * *    .   . .  .   .   .   .
        //  *                      threshold v    . . . . .   .   .     .  .     .  . . . .    * . *  *  * * * * . * * * * *
        //  * top axis -------------- v     * . * *     * * . * .     .  .    *    *     *   *            * *     *
        //  * these decrease the FM ----v . *   * . * * . .   * *     *       *        *    *                    *


      improvement = false;
      Pair<Integer, Pair<FStats, HyperboxModel>> bestProposed = null; // <dimIdx, <fStats, model>>
      boolean[] activeDim = model.getActiveParameters();

      // cache active dimensions in a sorted list
      int[] sortedDim = IntStream.range(0, model.dim())
                                 .filter(i -> activeDim[i])
                                 .boxed().sorted(Comparator.comparingDouble(i -> -singleD[i].FMeasure))
                                 .mapToInt(i -> i)
                                 .toArray();

      for (int i : sortedDim) {
        if (progress.isInterrupted())
          break;

        // Temporarily disabling the dimension, then re-enabling it, leaves the model unchanged for
        // the next candidate.
        model.setParamActive(i, false);

        Pair<FStats, HyperboxModel> dimMinusOne = optimizeC(model, binner, progress);  //  - optimizing the hyperbox; keeping the fStats
        model.setParamActive(i, true);

        System.out.println("\n------| Removing dim #" + i + " gave the following Fstats:" + dimMinusOne.getKey());
        singleD[i] = dimMinusOne.getLeft();  // updating single dimension FM

        // setting the tentative bestProposed
        if (bestProposed == null)
          bestProposed = Pair.of(i, dimMinusOne);

        // Selecting an axis whose elimination would give the largest fmeasure
        // at least within the improvement threshold of the best fm
        if ((dimMinusOne.getKey().FMeasure * (1 + HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT) >= bestFM.FMeasure) & (!firstPass)) {
          bestProposed = Pair.of(i, dimMinusOne);
          break;
        }

        if (bestProposed.getValue().getKey().FMeasure < dimMinusOne.getKey().FMeasure)
          bestProposed = Pair.of(i, dimMinusOne);
      }

      firstPass = false;

      // Below the target count, a removal is taken only if it stays within the threshold; above
      // it, the best candidate is always taken even if worse.
      if (bestProposed != null && (bestProposed.getValue().getKey().FMeasure * (1 + HyperfinderConfig.getInstance().MIN_FMEAS_IMPROVEMENT) > bestFM.FMeasure
          || currentNumActive > targetNumActive  /* policy - first reduce the number of dimensions to targetNumActive, then maximize the by the fmeasure  */)) {
        improvement = true;
        model = bestProposed.getRight().getRight();
        bestFM = bestProposed.getRight().getLeft();
        // The optimized model was built from a copy taken while this dimension was disabled, so it
        // has the dimension active again; disable it here.
        model.setParamActive(bestProposed.getKey(), false);
        lastElim = bestProposed.getKey();
        currentNumActive--;

        System.out.println("Eliminated dimension #" + bestProposed.getKey() + " with the following metrics: " + bestFM + "   remaining dimensions: " + currentNumActive);

        progress.setValue(binner.dim() - currentNumActive);
        progress.setProgressText(String.format("Active parameters:%d, Fm=%05f", currentNumActive, bestFM.FMeasure));
      }
    }

    System.out.println("Optimization finished. Remaining active dimensions:" + currentNumActive);

    // Creating gates for the remaining active dimensions
    // If odd number of active dimensions, restore and recycle the last one eliminated
    if (currentNumActive % 2 == 1 && lastElim >= 0) {
      System.out.println("re-enabling last eliminated dimension:" + lastElim);
      model.setParamActive(lastElim, true);
    }
    		
    return model;
  }

  public GatingStrategy findGates(Binner binner, ProgressControllerFX progress, GatingStrategyControllerFX gsController, int maxNumGates) throws IllegalArgumentException {
    // Each 2D gate covers two dimensions, so the target is twice the number of gates.
    HyperboxModel model = fitModel(binner, maxNumGates*2, progress, false);
    
    System.out.println("Creating gates:");

    PolygonGateResult[] pgr = model.createGates(binner);
    System.out.println("gates created:" + pgr.length);

    for(PolygonGateResult p: pgr)
    	System.out.println(p.paramName1 + ", " + p.paramName2);
    
    GatingStrategy gs = new GatingStrategy(new PolygonGateResult[0], binner);
    
    for(int i=0; i<pgr.length; i++)
    	gs.addGate(pgr[i]);

    gsController.setCurrentGatingStrategy(gs);
    return gs;
  }

  /**
   * Computes single dimension F-measure for each (active) dimension
   *
   * @param model  model to compute F-measure for
   * @param binner binner
   * @return array of f-stats for all dimensions of the model (null for non-active dimensions)
   */
  public FStats[] computeSingleDimensionFM(HyperboxModel model, Binner binner) {

    final int dim = model.dim();
    final int len = binner.getRowCount();
    final int[][] binnedSubset = binner.getBinnedColumns();
    final int[][] cBounds = model.getHyperboxBounds();
    final boolean[] pActive = model.getActiveParameters();
    final int[][] notches = model.getNotches();

    final boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
    final boolean[] restriction_mask = binner.getTrainingSetMask();

    FStats[] out = new FStats[dim]; // cached coverage values to guide the grid search

    int[] cntPosDim = new int[dim];
    int[] cntTotalDim = new int[dim];

    double cntTotalPositive = 0.0;
    for (int j = 0; j < len; j++)
      if (restriction_mask[j] & classification[j])
        cntTotalPositive++;

    // Compute per-dimension precision and recall within the current bounds
    for (int i = 0; i < dim; i++) {
      if (!pActive[i])
        continue;

      final int min = notches[i][cBounds[i][0]];
      final int max = notches[i][cBounds[i][1]];

      for (int j = 0; j < len; j++) {
        if (!restriction_mask[j])
          continue;  // excluded from training

        boolean incl = (binnedSubset[i][j] >= min) & (binnedSubset[i][j] <= max);

        if (incl) {
          cntTotalDim[i]++;

          if (classification[j])
            cntPosDim[i]++;
        }
      }

      // NaN when no training row falls within the bounds.
      double precision = cntPosDim[i] / (double) cntTotalDim[i];
      double recall = cntPosDim[i] / (cntTotalPositive);
      out[i] = new FStats(precision, recall);

    }

    return out;
  }

  /**
   * <p> Finds an optimal hyperbox configuration
   * <p>Repeats hyperbox optimization iterations while the F-measure improves. Hyperbox bounds cBounds[param index, 0]=lower specified notch index, cBounds[param index,1]=upper bound notch index
   *
   * @param model       desired model
   * @param binner      binner object with binned subset
   * @param progress    progress indicator to update with the real-time progress (may be null)
   *
   * @return best-known FStats and the classifier producing it
   */
  private Pair<FStats, HyperboxModel> optimizeC(HyperboxModel model, Binner binner, ProgressControllerFX progress) {

    final int dim = model.dim();
    final int len = binner.getRowCount();
    final int[][] binnedSubset = binner.getBinnedColumns();
    final int[][] cBounds = model.getHyperboxBounds();
    final boolean[] pActive = model.getActiveParameters();
    final int[][] notches = model.getNotches();

    final boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
    final boolean[] restriction_mask = binner.getTrainingSetMask();

    // set the max of the progress indicator
    if (progress != null) {
      progress.setProgressMax(HyperfinderConfig.getInstance().FMEAS_FRACTIONS);
      progress.setIndeterminate(false);
    }

    final boolean debug = false;

    // Evaluate f-measure for the current classifier
    Pair<FStats, HyperboxModel> bestResult =
        Pair.of(model.computeFMeasure(binner.getBinnedColumns(),
            binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING),
            binner.getTrainingSetMask()), model);

    boolean[][] dimMask = new boolean[dim][]; // boolean mask indicating which counts are within the per-dimension boundary, updated when the boundary changes for the respective dimension

    // computing quick bitmasks for the hyperbox stats optimization
    boolean[] hypercubeMask = Arrays.copyOf(restriction_mask, restriction_mask.length);

    // Creating a master mask of points within the hypercube, over which the global TP and P won't change
    final int totalPos = (int) IntStream.range(0, len)
                                        .parallel()
                                        .filter(i -> classification[i] & restriction_mask[i])
                                        .count();

    // Updating the hypercube bounding filter
    for (int i = 0; i < dim; i++) {
      if (!pActive[i])
        continue;

      final int[] currBinSubset = binnedSubset[i];
      final int min = notches[i][0];
      final int max = notches[i][notches[i].length - 1];

      IntStream.range(0, len)
               .parallel()
               .filter(j -> restriction_mask[j])
               .forEach(j -> hypercubeMask[j] &= (currBinSubset[j] >= min) & (currBinSubset[j] <= max));
    }

    // Compute per-dimension masks of points within the current bounds
    for (int i = 0; i < dim; i++) {
      if (!pActive[i])
        continue;

      // initialize the per-dimension hyperbox mask
      dimMask[i] = new boolean[len];
      boolean[] currDimMask = dimMask[i];

      final int[] currBinSubset = binnedSubset[i];

      final int min = notches[i][cBounds[i][0]];
      final int max = notches[i][cBounds[i][1]];

      markWithinBounds(currDimMask, currBinSubset, min, max, IntStream.range(0, len).filter(j -> hypercubeMask[j]));
    }

    int[] hypercubeMaskList = IntStream.range(0, len) // indexes of points included (1) into the hypercube restriction
                                       .filter(i -> hypercubeMask[i])
                                       .toArray();

    // Adjusting a bounding box for one dimension at a time
    int iteration = 0;
    boolean improvement;

    do {
      improvement = false;
      System.out.print("---| iteration #" + (++iteration) + ", optimizing dimensions:");

      // Modifying the bounding box independently for each of the active dimensions
      int[][] improvedCbounds = new int[dim][2];

      for (int d = 0; d < dim; d++) {
        if (!pActive[d])
          continue;

        final int[] currDim = binnedSubset[d];
        improvedCbounds[d] = Arrays.copyOf(bestResult.getValue().getHyperboxBounds()[d], 2);

        if (!debug)
          System.out.print(" " + d);

        // starting with the previous known best configuration
        // modifying the lower (m=0) and the upper (m=1) end of the bounding box range
        for (int m = 0; m <= 1; m++) {
          int[][] localOptCbounds =
              Util.copy(bestResult.getValue().getHyperboxBounds());

          // A lower-bound sweep stops one step below the current upper bound, and an upper-bound
          // sweep starts one step above the current lower bound. This keeps min below max, while
          // the unswept bound stays at its current position.
          int lBound = (m == 0) ? 0 : localOptCbounds[d][0] + 1; // so there will be at least 1 notch left in the direction of the gradient descent
          int uBound = (m == 0) ? localOptCbounds[d][1] - 1 : notches[d].length - 1; // so there will be at least 1 notch left in the direction of the gradient descent

          // Lower-bound scenario: varies the lower boundary from notch 0 up to uBound, the upper boundary is uBound + 1
          // Upper-bound scenario: the lower boundary is lBound - 1, varies the upper boundary from lBound up to the last notch
          for (int j = lBound; j <= uBound; j++) {
            final int minNotch = (m == 0) ? j : lBound - 1;
            final int maxNotch = (m == 0) ? uBound + 1 : j;

            final int min = notches[d][minNotch];
            final int max = notches[d][maxNotch];

            final int localD = d;

            localOptCbounds[d] = new int[] {minNotch, maxNotch};

            AtomicInteger cntPositiveInBox = new AtomicInteger(0);
            AtomicInteger cntTotalInBox = new AtomicInteger(0);

            // Collect classifier stats using the bitmask
            Arrays.stream(hypercubeMaskList)
                  .parallel()
                  .forEach(i -> {
                    // The other dimensions use the masks of the current best box, which are
                    // refreshed whenever the bounds improve.
                    boolean incl = (currDim[i] >= min) & (currDim[i] <= max);

                    for (int d1 = 0; (d1 < dim) & incl; d1++) // skip the current dimension
                      if ((localD != d1) && (pActive[d1]))
                        incl &= dimMask[d1][i];

                    if (incl)
                      cntTotalInBox.incrementAndGet();
                    if (incl & classification[i])
                      cntPositiveInBox.incrementAndGet(); // true positives
                  });

            // compute f-mesure
            double recall = ((double) cntPositiveInBox.get()) / totalPos;
            double precision = ((double) cntPositiveInBox.get()) / cntTotalInBox.get();

            FStats proposedFM = new FStats(precision, recall);

            if (debug)
              System.out.println("trying dim=" + d + ", proposedCBoounds:" +
                  Arrays.deepToString(localOptCbounds) + ", Fstats=" + proposedFM.toString());

            // Compares with the best result from the start of the sweep, so the last improving
            // candidate in a dimension wins, not necessarily the best one.
            if (proposedFM.FMeasure > bestResult.getKey().FMeasure) {
              improvedCbounds[d] = localOptCbounds[d];
              if (debug)
                System.out.println("Found new best CBounds: dim=" + d + ", proposedCBoounds:"
                    + Arrays.deepToString(localOptCbounds) + ", Fstats=" + proposedFM);
            }
          }
        }
      }

      // Evaluate the quality of the resulting coverage
      HyperboxModel improvedModel = model.deriveModelWithBounds(improvedCbounds);
      FStats proposedFM = improvedModel.computeFMeasure(binner.getBinnedColumns(),
          binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING),
          binner.getTrainingSetMask());

      // Checked again with the full F-measure because combining the per-dimension moves can lower
      // the score even when each move raised it alone.
      if (proposedFM.FMeasure > bestResult.getKey().FMeasure) {
        improvement = true;
        bestResult = Pair.of(proposedFM, improvedModel);

        // refresh the per-dimension masks to the improved bounds
        final int[][] newBounds = improvedModel.getHyperboxBounds();
        for (int i = 0; i < dim; i++) {
          if (!pActive[i])
            continue;
          markWithinBounds(dimMask[i], binnedSubset[i], notches[i][newBounds[i][0]], notches[i][newBounds[i][1]], Arrays.stream(hypercubeMaskList));
        }

        System.out.println("\tbestResult=" + bestResult.getKey());

        // Updating the progress plot
        if (progress != null) {

          progress.setProgressText(String.format("F-measure: %05f", bestResult.getKey().FMeasure));

          // the progress bar reflects the current best F-measure
          int progressIncrement = (int) (bestResult.getKey().FMeasure * HyperfinderConfig.getInstance().FMEAS_FRACTIONS);
          progress.setValue(progressIncrement);
        }
      }
    } while (improvement);
    return bestResult;
  }

  /**
   * Sets mask[j], for each point j given, to whether its bin lies within [min, max].
   */
  private static void markWithinBounds(boolean[] mask, int[] binSubset, int min, int max, IntStream points) {
    points.parallel().forEach(j -> mask[j] = (binSubset[j] >= min) & (binSubset[j] <= max));
  }
}
