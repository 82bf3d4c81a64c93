package com.ixsaza.common.util;

public class MathUtils {

    /**
     * Smallest n with 2^n >= value (0 for values up to 1).
     */
    public static int ceilLog2(float value) {
        int i;
        for (i = 0; i < 31; i++) {
            if ((1 << i) >= value) break;
        }
        return i;
    }

    /**
     * Largest n with 2^n <= value (-1 for values below 1).
     */
    public static int floorLog2(float value) {
        int i;
        for (i = 0; i < 31; i++) {
            if ((1 << i) > value) break;
        }
        return i - 1;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }
}
