package com.fensaza.plugins.lex.Utils;

import com.treestar.fensaza.application.compeditor.model.BinFlags2D;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.Histogram2D;
import com.treestar.lib.Debug;
import com.treestar.lib.fjml.types.ScalePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a gate polygon around the densest blob of a square 2D histogram. Width is taken as both
 * dimensions, so a non-square histogram is only partly scanned by the centroid and flood-fill
 * steps.
 */
public class SizeGater
{
	// Automatic size gating routine which builds a region mask around
	// the densest area of a fixed resolution 2D histogram.
	// The mask is stored in a simple bin flag array.
	
	public SizeGater(Histogram2D matrix, int inCount)
	{
		f2DHistogram = matrix;
		// A null histogram gives dimension 0, but createPolygonForGate would still dereference it
		// in the centroid loop.
		fDimension = f2DHistogram == null ? 0 : f2DHistogram.getWidth();	// dim is the dimension of the 2D histogram
	}
	
	private Histogram2D f2DHistogram;
	private BinFlags2D 	fBinFlags;				// 2D BinFlags region map
	private final int 	fDimension;							// dimension of the 2D histogram and of the bin flags

	/**
	 * Half-open test: min is inclusive and max exclusive, matching 0-based bin indices below
	 * fDimension.
	 */
	private boolean inRange(int val, int min, int max)
	{
		return (val < max && val >= min);
	}
	
	/**
	 * Returns null when the histogram is empty, the rounded centroid falls outside the grid or the
	 * bins around it are empty; otherwise the polygon of the flood-filled region, inflated by one bin.
	 */
	public ScalePolygon createPolygonForGate()
	{
		// Perform autoregion starting at the centroid.
        double xSum = 0;
        double ySum = 0;
        double totalEventCt = 0;

        // determine the center of the events in the 2D histo.  This is the "starting point" for the autoregion poly
        for (int x = 0; x < fDimension; x++)
        {
            for (int y = 0; y < fDimension; y++)
            {
                final double val = f2DHistogram.get(x, y);
                xSum += x * val;
                ySum += y * val;
                totalEventCt += val;
            }
        }

        // Guards the division below; an all-zero histogram has no centroid.
        if (totalEventCt == 0)
        {
        	Debug.println("No events in Histo2D in createPolygonForGate");
            return null;
        }

        final double xCenter = xSum / totalEventCt;
        final double yCenter = ySum / totalEventCt;
        
        // The starting point for the gate
        int cX = (int) (xCenter + 0.5);
        // Adding 0.5 before the int cast rounds to the nearest bin for non-negative centers, e.g.
        // 12.6 becomes 13.
        int cY = (int) (yCenter + 0.5);

        if (inRange(cX, 0, fDimension) && inRange(cY, 0, fDimension))
        {
            // find the bin with the highest count
            boolean foundHigh = false;
            int maxX = cX+2; 	// init with none zero to handle case if all binCounts = 0.
            int maxY = cY+2;
            double maxVal = 0;
            // The search window never moves, so the loop repeats until a full pass finds nothing
            // above maxVal. That is at most two passes, and the result is the peak within the
            // window.
            while (!foundHigh)
            {
                foundHigh = true;
                int radius = 2;
                // Window runs from cX-2 up to but not including cX+2, so it covers 4x4 bins,
                // clipped at the grid edges.
                for (int x = Math.max(0, cX - radius); x < Math.min(fDimension, cX + radius); x++)
                {
                    for (int y = Math.max(0, cY - radius); y < Math.min(fDimension, cY + radius); y++)
                    {
                        double val = f2DHistogram.get(x, y);
                        if (val > maxVal)
                        {
                            maxX = x;
                            maxY = y;
                            maxVal = val;
                            foundHigh = false;
                        }
                    }
                }
            }

            if (maxVal == 0)
            {
            	Debug.println("No events near the centroid in createPolygonForGate");
                return null;
            }

            // at this point, maxX, maxY represent the 'highest' bin with at least 1 event
            // create the auto-region around this location
            autoRegionFind(maxX, maxY);
            // inflate the region by one bin
            fBinFlags.inflateRegion(1); 
            return convertToPolygon();
        }
		System.out.println("!inRange(cy or xy) null");
        return null;
	}
	
