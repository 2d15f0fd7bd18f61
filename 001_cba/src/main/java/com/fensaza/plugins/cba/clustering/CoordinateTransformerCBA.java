package com.fensaza.plugins.cba.clustering;

import com.treestar.fensaza.core.CoordinateTransformer;
import com.treestar.fensaza.core.GParameter;
import com.treestar.fensaza.core.Transform;
import com.treestar.lib.data.Range;

import java.awt.Dimension;

/**
 * Converts channel coordinates to scale values with the axis parameters' transforms.
 */
public class CoordinateTransformerCBA {

    /**
     * The custom dimension (width and height) of the plot region.
     */
    protected Dimension         fFrameDimension;

    /**
     * The parameter for the X-axis. Set thru constructor.
     */
    protected GParameter          fXParameter;

    /**
     * The parameter for the Y-axis, if the Y-axis object given to the
     * constructor is a parameter; otherwise null.
     */
    protected GParameter          fYParameter;

    /**
     * The axis range for the Y-axis, if the Y-axis object given to the
     * constructor is a range; otherwise null.
     */
    protected Range             fYRange = null;

    /**
     * The axis range for the X-axis. Copied into clones when non-null.
     */
    protected Range             fXRange = null;


    public CoordinateTransformerCBA ( Dimension inFrameDimension )
    {
        fFrameDimension = inFrameDimension;
    }

    /**
     * The Y-axis object may be either a parameter or a range.
     */
    public CoordinateTransformerCBA ( Dimension inFrameDimension, GParameter xParam, Object yAxisObject )
    {
        this ( inFrameDimension );

        fXParameter = xParam;
        // When the Y object is a Range, fYParameter stays null and channelToScaleY throws
        // NullPointerException.
        fYParameter = yAxisObject instanceof GParameter ? (GParameter) yAxisObject : null;
        fYRange = yAxisObject instanceof Range ? (Range) yAxisObject : null;
    }

    @Override
	public CoordinateTransformer clone()
    {
        // Returns a platform CoordinateTransformer, not this class; the ranges and dimension are
        // copied but the parameters are shared.
        CoordinateTransformer clone = new CoordinateTransformer ( new Dimension ( fFrameDimension ) );

        if ( fYRange != null )
            clone.setYRange ( new Range ( fYRange ) );
        if ( fXRange != null )
            clone.setXRange ( new Range ( fXRange ) );
        clone.setXParameter ( fXParameter );
        clone.setYParameter ( fYParameter );

        return clone;
    }
    private Transform xTransform = null;

    public double channelToScaleX ( double x, long channelRange )
    {
        // Throws NullPointerException when no X parameter was given.
        return getXTransform ( ).channelToScale ( x, channelRange );
    }

    private Transform getXTransform ( )
    {
        // The transform is fetched once and cached; a later change to the parameter's transform is
        // not seen.
        if ( xTransform == null && fXParameter != null )
        {
        	xTransform = fXParameter . getTransform ( );
        }
        return xTransform;
    }/*getXTransform*/
    private Transform yTransform = null;

    public double channelToScaleY ( double y, long channelRange )
    {
        return getYTransform().channelToScale(y, channelRange);
    }

    private Transform getYTransform ( )
    {
        if ( yTransform == null && fYParameter != null )
        {
        	yTransform = fYParameter . getTransform ( );
        }
        return yTransform;
    }/*getYTransform*/

}
