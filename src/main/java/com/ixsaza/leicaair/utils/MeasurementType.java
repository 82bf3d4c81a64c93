/*
 * Enumerates measurement and editing tools with integer codes: drawing shapes take 0 to 9 and
 * actions take 100 and up. The static block fills a map once so that codes can be turned back into
 * constants.
 */
package com.ixsaza.leicaair.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MeasurementType {
    NONE(0)
    ,DISTANCE_LINE(1)
    ,ARROW(2)
    ,STRAIGHT(3)
    ,RECTANGLE(4)
    ,ELLIPSE(5)
    ,CIRCLE(6)
    ,TEXT(7)
    , FREEHAND(8)
    ,IMAGE(9)
    , SELECTION(100)
    , IMAGE_PROCESS(101)
    , DELETE(102)
    ,SCALEBAR(103)
    , CALIBRATION_BAR(104)
    ,ANGLE(105)
    ,SELECTALL(106)
    ,RADIUS_CIRCLE(107)
    ;

    private final int value;
    MeasurementType(int Value) {
        this.value = Value;
    }

    public int Value() {
        return this.value;
    }

    static final Map<Integer, MeasurementType> measurementTypeMap;

    static {
        measurementTypeMap = new HashMap<Integer, MeasurementType>();
        for (MeasurementType en: EnumSet.allOf(MeasurementType.class)){
            measurementTypeMap.put(en.value, en);
        }
    }

    /**
     * Unknown codes fall back to NONE, so fromInt(50) gives NONE rather than null.
     */
    public static MeasurementType fromInt(int val) {
        MeasurementType ret = measurementTypeMap.get(val);
        if(ret == null)
        {
            return NONE;
        }
        return ret;
    }
}
