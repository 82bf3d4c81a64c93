/*
 * Activates freehand drawing by passing MeasurementType.FREEHAND and the stored touch listener to
 * the drawing manager; when the manager is null, execute does nothing.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class FreeHandToolCmd extends MeasurementCommandBase {
    public FreeHandToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.FREEHAND, listener);
    }
}
