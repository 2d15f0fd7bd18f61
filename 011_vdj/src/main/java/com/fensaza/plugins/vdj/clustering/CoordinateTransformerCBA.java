/*
 * Converts channel values to scale values on the X and Y axes by handing them to each axis
 * parameter's Transform, which is fetched once and then cached. The Y axis may be given as a
 * parameter or as a Range. clone turns the stored settings into a platform CoordinateTransformer.
 */
package com.fensaza.plugins.vdj.clustering;

import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Transform;
import com.treestar.lib.data.Range;

import java.awt.Dimension;

public class CoordinateTransformerCBA {

    protected Dimension fFrameDimension;

    protected GParameter fXParameter;
    protected GParameter fYParameter;
    protected Range fYRange = null;

    protected Range fXRange = null;

    public CoordinateTransformerCBA(Dimension inFrameDimension) {
        fFrameDimension = inFrameDimension;
    }

    public CoordinateTransformerCBA(Dimension inFrameDimension, GParameter inXParm, Object yAxisObject)
    {
        this(inFrameDimension);
        fXParameter = inXParm;
        // The instanceof checks set at most one of fYParameter and fYRange; any other object
        // leaves both null.
        fYParameter = (yAxisObject instanceof GParameter) ? (GParameter) yAxisObject : null ;
        fYRange = (yAxisObject instanceof Range) ? (Range) yAxisObject : null ;
    }

    @Override
    public CoordinateTransformer clone() {
        // Builds a new CoordinateTransformer rather than a copy of this class; the dimension and
        // ranges are copied, while the parameters are shared.
        CoordinateTransformer clone = new CoordinateTransformer(new Dimension(fFrameDimension));
        if (fYRange != null)
            clone.setYRange(new Range(fYRange));
        if (fXRange != null)
            clone.setXRange(new Range(fXRange));
        clone.setXParameter(fXParameter);
        clone.setYParameter(fYParameter);

        return(clone);
    }

    private Transform xTransform = null ;

    private Transform getXTransform() {
        // The reference from the first call is kept. A null fXParameter leaves it null, so
        // channelToScaleX then throws NullPointerException.
        if (xTransform == null && fXParameter != null)
        {
            xTransform = fXParameter.getTransform();
        }

        return(xTransform) ;
    }

    private Transform getYTransform() {
        if (yTransform == null && fYParameter != null)
        {
            yTransform = fYParameter.getTransform();
        }

        return(yTransform) ;
    }

    public double channelToScaleX( double value, long size ) {
        // size goes straight to the Transform together with the channel value.
        return ( getXTransform().channelToScale( value, size ) );
    }


    private Transform yTransform = null ;


    public double channelToScaleY( double value, long size ) {
        // Same caching rule as X: with no Y parameter, for example when the Y axis was given as a
        // Range, this call throws NullPointerException.
        return ( getYTransform().channelToScale( value, size ) );
    }
}
