package com.fensaza.plugins.cba.clustering;

import com.treestar.fensaza.application.compeditor.model.BinFlags2D;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.Histogram2D;
import com.treestar.lib.Debug;
import com.treestar.lib.fjml.types.ScalePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a polygon gate on a square 2D histogram by growing a region of bins from the peak near
 * the centre of mass.
 */
public class AutoGateMakerCBA {
	
	private final Histogram2D f2DHistogram;
	/**
	 * Width is used for both axes, so the histogram is taken to be square; a null histogram gives
	 * 0.
	 */
	private final int fDimension;     // dimension of image above
	private BinFlags2D fBinFlags;      // location of active bins
	
	/**
	 * The half-width argument is not stored.
	 */
	public AutoGateMakerCBA( Histogram2D _2DHistogram, int _iHalfWidth) {
		f2DHistogram = _2DHistogram;
		fDimension = ( f2DHistogram == null ) ? 0 : f2DHistogram.getWidth();
	}
	
	/**
	 * Half-open range: min is inside, max is outside.
	 */
	private boolean inRange( int x, int min, int max) {
		if (x < max && x >= min) return true;
		return false;
	}
	
	
/**
 * Builds a polygon gate around the population nearest to the histogram's
 * center of mass, or returns null if the histogram is empty.
 */
	public ScalePolygon createPolygonForGate()
    {
        double xSum = 0.0f, ySum = 0.0f, totalEventCt = 0.0f;

        // find mean (x,y)
        int x,y;
        for (x=0; x<fDimension; x++)
            for (y=0; y<fDimension; y++)
            {
                double val = f2DHistogram.get(x,y);  // get histogram element

                xSum += x * val;
                ySum += y * val;
                totalEventCt+= val;  // number of events
            }

        // Return
        if (totalEventCt == 0) {
        	Debug.println("No events in Histo2D in createPolygonForGate");
        	return null;
        }

        double xCenter = xSum / totalEventCt;  // mean x
        double yCenter = ySum / totalEventCt;  // mean y

        // Adding 0.5 before the cast rounds a non-negative mean to the nearest bin, for example
        // 12.6 becomes bin 13.
        int cX = (int)(xCenter + 0.5);  // center x
        int cY = (int)(yCenter + 0.5);  // center y

        if (!inRange(cX, 0, fDimension) || !inRange(cY, 0, fDimension)) {
        	System.out.println ("!inRange(cy or xy) null");
        	return null;
        }

        // find global max within 4x4 box around center
        boolean foundHigh = false;
        // If no bin in the box is above 0, no gate is made below.
        int maxX = cX + 2, maxY = cY + 2;
        double maxVal = 0f;
        int radius;

        // The box is always centred on cX, cY, so a second pass finds nothing larger and the loop
        // ends; the box covers 4x4 bins because the upper bound is exclusive.
        while (!foundHigh) {
            foundHigh = true;
            radius = 2;  // half-width of the search box

            for (x = Math.max(0, cX - radius); x < Math.min(fDimension, cX + radius); x++) {
                for (y = Math.max(0, cY - radius); y < Math.min(fDimension, cY + radius); y++) {
                    double val = f2DHistogram.get(x,y);  // get histogram element

                    if (val > maxVal)   // reset max bin data
                    {
                        maxY = y;   // reset max bin data
                        maxX = x;
                        maxVal = val;
                        foundHigh = false;
                    }
                }
            }
        }

        if (maxVal == 0) {
        	Debug.println("No events near the centroid in createPolygonForGate");
        	return null;
        }

        // select region using the binning algorithm
        autoRegionFind(maxX, maxY);

        // Grows the chosen region by one bin so the traced polygon encloses the edge bins.
        fBinFlags.inflateRegion(1);

        // trace polynomial around fBinFlags
        return convertToPolygon();
    }
	