    /**
     * Eight compass directions in a fixed order. Index i uses (arf_deltaX[i], arf_deltaY[i]), and
     * earlier directions win ties in the search below.
     */
    private static final int[] arf_deltaX = new int[]{1, 1, 1, 0, -1, -1, -1, 0};
    private static final int[] arf_deltaY = new int[]{-1, 0, 1, 1, 1, 0, -1, -1};

    // Performs autoregion finding
    // The histogram must contain data good enough to support
    // identification and tracing of the 'hairball' of interest.
	private void autoRegionFind(int xPos, int yPos)
	{
		// thresholds derived from the count at the seed bin
        double mode = f2DHistogram.get(xPos, yPos);
        // Example: a seed count of 200 gives an edge threshold of 20 and a core threshold of 100.
        // The floor of 1 stops a sparse seed from giving a threshold below one event.
        final double targetThreshold = Math.max(1, mode / 10);
        final double maxThreshold = mode / 2;

        int bestDirection = -1;
        int iSteps = 0;
        int minSteps = 2;
 
        // find the first direction in which the count falls below the target threshold
        while (bestDirection < 0)
        {
            iSteps++;
            if (iSteps >= fDimension)
            {
                // no ray reached a bin below the target threshold inside the grid
                autoRegion(xPos, yPos);
                smoothRegion();
                return;
            }
            for (int iDirection = 0; iDirection < 8 && bestDirection < 0; iDirection++)
            {
                int x = xPos + iSteps * arf_deltaX[iDirection];
                int y = yPos + iSteps * arf_deltaY[iDirection];
                if (inRange(x, 0, fDimension) && inRange(y, 0, fDimension))
                {

                    double val = f2DHistogram.get(x, y);
                    if (val < targetThreshold)
                    {
                        // we found the best direction to go in
                        bestDirection = iDirection;
                    }
                }
            }
        }

        // possible that we need to go in the bestDirection at least minSteps
        if (iSteps < minSteps)
            iSteps = minSteps;

        // record some metrics and compute some stats
        iSteps++;
        final double[] regionSize = new double[iSteps];
        final double[] inflatedRegionSize = new double[iSteps];
        final double[] regionCentroidOffset = new double[iSteps];
        
		int firstStep = minSteps;
        int lastStep = iSteps;
        int width = f2DHistogram.getWidth(); 
        int height = f2DHistogram.getHeight();
        ScalePoint centroid= new ScalePoint();
        
        // Walks from the outside in. A bin still above maxThreshold is treated as core, which
        // pushes firstStep past it so later comparisons skip it.
        for (int jStep = lastStep - 1; jStep >= firstStep; jStep--)
        {
            int i = Math.max(0, xPos + jStep * arf_deltaX[bestDirection]);
            int j = Math.max(0, yPos + jStep * arf_deltaY[bestDirection]);
            if (i < width && j < height)
            {
                if (f2DHistogram.get(i, j) > maxThreshold)
                {
                    firstStep = jStep + 1;
                }
                else
                {
                    // find the region at the bin
                	autoRegion(i, j);

                    // get the stats for this region
                    smoothRegion();
                    // Area is taken after smoothing but before the one-bin inflation. The inflated
                    // area goes into inflatedRegionSize for the growth test.
                    regionSize[jStep] = fBinFlags.regionArea();
                    ScalePoint curCentroid = fBinFlags.regionCentroid();

                    // get the offset of the centriod
                    if (centroid.getX() != 0)
                        regionCentroidOffset[jStep] = (float) Math.sqrt(
                            (centroid.getX() - curCentroid.getX()) *
                            (centroid.getX() - curCentroid.getX()) +
                            (centroid.getY() - curCentroid.getY()) *
                            (centroid.getY() - curCentroid.getY()));
                    centroid = curCentroid;

                    // inflate the region by one bin
                    fBinFlags.inflateRegion(1);
                    inflatedRegionSize[jStep] = fBinFlags.regionArea();
                }
            }
        }

        int kStep;
        
        // Each step's region is compared with the inflated region one step inward. A jump of more
        // than 1.5x, or 1.3x above 100 bins, or a centroid shift over one bin counts as leaking
        // into another population.
        for (kStep = firstStep + 1; kStep < lastStep; kStep++)
        {
            float acceptableIncrease = 1.5f;
            if (regionSize[kStep] > 100)
                acceptableIncrease = 1.3f;
            if (regionSize[kStep] > acceptableIncrease * inflatedRegionSize[kStep - 1] || regionCentroidOffset[kStep] > 1.0)
                lastStep = kStep - 1;
        }

        // This selects the outermost measured step, or the last good step before a rejected one.
        kStep = Math.min(kStep - 1, lastStep);
        autoRegion(xPos + kStep * arf_deltaX[bestDirection], yPos + kStep * arf_deltaY[bestDirection]);
        smoothRegion();
	}
	
