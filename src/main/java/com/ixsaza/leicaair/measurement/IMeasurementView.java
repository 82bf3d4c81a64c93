/*
 * Contract for a view that shows measurements. MeasurementController sends tool activation and
 * deactivation to each registered view, and each view exposes its DrawingModel.
 */
package com.ixsaza.leicaair.measurement;

import android.view.View;

import com.ixsaza.leicaair.utils.MeasurementType;

public interface IMeasurementView {
    void invalidateView();

    void deactivateMeasurementTool();

    void runMeasurementTool(MeasurementType measurementType,
                            View.OnTouchListener viewListener);

    boolean isActive();

    void onMeasurementsUpdated();

    DrawingModel getModel();
}
