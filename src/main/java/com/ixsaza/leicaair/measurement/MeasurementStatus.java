/*
 * Holds the active measurement tool in a static field, starting at SELECTION.
 * DrawingManager.setTool overwrites it whenever a tool is chosen.
 */
package com.ixsaza.leicaair.measurement;

import com.ixsaza.leicaair.utils.MeasurementType;

public class MeasurementStatus
{
    public static MeasurementType CurrentMode = MeasurementType.SELECTION;

    public MeasurementStatus()
    {
    }

    public static void updateMeasurementStatus(MeasurementType measurementType)
    {
        CurrentMode = measurementType;
    }
}