    // Smooths the current region by inflating it
    private void smoothRegion()
    {
    	if (fBinFlags != null)
    	{
			fBinFlags.inflateRegion();
    	}
    }
    
    /**
     * Clamps val to the inclusive range min..max.
     */
    private int pinVal(int val, int min, int max)
    {
    	if (val < min) return min;
    	if (val > max) return max;
    	return val;
    }
    
    // Perform autoregion finding.
    // Algorithmically speaking, this is a 'color fill'
    private void autoRegion(int xPos, int yPos)
    {
		fBinFlags = null;	// release of old flag bin
		xPos = pinVal(xPos, 0, fDimension-1);	// must be in our 2D histo
		yPos = pinVal(yPos, 0, fDimension-1);

		// The seed count is the fill threshold, so seeding at a low-count bin grows a larger
		// region.
		double minValue = f2DHistogram.get(xPos, yPos); 

		fBinFlags = new BinFlags2D(fDimension);	// new the BinFlags

		List<Point> binsToTest = new ArrayList<Point>();
	    
		Point bin = new Point(xPos, yPos); // start with input bin.
		binsToTest.add(bin);
		fBinFlags.set(xPos, yPos, true);

	    while (binsToTest.size() > 0) 
	    { 
    	    Point currentBin = binsToTest.get(0);	// get [0] nearby bin
    	    testBinThreshold(currentBin.x - 1, currentBin.y, minValue, binsToTest);
    	    testBinThreshold(currentBin.x + 1, currentBin.y, minValue, binsToTest);
    	    testBinThreshold(currentBin.x, currentBin.y - 1, minValue, binsToTest);
    	    testBinThreshold(currentBin.x, currentBin.y + 1, minValue, binsToTest);
    	    // FIFO order makes this a breadth-first fill. remove(0) on an ArrayList shifts the
    	    // whole list on every removal.
    	    binsToTest.remove(0);
        }
	}
	
    // Performs auto-region test to determine if an adjacent bin should be in the region.
    private void testBinThreshold(int x, int y, double minValue, List<Point> binsToTest)
    {
    	// ensure that parameters in the bounding box
    	if (x < 0 || x >= fDimension) return;
    	if (y < 0 || y >= fDimension) return;

    	// test fBinFlags
	    if (fBinFlags.get(x, y)) 
	    	return;		// if already tested, don't bother
			    
	    double value = f2DHistogram.get(x, y);
		if (value >= minValue) 
		{
			Point testBin = new Point(x, y);
			fBinFlags.set(x, y, true);
			binsToTest.add(testBin);
	    }
	}
    
    //	routine to create a 'ScalePolygon' given a 2D fBinFlags.
    private ScalePolygon convertToPolygon ()
    {
    	if (fBinFlags == null) 
    	{
    		// if this shows up, then return nothing
    		System.out.println("fBinFlags null in ScalePolygon");
    		return null;
    	}
    	
    	// Allocate a new object for the ScalePolygon
    	final ScalePolygon poly = new ScalePolygon(fBinFlags, fDimension); 
    	// Simplifies the outline traced from the bin flags. 6 is passed straight to
    	// ScalePolygon.reducePoints.
    	poly.reducePoints(6);		// 6 is pretty tight on the bin flags!
    	return poly;				// can't return poly == nil
    }
}
