package com.fensaza.plugins.hyperfinder.classifiers;

import com.fensaza.plugins.hyperfinder.algorithms.FStats;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Base for classifiers that decide membership of a single point; subclasses only supply the
 * containment test.
 */
public abstract class Classifier {
  public abstract boolean isPointWithin(double[] point);

  /**
   * Computes f-measure for the input vectors, given the classifier
   * @param dataset all channels of the input dataset
   * @param classification true/false classification of the points
   * @param restrictionMask sub-population mask to localize the classifiers to
   * @return f-measure stats 
   */
  public FStats computeFMeasure(double[][] dataset, boolean[] classification, boolean[] restrictionMask) {
    // Atomic counters because the loop below runs in parallel; plain ints would lose increments.
    AtomicInteger cntInPolytope = new AtomicInteger();
    AtomicInteger cntPos =new AtomicInteger();
    AtomicInteger cntPosInPolytope = new AtomicInteger();
    
    // Collect classifier stats
    IntStream.range(0, dataset.length)
      .filter(i-> restrictionMask[i])
      .parallel().forEach(i -> {
        boolean inPolytope = isPointWithin(dataset[i]);
        
        if(classification[i]) {
          cntPos.incrementAndGet(); 
          if(inPolytope)
            cntPosInPolytope.incrementAndGet(); // true positives
        }
        if(inPolytope)
          cntInPolytope.incrementAndGet();
    });
    
    // F measure stats
    double recall = ((double) cntPosInPolytope.get())/cntPos.get();
    double prec = ((double) cntPosInPolytope.get())/cntInPolytope.get();
    
    return new FStats(prec, recall);
  }
}
