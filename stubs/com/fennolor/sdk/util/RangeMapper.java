/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.util;

public class RangeMapper {
    /**
     * Maps value from [inMin, inMax] onto [outMin, outMax], rounded to a multiple of step from
     * outMin and kept inside the output range.
     */
    public static int map(int value, int inMin, int inMax, int outMin, int outMax, int step) {
        if (inMax == inMin) {
            return outMin;
        }
        double scaled = outMin + (double) (value - inMin) * (outMax - outMin) / (inMax - inMin);
        int result = outMin + (int) Math.round((scaled - outMin) / step) * step;
        return Math.max(Math.min(outMin, outMax), Math.min(Math.max(outMin, outMax), result));
    }
}