	/**
	 * Finds the region of histogram space that appears to belong to the current
	 * population, by searching out in every direction from the supplied
	 * histogram bin.
	 * <p>
	 * The first of 8 directions whose profile drops below the low threshold is
	 * chosen. Walking back along that direction, a region is formed at each
	 * step with autoRegion until a bin above the high threshold is met. The
	 * final region is chosen from how much the region grows and how far its
	 * centroid moves between steps.
	 */
	private void autoRegionFind( int xPos , int yPos )
	  {
	    // min profile height for auto region
	    double mode = f2DHistogram.get(xPos, yPos);
	    // The exit threshold is a tenth of the peak but never below one count, for example 1.0 for
	    // a peak of 8 and 5.0 for a peak of 50.
	    double targetThreshold = Math.max(1f, mode / 10f);
	    // max profile height for auto region
	    double maxThreshold = mode / 2;
	    // direction to search (0-7)
	    int bestDirection	= -1;
	    int iSteps 		= 0;
	    int minSteps		= 2;

	    // search in 8 directions, find direction with steep exit
	    // distance from histogram mode to search at
	    while( bestDirection < 0)
	      {
			iSteps++;
			// Directions are tried in index order at each distance, so on a tie the lowest index
			// wins.
			for (int iDirection = 0; iDirection < 8 && bestDirection < 0; iDirection++) // direction (0-7)
			{
			    int x  = xPos + iSteps * arf_deltaX[iDirection];
			    int y  = yPos + iSteps * arf_deltaY[iDirection];
			    // end of profile, direction found
				if ( inRange( x , 0, fDimension ) && inRange( y, 0, fDimension )) {
					double val = f2DHistogram.get( x, y );
					// A step that leaves the histogram never ends the search, so only the
					// 20000-step limit stops an edge-bound peak.
					if ( val < targetThreshold ) bestDirection = iDirection;
				}
				// end profiles that are too far from image centre
				if( iSteps > 20000) bestDirection = iDirection;
			}
	      }

	    // number of profile steps in best direction
	    if( iSteps < minSteps) iSteps = minSteps;	// must be at least a couple

	    // One extra slot so arrays can be indexed by step number up to iSteps.
	    iSteps++;
	    double[] regionSize 				= new double[iSteps];
	    double[] inflatedRegionSize 		= new double[iSteps];
	    double[] regionCentroidOffset 	= new double[iSteps];

	    int firstStep 	= minSteps;
	    int lastStep 	= iSteps;

	    int width  = f2DHistogram.getWidth() ;
	    int height = f2DHistogram.getHeight ();

	    // find the centroid distances and region sizes for each profile step
	    ScalePoint centroid = new ScalePoint();
	    // Walks inward from the outermost step; a bin above half the peak raises firstStep so the
	    // later scan starts beyond it.
	    for (int jStep = lastStep-1; jStep >= firstStep; jStep--)
	      {
			int i = Math.max ( 0 , xPos + jStep * arf_deltaX [ bestDirection ] ) ;
			int j = Math.max ( 0 , yPos + jStep * arf_deltaY [ bestDirection ] ) ;
			if ( ( i < width ) && ( j < height ) )
			{
				if ( f2DHistogram.get ( i , j ) > maxThreshold )
				{
			      // exit 2nd loop, found profile step with high point
			      firstStep = jStep+1;
				}
			    else // profile step ok
			      {
					// return closed region area and centroid
				  autoRegion ( i , j );
				  smoothRegion();

			      // the centroid, distance moved by centroid
				  regionSize [ jStep ] = fBinFlags. regionArea();

			      ScalePoint curCentroid = fBinFlags.regionCentroid();

			      // A centroid x of exactly 0 is read as no earlier centroid, so the first step
			      // leaves its offset at 0.
			      if (centroid . getX ( ) != 0f)
					regionCentroidOffset [ jStep ] = (float)Math.sqrt ( ( centroid . getX ( ) - curCentroid . getX ( ) ) * ( centroid . getX ( ) - curCentroid . getX ( ) ) +
							 ( centroid . getY ( ) - curCentroid . getY ( ) ) * ( centroid . getY ( ) - curCentroid . getY ( ) ) ) ;
			      centroid = curCentroid;

			      // inflate the region and record its size
				  fBinFlags . inflateRegion( 1 );
				  inflatedRegionSize [ jStep ] = fBinFlags . regionArea ( ) ;
			      }  // else profile step ok
			 } // if in bounds
		} // for (jStep = ...
	    // find transition region that has acceptable size and centroid motion
	    int kStep;
	    // Rejects a step when the region grows more than 1.5 times, or 1.3 times above 100 bins,
	    // past the previous inflated region, or when its centroid moves more than one bin.
	    for (kStep=firstStep+1; kStep < lastStep; kStep++)
	      {
			float acceptableIncrease = 1.5f;	// inflated popSize may be x times bigger
			if (regionSize [ kStep ] > 100)
				acceptableIncrease = 1.3f;		// unless bigger than 100. Be stricter.

		    // the transition has too big a size increase or centroid shift
		    if (regionSize [ kStep ] > acceptableIncrease * inflatedRegionSize [ kStep - 1 ]  ||
		    		regionCentroidOffset [ kStep ] > 1)
		      {
				// last profile step used
				lastStep = kStep - 1;
				break;
			  }
	      }

	    // form the final region one step back from where the search stopped
	    kStep--;
	    // After a rejection kStep is one past the reduced lastStep, so this uses lastStep; with no
	    // rejection it uses the outermost step.
	    autoRegion( xPos + kStep * arf_deltaX [ bestDirection ] , yPos + kStep * arf_deltaY [ bestDirection ] ) ;
	    smoothRegion();
  }

