package com.fensaza.plugins.cba.utilities;

import com.treestar.fensaza.core.Sample;

/**
 * Parameter helpers.
 */
public class ParameterUtils {

    /**
     * Tells whether the sample has a parameter of that name.
     */
    public static boolean checkParameterExists(Sample sample, String parameterName) {
        // The name is matched however Sample.hasParameter matches it.
        return sample.hasParameter(parameterName);
    }
}
