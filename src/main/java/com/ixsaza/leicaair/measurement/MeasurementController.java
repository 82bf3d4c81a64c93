/*
 * Lazily created singleton that keeps a duplicate-free list of measurement views. It sends tool
 * activation or deactivation to the views in registration order.
 */
package com.ixsaza.leicaair.measurement;

import android.view.View;

import com.ixsaza.leicaair.utils.MeasurementType;

import java.util.ArrayList;

public class MeasurementController {

    private ArrayList<IMeasurementView> measurementViews;
    private static MeasurementController controller = null;

    public static MeasurementController getInstance() {
        if (controller == null) {
            controller = new MeasurementController();
        }

        return controller;
    }

    private MeasurementController() {
        measurementViews = new ArrayList<IMeasurementView>();
    }

    public void AddView(IMeasurementView view) {
        // Null views and views already in the list (by equals) are ignored, so each view receives
        // each broadcast once.
        if(view != null && !measurementViews.contains(view)) {
            measurementViews.add(view);
        }
    }

    public void RemoveView(IMeasurementView view) {
        measurementViews.remove(view);
    }

    public  void  deactivateMeasurementTool(){
        for (int i = 0, size = measurementViews.size(); i < size; i++) {
            measurementViews.get(i).deactivateMeasurementTool();
        }
    }


    /**
     * IMAGE goes only to the first registered view, which throws IndexOutOfBoundsException if no
     * view is registered. Every other type goes to all views.
     */
    public void createTool(MeasurementType measurementType, View.OnTouchListener onTouchListener) {
        if (measurementType == MeasurementType.IMAGE) {
            measurementViews.get(0).runMeasurementTool(measurementType, onTouchListener);
        } else {
            for (int i = 0, size = measurementViews.size(); i < size; i++) {
                measurementViews.get(i).runMeasurementTool(measurementType, onTouchListener);
            }
        }
    }
}
