/*
 * Activates the radius circle tool by passing MeasurementType.RADIUS_CIRCLE and the stored touch
 * listener to the drawing manager; a null manager makes execute a no-op.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class RadiusCircleToolCmd extends MeasurementCommandBase {
    public RadiusCircleToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.RADIUS_CIRCLE, listener);
    }
}
