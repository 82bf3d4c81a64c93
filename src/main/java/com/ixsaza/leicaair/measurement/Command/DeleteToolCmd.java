/*
 * Removes the selected shapes and then tells the drawing manager that measurements changed; the
 * listener is stored but unused, and a null manager skips both calls.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;

public class DeleteToolCmd extends MeasurementCommandBase {
    public DeleteToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null) {
            this.drawingManager.deleteSelectedShapes();
            // Runs after the deletion, so the update is raised once the selected shapes are
            // already gone.
            this.drawingManager.onMeasurementsUpdated();
        }
    }
}