	private void smoothRegion()
	{
		if ( fBinFlags != null )
			fBinFlags. inflateRegion();
	}/*smoothRegion*/
	  
	/**
	 * Clamps val into the closed range min to max.
	 */
	private int pinVal( int val, int min, int max) {
		if (val < min) return min;
		else if (val > max) return max;
		else return val;
	}

	/**
	 * Eight compass directions, indexed 0 to 7, shared by the step offsets in x and y.
	 */
	static final private int[] arf_deltaX = { + 1, + 1, + 1,  0, - 1, - 1, - 1,  0};
	static final private int[] arf_deltaY = { - 1,  0, + 1, + 1, + 1,  0, - 1, - 1};

/**
 * Defines an enclosing boundary within the histogram around the supplied bin,
 * containing all bins of the same population.
 * <p>
 * The supplied bin does not need to be adjacent to the population boundary.
 * Starts at the supplied bin, returns which neighboring histogram bins belong
 * to the same population, and continues until all these neighbors have been
 * tested. If these neighbors have a value below the minimum count, then the
 * population boundary has been found. These population bins are then marked in
 * the region flags for later use.
 */
	  private void autoRegion( int xPos, int yPos) {
		  // Cleared first so a failure before the new flags are built leaves no stale region.
		  fBinFlags = null;

		  // the starting bin must be within histogram range; pin it if not
		  xPos = pinVal( xPos, 0, fDimension-1);
		  yPos = pinVal( yPos, 0, fDimension-1);

		  // The start bin's own count is the threshold, so the region is every 4-connected bin at
		  // or above it.
		  double minValue = f2DHistogram.get( xPos, yPos);			// min count
		  fBinFlags = new BinFlags2D( fDimension );// flags to indicate included bins

		  List<Point> binsToTest = new ArrayList<Point>();		// region-edge bins to test

		  Point bin = new Point(xPos,yPos);
		  binsToTest.add( bin);

		  // flag bin as inside region
		  fBinFlags.set( xPos, yPos, true);

		  // Breadth-first flood fill; bins are flagged when queued, so none is added twice.
		  while( binsToTest.size() > 0)
		    {
				// get the first bin in the list
				Point currentBin = binsToTest.get( 0);

				// test neighbouring bins
				// test bin with x reduced below its current value
				testBinThreshold( currentBin.x-1, currentBin.y, minValue, binsToTest);
				// test bin with x increased above its current value
				testBinThreshold( currentBin.x+1, currentBin.y, minValue, binsToTest);
				// test bin with y reduced below its current value
				testBinThreshold( currentBin.x, currentBin.y-1, minValue, binsToTest);
				// test bin with y increased above its current value
				testBinThreshold( currentBin.x, currentBin.y+1, minValue, binsToTest);

				// now remove the bin that has just been processed
				binsToTest.remove( 0);
			}
	  }/*autoRegion*/



/**
 * Tests a bin to see if its data value is at or above the threshold. If so,
 * include it in the region by adding it to the list of bins to test.
 * <p>
 * The bin is labelled as 'inside' if its data reaches the threshold.
 * <p>
 * When the list is empty, it means that no more bins are connected which are
 * within the threshold of the starting bin.
 */
	  private void testBinThreshold( int x, int y, double minValue, List<Point> binsToTest) {
		  // Note there are many potential bins outside the bin range, especially neighbouring ones

		// bin outside x range
		if ( (x < 0) || (x >= fDimension))
		  return;
		// bin outside y range
		if ( (y < 0) || (y >= fDimension))
		  return;

		// bin is already flagged as inside this region
		if ( fBinFlags.get(x,y))
		  return;

		// all bins must be above the minimum required value to be part of the region
		double value = f2DHistogram.get( x, y);
		// Comparison is inclusive, so bins equal to the start count join the region.
		if( value >= minValue)
			{
			// add the bin to the list of bins to test
		    Point testBin = new Point(x,y);
		    // flag it as being inside the region
		    fBinFlags.set( x, y, true);;
			binsToTest.add( testBin);
			}
		return;
	  }/*testBinThreshold*/



/**
 * Returns null when no region was formed.
 */
private ScalePolygon convertToPolygon() {
	  if( fBinFlags == null) {
		  System.out.println ("fBinFlags null in ScalePolygon");
		  return null;
	  }
	  ScalePolygon poly = new ScalePolygon( fBinFlags, fDimension);
	  // Simplifies the traced outline with a reduction setting of 6.
	  poly.reducePoints( 6);
	  return poly;
}
}
