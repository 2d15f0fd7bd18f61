/*
 * Holds one pixel operation with a numeric value and an extra flag, and converts it to and from an
 * SElement and into display text. Which parts are written, read and shown depends on the
 * operation's needsValue and hasExtraFlag.
 */
package com.fensaza.plugins.model;

import com.fensaza.plugins.util.ImagePixelsOperation;
import com.treestar.lib.xml.SElement;

import java.text.DecimalFormat;

public class PixelsFilter {
    public static final String gName = "PixelsFilter";

    public ImagePixelsOperation operation;
    public double value = 0;
    public boolean extra = false;

    /**
     * "#.###" keeps up to three decimals; "#" rounds to a whole number with DecimalFormat's
     * default half-even rounding, so 2.5 becomes "2".
     */
    private static DecimalFormat decFormat = new DecimalFormat("#.###");
    private static DecimalFormat integerFormat = new DecimalFormat("#");

    public static String getFormattedNumber(double val, boolean simpleFormat) {
        if (simpleFormat)
            return integerFormat.format(val);
        return decFormat.format(val);
    }

    /**
     * The default value is looked up while extra is still false.
     */
    public PixelsFilter(ImagePixelsOperation op) {
        operation = op;

        value = operation.getDefaultValue(extra);
    }

    public PixelsFilter(ImagePixelsOperation op, double v) {
        operation = op;
        value = v;
    }

    /**
     * operation starts null here, so setElement must succeed; Enum.valueOf throws
     * IllegalArgumentException for a name that is not an ImagePixelsOperation.
     */
    public PixelsFilter(SElement elem) {
        setElement(elem);
    }

    @Override
    public String toString() {
        String s = operation.toString();
        if (operation.needsValue()) {
            s += " (" + getDisplayNumber(value) + ")";
        }
        s += getExtraString();
        return s;
    }

    /**
     * Settings that leave the image unchanged give "": a maximum threshold of 100, a minimum
     * threshold of 0, or smoothing of 0.
     */
    public String getShortDescription() {
        if (operation == ImagePixelsOperation.Threshold) {
            if (extra && value == 100)
                return "";
            if (!extra && value == 0)
                return "";
        } else if (operation == ImagePixelsOperation.Smooth) {
            if (value == 0)
                return "";
        }
        return toString();
    }

    private String getExtraString() {
        if (operation == ImagePixelsOperation.Threshold)
            return extra ? " (max)" : " (min)";
        if (operation == ImagePixelsOperation.GammaCorrection)
            return extra ? " (with smoothing)" : "";
        return "";
    }


    public String getGUI_Name() {
        return operation.getGUI_Name(extra);
    }


    /**
     * Only attributes the operation uses are written, matching what setElement reads back.
     */
    public SElement getElement() {
        SElement result = new SElement(gName);
        result.setString("name", operation.name());
        if (operation.needsValue()) {
            result.setDouble("value", value);
        }
        if (operation.hasExtraFlag()) {
            result.setBool("extra", extra);
        }
        return result;
    }

    public void setElement(SElement elem) {
        String opName = elem.getString("name");
        operation = ImagePixelsOperation.valueOf(opName);

        // keep the current flag when the element has no "extra" attribute
        extra = elem.getBool("extra", extra);

        // For operations without a value, value keeps what it had, 0 for a new filter.
        if (operation.needsValue()) {
            value = elem.getDouble("value");
        }
    }

    /**
     * Builds a new instance directly rather than calling Object.clone.
     */
    @Override
    public PixelsFilter clone() {
        PixelsFilter result = new PixelsFilter(operation, value);
        result.extra = extra;
        return result;
    }

    public String getDisplayNumber(double val) {
        if (operation.isIntegerValue()) {
            // Integer operations round up for display, so 2.1 shows as "3".
            return Integer.toString((int) Math.ceil(val));
        }
        return getFormattedNumber(val, false);
    }

    public boolean isOneOfBasicFilters() {
        if (operation == ImagePixelsOperation.Smooth ||
                operation == ImagePixelsOperation.GammaCorrection ||
                operation == ImagePixelsOperation.Threshold ||
                operation == ImagePixelsOperation.Exposure)
            return true;
        return false;
    }
}
