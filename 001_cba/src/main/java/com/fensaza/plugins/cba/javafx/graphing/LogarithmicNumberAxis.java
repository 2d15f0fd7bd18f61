/*
 * Maps positive values onto the axis by their base 10 logarithm. ValueAxis asks autoRange for
 * decade-rounded bounds as a two-element array, and setRange and getRange pass that same array
 * shape back and forth. calculateTickValues reads its bounds from that array, while the minor
 * ticks and the pixel mapping read the axis's lower and upper bound properties. Values at or below
 * zero have no logarithm here.
 */
package com.fensaza.plugins.cba.javafx.graphing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.ValueAxis;

/**
 * A base 10 logarithmic axis for charts of positive values, with a tick at every decade and minor
 * ticks at 2 to 9 times each decade. The range covers the data rounded out to whole decades.
 */
public class LogarithmicNumberAxis extends ValueAxis<Number> {

    /**
     * Prints up to three decimals without trailing zeros or grouping, so 0.001 prints as "0.001"
     * and 10000 prints as "10000".
     */
    private static final DecimalFormat LABEL_FORMAT = new DecimalFormat("0.###");

    @Override
    protected Object autoRange(double minValue, double maxValue, double length, double labelSize) {
        // Rounds the data out to whole decades: a minimum of 37 gives 10^1 = 10, and a maximum of
        // 4200 gives 10^4 = 10000. Data at or below zero, or infinite, falls back to the span 1 to
        // 10.
        double lower = (minValue > 0 && !Double.isInfinite(minValue)) ? Math.pow(10, Math.floor(Math.log10(minValue))) : 1;
        double upper = (maxValue > 0 && !Double.isInfinite(maxValue)) ? Math.pow(10, Math.ceil(Math.log10(maxValue))) : 10;
        // If the data sits on one exact power, say 100 to 100, both bounds are 100; widening to
        // 1000 keeps the log span above zero for the divisions below.
        if (upper <= lower) {
            upper = lower * 10;
        }
        return new double[]{lower, upper};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        double[] bounds = (double[]) range;
        setLowerBound(bounds[0]);
        setUpperBound(bounds[1]);
        // The animate flag is ignored, so a new range applies at once; currentLowerBound is the
        // ValueAxis property kept in step with the lower bound.
        currentLowerBound.set(bounds[0]);
    }

    @Override
    protected Object getRange() {
        return new double[]{getLowerBound(), getUpperBound()};
    }

    @Override
    protected List<Number> calculateTickValues(double length, Object range) {
        double[] bounds = (double[]) range;
        List<Number> ticks = new ArrayList<>();
        // With bounds 10 to 10000 this yields the ticks 10, 100, 1000 and 10000; the bounds check
        // drops decades outside bounds that are not themselves powers of 10.
        for (int decade = (int) Math.floor(Math.log10(bounds[0])); decade <= Math.ceil(Math.log10(bounds[1])); decade++) {
            double value = Math.pow(10, decade);
            if (value >= bounds[0] && value <= bounds[1]) {
                ticks.add(value);
            }
        }
        return ticks;
    }

    @Override
    protected List<Number> calculateMinorTickMarks() {
        List<Number> minorTicks = new ArrayList<>();
        double lower = getLowerBound(), upper = getUpperBound();
        // Places 2 to 9 times each decade strictly inside the bounds, so 10 to 1000 gives 20
        // through 90 and 200 through 900, 16 marks in all.
        for (int decade = (int) Math.floor(Math.log10(lower)); decade < Math.ceil(Math.log10(upper)); decade++) {
            for (int i = 2; i < 10; i++) {
                double value = i * Math.pow(10, decade);
                if (value > lower && value < upper) {
                    minorTicks.add(value);
                }
            }
        }
        return minorTicks;
    }

    @Override
    protected String getTickMarkLabel(Number value) {
        return LABEL_FORMAT.format(value);
    }

    @Override
    public double getDisplayPosition(Number value) {
        double lowerLog = Math.log10(getLowerBound());
        // Gives the log-scale fraction along the axis: with bounds 10 and 10000, the value 100
        // gives (2 - 1) / 3 = 1/3.
        double fraction = (Math.log10(value.doubleValue()) - lowerLog) / (Math.log10(getUpperBound()) - lowerLog);
        if (getSide() != null && getSide().isVertical()) {
            // Pixel rows grow downward, so a vertical axis puts the lower bound at the bottom.
            return (1 - fraction) * getHeight();
        }
        return fraction * getWidth();
    }

    @Override
    public Number getValueForDisplay(double displayPosition) {
        double lowerLog = Math.log10(getLowerBound());
        double delta = Math.log10(getUpperBound()) - lowerLog;
        // Inverts getDisplayPosition, including the vertical flip, before raising 10 to the
        // interpolated log.
        double fraction = (getSide() != null && getSide().isVertical()) ? 1 - displayPosition / getHeight() : displayPosition / getWidth();
        return Math.pow(10, lowerLog + fraction * delta);
    }

    @Override
    public boolean isValueOnAxis(Number value) {
        double v = value.doubleValue();
        return v >= getLowerBound() && v <= getUpperBound();
    }
}
