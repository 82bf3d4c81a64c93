/*
 * Activates the arrow tool by passing MeasurementType.ARROW and the stored touch listener to the
 * drawing manager; a null manager makes execute a no-op.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class ArrowLineToolCmd extends MeasurementCommandBase {
    public ArrowLineToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (drawingManager != null)
            this.drawingManager.setTool(MeasurementType.ARROW, listener);
    }
}
