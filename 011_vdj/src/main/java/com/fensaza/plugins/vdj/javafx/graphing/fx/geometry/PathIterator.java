package com.fensaza.plugins.vdj.javafx.graphing.fx.geometry;

public interface PathIterator {
    /** Returns the winding rule used to determine the interior of the path. */
    Path.WindingRule getWindingRule();

    /**
     * Segment type codes returned by currentSegment; the comment beside each gives how many points
     * it writes into the coordinate array.
     */
    int MOVE_TO  = 0;  // 1 points
    int LINE_TO  = 1;  // 1 points
    int QUAD_TO  = 2;  // 2 points ctrl, pnt
    int BEZIER_TO = 3; // 3 points ctrl1, ctrl2, pnt
    int CLOSE     = 4; // no points

    /** Returns TRUE if the iteration of the path segments is finished.
     */
    boolean isDone();

    /** Moves the iterator to the next segment of the path forwards
     *  along the primary direction of traversal as long as there are
     *  more points in that direction.
     */
    void next();

    /**
     * Fills COORDS with the current segment's points and returns one of the codes above; the array
     * must hold at least six values for BEZIER_TO.
     */
    int currentSegment(final double[] COORDS);
}
