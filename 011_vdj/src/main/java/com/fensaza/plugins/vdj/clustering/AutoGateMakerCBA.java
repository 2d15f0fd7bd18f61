/*
 * Builds a gate polygon around the densest peak of a square 2D histogram. createPolygonForGate
 * finds the count-weighted centroid, takes the highest bin in a small window around it and hands
 * that peak to autoRegionFind. autoRegionFind picks a direction and a distance along it, then
 * flood-fills connected bins from a seed there with autoRegion. The region lives in the shared
 * fBinFlags field, which each autoRegion call replaces. createPolygonForGate inflates the final
 * region once and traces it with convertToPolygon, returning null for an empty histogram, a
 * centroid off the grid or no counts near it.
 */
package com.fensaza.plugins.vdj.clustering;

import com.treestar.fensaza.application.compeditor.model.BinFlags2D;
import com.treestar.fensaza.core.gates.ScalePolygon;
import com.treestar.fensaza.core.histogram.Histogram2D;
import com.treestar.lib.Debug;
import com.treestar.lib.fjml.types.ScalePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class AutoGateMakerCBA {

    private final Histogram2D f2DHistogram;
    /**
     * Taken from the width only, yet the loops use it for both axes, so the histogram is treated
     * as square. A null histogram gives 0, which leaves the sums at zero and the gate null.
     */
    private final int fDimension ;
    /**
     * Holds the current region; each autoRegion call rebuilds it, and the area, centroid and
     * polygon steps read it.
     */
    private BinFlags2D fBinFlags;

    public AutoGateMakerCBA(Histogram2D matrix, int inCount) {
        this.f2DHistogram = matrix;
        this.fDimension = f2DHistogram == null ? 0 : f2DHistogram.getWidth() ;
    }

    private boolean InRange( int val, int min, int max)
    {
        // Half-open range: max itself is outside, so InRange(fDimension, 0, fDimension) is false.
        return( val < max && val >= min );
    }

    public ScalePolygon createPolygonForGate()
    {
        double sumx = 0, sumy = 0, val, sumCt=0;
        for( int x = 0; x < fDimension; ++x)
            for( int y = 0; y < fDimension; ++y)
            {
                val = f2DHistogram.get(x, y);
                sumx += x * val;
                sumy += y * val;
                sumCt += val;
            }


        if (sumCt == 0)
        {
            Debug.println("No events in Histo2D in createPolygonForGate");
            return( null );
        }
        // Count-weighted mean bin; for example, 3 counts at x=2 and 1 count at x=6 give (6+6)/4 =
        // 3.
        double xx = sumx/sumCt;
        double yy = sumy/sumCt;

        // Adding .5 before the int cast rounds the non-negative mean to the nearest bin.
        int cx = (int)(xx +.5);
        int cy = (int)(yy +.5);

        if( !InRange(cx, 0, fDimension) || !InRange(cy, 0, fDimension) )
        {
            System.out.println("!inRange(cy or xy) null");
            return( null );
        }

        boolean foundHigh = false;
        double maxVal = 0;
        int maxx = cx + 2;
        int maxy = cy + 2;
        // The window is always centred on the centroid and spans cx-2 to cx+1 (end exclusive),
        // clipped to the grid. The first pass records its largest bin; the next pass finds nothing
        // larger and ends the loop.
        while( !foundHigh)
        {
            foundHigh = true;
            int radius = 2;
            int startx = Math.max( 0, cx - radius);
            int endx = Math.min( fDimension, cx + radius);
            for( int x = startx; x < endx; ++x)
            {
                int starty = Math.max( 0, cy - radius);
                int endy = Math.min( fDimension, cy + radius);
                for( int y = starty; y < endy; ++y)
                {
                    val = f2DHistogram.get(x, y);
                    if( val > maxVal)
                    {
                        maxx = x ;
                        maxy = y ;
                        maxVal = val;
                        foundHigh = false;
                    }
                }
            }
        }

        // maxVal stays 0 when the window holds no counts, so the cx+2 start values are never used
        // as the peak.
        if (maxVal == 0)
        {
            Debug.println("No events near the centroid in createPolygonForGate");
            return( null );
        }

        autoRegionFind( maxx, maxy);
        // Grows the chosen region by one more step before it is traced.
        fBinFlags.inflateRegion(1 );

        return convertToPolygon() ;
    }

    /**
     * Eight neighbour offsets in a fixed ring order starting at (+1,-1); an index selects one ray
     * direction.
     */
    private static final int[] arf_deltaX = { 1, 1, 1, 0,-1,-1,-1, 0 };
    private static final int[] arf_deltaY = {-1, 0, 1, 1, 1, 0,-1,-1 };

    private void autoRegionFind( int maxx, int maxy)
    {
        double mode = f2DHistogram.get(maxx, maxy);
        // A peak of 50 gives a stop threshold of 5 and a too-high limit of 25; a peak of 8 gives a
        // threshold of 1, the floor.
        double targetThresh = Math.max(1, mode / 10.0);
        double maxTestValue = mode / 2.0;

        // Find a good direction to look out towards.
        int iDir = -1;
        int i_steps = 0;
        int i_min_steps = 2;
        // Walks outward in rings until some direction drops below the threshold; if every ray
        // leaves the histogram first, the first direction is used.
        while( iDir < 0)
        {
            ++i_steps;
            boolean anyInRange = false;
            // Directions are checked in array order, so at a given distance the lowest index that
            // falls below the threshold wins.
            for( int icheck = 0; icheck < 8 && iDir < 0; ++icheck)
            {
                int x = maxx + i_steps * arf_deltaX[ icheck];
                int y = maxy + i_steps * arf_deltaY[ icheck];
                if( InRange( x, 0, fDimension) &&
                    InRange( y, 0, fDimension))
                {
                    anyInRange = true;
                    double val = f2DHistogram.get(x, y);
                    if( val < targetThresh)
                        iDir = icheck;
                }
            }
            if( !anyInRange && iDir < 0)
                iDir = 0;
        }
        if( i_steps < i_min_steps)
            i_steps = i_min_steps; // insist on some average internal dimension.
        ++i_steps; // and one beyond that to automatically cover the first two.

        // Now look out towards edge of region to find the exact spot to pick using
        // commonsense heuristics.
        double[] areaGain = new double[ i_steps];
        // Arrays are indexed by step distance. For example, a drop found at step 1 gives i_steps
        // 3, so only step 2 is measured; entries for steps that are skipped or not measured stay
        // 0.
        double[] postInflationArea = new double[ i_steps];
        double[] centroidMovement = new double[ i_steps];
        int iRight = i_min_steps;
        int iLeft = i_steps;

        int width = f2DHistogram.getWidth();
        int height = f2DHistogram.getHeight();

        ScalePoint lastCentroid = new ScalePoint();
        // Scans from the farthest step inward, so lastCentroid holds the region from one step
        // further out.
        for( int isize = iLeft-1; isize >= iRight; --isize)
        {
            int i = Math.max( 0, maxx + isize * arf_deltaX[ iDir]);
            int j = Math.max( 0, maxy + isize * arf_deltaY[ iDir]);
            // Steps whose bin leaves the histogram are skipped and keep zero entries.
            if( i >= width || j >= height)
            {
                continue;
            }

            if( f2DHistogram.get(i, j) > maxTestValue)
            {
                // Value still too high here, so only the steps further out are measured.
                iRight = isize + 1;
                continue;
            }

            // Seeds a flood fill here; the seed's own count is the threshold, so the region is
            // every connected bin at least that high.
            autoRegion( i, j);
            smoothRegion();
            areaGain[ isize] = fBinFlags.regionArea();
            ScalePoint centroid = fBinFlags.regionCentroid();
            // Movement stays 0 while lastCentroid's x is 0, as for the first step measured.
            if( lastCentroid.getX() != 0)
                centroidMovement[ isize] = (float)Math.sqrt( (lastCentroid.getX() - centroid.getX()) * (lastCentroid.getX() - centroid.getX()) + (lastCentroid.getY() - centroid.getY()) * (lastCentroid.getY() - centroid.getY()));
            lastCentroid = centroid;
            fBinFlags.inflateRegion( 1);
            postInflationArea[ isize] = fBinFlags.regionArea();
        }

        int isize;
        // Walks outward from just past iRight and stops at the first step whose region outgrows
        // the inflated region of the step inside it, or whose centroid moved more than one bin.
        for( isize = iRight + 1; isize < iLeft; ++isize)
        {
            float MAX_ALLOWED_GROWTH_FACTOR = 1.5F ;
            if (areaGain[ isize] > 100) MAX_ALLOWED_GROWTH_FACTOR = 1.3F ;
            // For example, an inflated area of 40 at step 2 and an area of 70 at step 3 give 70 >
            // 1.5*40 = 60, which stops the scan at 3. A zero inner entry from a skipped step stops
            // the scan at any non-empty region.
            if( areaGain[ isize] > MAX_ALLOWED_GROWTH_FACTOR * postInflationArea[ isize - 1] || centroidMovement[ isize] > 1)
            {
                iLeft = isize - 1;
                break;
            }
        }

        // Step back from where the scan stopped.
        int iRegion = isize - 1;

        // After a break the seed is one step inside the stopping step. Otherwise isize ends at
        // iLeft, or at iRight+1 when the loop never ran, and the seed is one step before that.
        // autoRegion pins an off-grid seed to the edge.
        autoRegion( maxx + iRegion * arf_deltaX[ iDir], maxy + iRegion * arf_deltaY[ iDir]);
        smoothRegion();
    }

    private void smoothRegion()
    {
        // Checked because autoRegion sets fBinFlags to null before it builds a new one.
        if( fBinFlags != null)
            fBinFlags.inflateRegion();
    }

    /**
     * Clamps to the closed range [min, max], unlike InRange's half-open test.
     */
    private int pinVal( int val, int min, int max)
    {
        if( val < min)
            return( min);
        if( val > max)
            return( max);
        return val;
    }

    private void autoRegion(int x, int y)
    {
        // The old region is dropped first; the flood fill below replaces it.
        fBinFlags = null;
        x = pinVal( x, 0, this.fDimension - 1);
        y = pinVal( y, 0, this.fDimension - 1);

        // So we'll collect all connected bins above value in formation.
        double minValue = f2DHistogram.get(x, y);
        fBinFlags = new BinFlags2D(this.fDimension);
        List <Point> binsToTest = new ArrayList<>();
        Point bin = new Point( x, y) ;
        binsToTest.add( bin);
        fBinFlags.set(x, y, true);
        // Breadth-first fill that uses the list as a FIFO queue. Bins are flagged when they are
        // queued, so each enters only once, and the loop ends after every reachable bin is
        // handled.
        while( binsToTest.size() > 0)
        {
            // Test the bin.
            Point currentBin = binsToTest.get( 0);
            // Test each of the neighbors of the bin.
            testBinThreshold( currentBin.x - 1, currentBin.y, minValue, binsToTest);
            testBinThreshold( currentBin.x + 1, currentBin.y, minValue, binsToTest);
            testBinThreshold( currentBin.x, currentBin.y - 1, minValue, binsToTest);
            testBinThreshold( currentBin.x, currentBin.y + 1, minValue, binsToTest);
            binsToTest.remove( 0);
        }
    }

    private void testBinThreshold( int x, int y, double minValue, List<Point> binsToTest)
    {
        // Neighbours off the grid are ignored, so the fill never reads outside it.
        if (x < 0 || x >= this.fDimension || y < 0 || y >= this.fDimension)
            return;

        // Flagged bins were queued earlier; skipping them prevents duplicates.
        if (fBinFlags.get(x, y))
            return;

        double value = f2DHistogram.get(x, y);
        // Uses >=, so bins equal to the seed count join; a seed count of 0 admits every bin whose
        // value is at least 0.
        if( value >= minValue)
        {
            Point testBin = new Point(x ,y);
            fBinFlags.set(x, y, true );
            binsToTest.add( testBin);
        }
    }

    private ScalePolygon convertToPolygon() {
        // Returns null when no region was built, for example before any autoRegion call.
        if( fBinFlags == null)
        {
            System.out.println( "fBinFlags null in ScalePolygon");
            return( null);
        }
        ScalePolygon poly = new ScalePolygon( fBinFlags, this.fDimension);
        // Passes 6 to reducePoints on the traced outline before returning it.
        poly.reducePoints( 6);
        return poly;
    }
}
