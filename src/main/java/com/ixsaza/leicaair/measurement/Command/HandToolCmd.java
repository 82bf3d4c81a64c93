/*
 * Selects MeasurementType.NONE, together with the stored touch listener, as the drawing manager's
 * tool, so no shape type is active; a null manager makes execute a no-op.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class HandToolCmd extends MeasurementCommandBase {
    public HandToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.NONE, listener);
    }
}
