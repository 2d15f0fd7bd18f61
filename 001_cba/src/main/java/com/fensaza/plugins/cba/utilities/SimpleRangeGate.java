package com.fensaza.plugins.cba.utilities;

import com.treestar.lib.data.Range;

/**
 * A named range of a parameter, from which a range gate is made.
 */
public class SimpleRangeGate {

    /**
     * Both are stored as given and never reassigned; neither is checked for null.
     */
    private final String gateName;
    private final Range range;

    /**
     * The range of the parameter, under the name of the gate made from it.
     */
    public SimpleRangeGate(String gateName, Range range) {
        this.gateName = gateName;
        this.range = range;
    }

    /**
     * The name of the gate.
     */
    public String getGateName() {
        return gateName;
    }

    /**
     * The range of the gate.
     */
    public Range getRange() {
        return range;
    }
}
