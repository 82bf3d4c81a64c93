/*
 * Activates the straight line tool by passing MeasurementType.STRAIGHT and the stored touch
 * listener to the drawing manager; a null manager makes execute do nothing.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class LineToolCmd extends MeasurementCommandBase {
    public LineToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (drawingManager != null)
            drawingManager.setTool(MeasurementType.STRAIGHT, listener);
    }
}
