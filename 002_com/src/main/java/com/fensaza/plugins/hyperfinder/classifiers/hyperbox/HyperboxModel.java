package com.fensaza.plugins.hyperfinder.classifiers.hyperbox;

import com.bd.fensaza.plugins.ns_plugins_common.Util;
import com.fensaza.plugins.hyperfinder.algorithms.Binner;
import com.fensaza.plugins.hyperfinder.algorithms.FStats;
import com.fensaza.plugins.hyperfinder.algorithms.PolygonGateResult;
import com.fensaza.plugins.hyperfinder.classifiers.Classifier;
import com.fensaza.plugins.hyperfinder.util.HyperfinderConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public class HyperboxModel extends Classifier {
  /**
   * One flag per dimension; inactive dimensions are ignored by every containment test.
   */
  private boolean[] pActive; // active/emabled parameters
  private final double[] centroid;
  private int notches[][]; // params: sorted distinct bin values (notches) for each parameter
  /**
   * Each entry is {lower, upper} indices into notches for that dimension, both inclusive.
   */
  private int cBounds[][]; // param#, [notch#1 , notch #2] where notch#i is an index into notches
  private final int dim;

  public double[] getCentroid() {
    return centroid;
  }

  public boolean[] getActiveParameters() {
    return Util.copy(pActive);
  }

  public int[][] getHyperboxBounds() {
    return Util.copy(cBounds);
  }

  public int[][] getNotches() {
    return Util.copy(notches);
  }

  /**
   * Only the bounds are replaced; the new model gets its own copies of the flags, notches and
   * centroid, so changing flags on either model leaves the other unaffected.
   */
  public HyperboxModel deriveModelWithBounds(int[][] cBounds) {
    return new HyperboxModel(Util.copy(pActive), Util.copy(notches),
        cBounds, Util.copy(centroid));
  }

  /**
   *
   * @param pActive array of parameters to consider in the model
   * @param notches bins defined limiting bounding box #paramIndex , bin index->boundary value
   */
  private HyperboxModel(boolean[] pActive, int[][] notches, int[][] cBounds, double[] centroid) {
    this.pActive = pActive;
    this.notches = notches;
    this.cBounds = cBounds;
    this.centroid = centroid;
    // dim follows the centroid length, which must match the length of pActive, notches and
    // cBounds.
    dim = this.centroid.length;
  }

  public void setParamActive(int idx, boolean value) {
    pActive[idx] = value;
  }

  public int getNumActive() {
    int cnt = 0;
    for (boolean b : pActive)
      if (b)
        cnt++;
    return cnt;
  }

  /**
   * Takes binned values and compares them against notch values, so unbinned coordinates give
   * meaningless answers.
   */
  @Override
  public boolean isPointWithin(double[] binnedVector) {
    for (int i = 0; i < dim; i++) {
      // getActiveParameters returns a fresh copy, so this allocates one array per dimension for
      // every point tested.
      if (getActiveParameters()[i])
        if (binnedVector[i] < notches[i][cBounds[i][0]] || binnedVector[i] > notches[i][cBounds[i][1]])
          return false;
    }
    return true;
  }

  /**
   * Computes the F-measure for the given binned dataset
   *
   * @param binnedSubset     binned tuples for FCS columns to consider
   * @param classification   expected classification for the subset
   * @return f-measure stats
   */
  public FStats computeFMeasure(int[][] binnedSubset, boolean[] classification, boolean[] restriction_mask) {
    HyperboxModel model = this;

    final int dim = model.dim();
    final int[][] notches = model.getNotches();
    final int[][] cBounds = model.getHyperboxBounds();
    final boolean[] pActive = model.getActiveParameters();

    // Entries for inactive dimensions stay 0 and are never read.
    final int[] min = new int[dim], max = new int[dim];

    // Collapse notches, bounding box boundary values
    for (int d = 0; d < dim; d++)
      if (pActive[d]) {
        min[d] = notches[d][cBounds[d][0]];
        max[d] = notches[d][cBounds[d][1]];
      }

    ///
    /// computing classifier stats
    ///
    AtomicInteger cntTotalPositive = new AtomicInteger(0);
    AtomicInteger cntPosInBox = new AtomicInteger(0);

    AtomicInteger cntInBox = new AtomicInteger(0);

    // Collect classifier stats
    IntStream.range(0, restriction_mask.length)
      .parallel()
      .forEach(i -> {
        if (restriction_mask[i]) {
          boolean incl = true;

          for (int d = 0; d < dim; d++)
            if (pActive[d])
              incl &= (binnedSubset[d][i] >= min[d]) & (binnedSubset[d][i] <= max[d]);

          if (classification[i])
            cntTotalPositive.incrementAndGet();
          if (incl)
            cntInBox.incrementAndGet();
          if (incl & classification[i])
            cntPosInBox.incrementAndGet(); // true positives
        }
      });

    // compute f-mesure
    double recall = ((double) cntPosInBox.get()) / cntTotalPositive.get();
    double precision = ((double) cntPosInBox.get()) / cntInBox.get();

    return new FStats(precision, recall);
  }

  /**
   * Starts with every dimension active and each box spanning all notches of its dimension.
   */
  public HyperboxModel(Binner binner) {
    final int[][] binnedDs = binner.getBinnedColumns();
    final double[][] binnedVec = binner.getBinnedVectors();

    this.dim = binner.dim();
    final int len = binner.getRowCount();

    notches = new int[dim][];
    pActive = new boolean[dim];
    Arrays.fill(pActive, true);

    cBounds = new int[dim][];

    // Find the mean positive population positive for the first iteration of the algorithm
    final boolean[] classification = binner.getDatapointClassification(HyperfinderConfig.getInstance().POP_INDEX_TARGET_TRAINING);
    // Rows classified as positive, across all rows with no training mask; an empty set makes later
    // notches[i][0] throw.
    double[][] positivePop = IntStream.range(0, len)
                                      .filter(i -> classification[i])
                                      .parallel()
                                      .mapToObj(i -> binnedVec[i])
                                      .toArray(double[][]::new);

    this.centroid = Util.getAverage(positivePop);
    for (int i = 0; i < centroid.length; i++) // removing fractional parts from the cendtroid
      centroid[i] = Math.floor(centroid[i]);

    // Notches come only from the values seen in positives, so the box can only stop at those
    // values.
    for (int i = 0; i < dim; i++) {
      final int[] currSubset = binnedDs[i];
      // creating notches
      notches[i] = IntStream.range(0, len) //
                            .filter(idx -> classification[idx]) //
                            .map(idx -> currSubset[idx]) //
                            .distinct().sorted().toArray();
      // Widens the outer notches by a factor of 1.3, for example 20 becomes 15 and 40 becomes
      // min(numPlotBins, 52); the top value is capped at the plot bin count.
      notches[i][0] = (int)(notches[i][0] / HyperfinderConfig.HyperboxExpansionCoeff);
      notches[i][notches[i].length - 1] = (int) Math.min(binner.getNumPlotBins(), notches[i][notches[i].length - 1] * HyperfinderConfig.HyperboxExpansionCoeff);  //out of range protection
      // round notches to even values (away from the middle notch) to merge neighbouring notches
      final int mid = notches[i][notches[i].length / 2];
      // Odd values move one step away from the middle notch, for example 7 becomes 6 below the
      // middle and 8 above it, so neighbours merge through distinct().
      notches[i] = Arrays.stream(notches[i]).map(n -> n > mid ? n + n % 2 : n - n % 2).distinct().sorted().toArray();
      cBounds[i] = new int[] {0, notches[i].length - 1};
    }
  }

  public int dim() {
    return dim;
  }

  /**
   * Pairs the active dimensions for 2D gates; with an odd count, the last pair reuses the first
   * active dimension.
   */
  public PolygonGateResult[] createGates(Binner binner) {
    final int dim = dim();
    final int[][] cBounds = getHyperboxBounds();
    final boolean[] pActive = getActiveParameters();
    final int[][] notches = getNotches();

    System.out.println("Building gates. Enumerating active dimensions");
    IntStream.range(0, dim)
             .filter(i -> pActive[i])
             .forEach(s -> System.out.println(s + "   " + binner.getColumnNames()[s]));

    ArrayList<PolygonGateResult> gates = new ArrayList<>();

    int[] dimAct = IntStream.range(0, dim)
                            .filter(i -> pActive[i]).toArray();

    // creating pairwise combinations of dimensions for 2D gates
    int[][] dimPairs = new int[dimAct.length / 2 + (dimAct.length % 2)][2];

    // adding the recycled active parameters (for odd number of dims)
    dimPairs[dimPairs.length - 1][1] = dimAct[0];

    for (int i = 0; i < dimAct.length; i++)
      dimPairs[i / 2][i % 2] = dimAct[i];

    for (int[] dims : dimPairs) {
      final int i = dims[0];
      final int j = dims[1];

      final int colX = i;
      final int colY = j;

      int x1 = notches[i][cBounds[i][0]]; // lowest notch for the subset
      int x2 = notches[i][cBounds[i][1]]; // highest notch for the subset

      int y1 = notches[j][cBounds[j][0]]; // lowest notch for the subset
      int y2 = notches[j][cBounds[j][1]]; // highest notch for the subset

      // Gate centre in notch units; x and y are half-widths widened by 1. For example x1=10 and
      // x2=20 give centre 15 and x=6.
      double[] centroid = new double[] {(x2 + x1) / 2., (y2 + y1) / 2.};

      // Sixteen points walk around the rectangle, four per side, all given as offsets from the
      // centre with length 1.
      double[][] unityVec = new double[16][2];

      double x = 1 + (x2 - x1) / 2.;  // 1+ is for section inflation
      double y = 1 + (y2 - y1) / 2.;

      double dx = x / 2, dy = y / 2;  // writing down the coords for a rectangle with midpoints on segments

      int k = 0;
      for (int ii = -2; ii <= 1; ii++)
        unityVec[k++] = new double[] {dx * ii, y};

      for (int ii = 2; ii > -2; ii--)
        unityVec[k++] = new double[] {x, ii * dy};

      for (int ii = 2; ii > -2; ii--)
        unityVec[k++] = new double[] {dx * ii, -y};

      for (int ii = -2; ii < 2; ii++)
        unityVec[k++] = new double[] {-x, ii * dy};

      double[] vecLens = new double[16];
      Arrays.fill(vecLens, 1.0);

      PolygonGateResult pgr = new PolygonGateResult(colX, colY, binner.getColumnNames()[colX],
          binner.getColumnNames()[colY], centroid, unityVec, vecLens);
      gates.add(pgr);
    }

    return gates.toArray(new PolygonGateResult[gates.size()]);
  }
}
