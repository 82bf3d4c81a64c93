/*
 * Activates the calibration bar tool by passing MeasurementType.CALIBRATION_BAR and the stored
 * touch listener to the drawing manager; a null manager makes execute do nothing.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class CalibrationToolCmd extends MeasurementCommandBase {
    public CalibrationToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.CALIBRATION_BAR, listener);
    }
}
