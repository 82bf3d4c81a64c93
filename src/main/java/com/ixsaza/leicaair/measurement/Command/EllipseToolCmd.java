/*
 * Activates the ellipse tool by passing MeasurementType.ELLIPSE and the stored touch listener to
 * the drawing manager; when the manager is null, execute does nothing.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementType;

public class EllipseToolCmd extends MeasurementCommandBase {
    public EllipseToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.drawingManager.setTool(MeasurementType.ELLIPSE, listener);
    }
}
