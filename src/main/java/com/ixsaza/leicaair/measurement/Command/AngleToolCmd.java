/*
 * Activates the angle tool by passing MeasurementType.ANGLE and the stored touch listener to the
 * drawing manager; with no manager, execute does nothing.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class AngleToolCmd extends MeasurementCommandBase {
    public AngleToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.ANGLE, listener);
    }
}
