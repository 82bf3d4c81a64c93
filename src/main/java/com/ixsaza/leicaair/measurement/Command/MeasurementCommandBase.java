package com.ixsaza.leicaair.measurement.Command;

import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;

/**
 * Base type for toolbar commands, holding the drawing manager and touch listener that subclasses
 * hand on when execute runs.
 */
public abstract class MeasurementCommandBase {
    protected DrawingManager drawingManager;
    /**
     * Package-private, so only command classes in this package reach the listener.
     */
    View.OnTouchListener listener;

    public MeasurementCommandBase(DrawingManager drawingManager, View.OnTouchListener listener) {
        this.drawingManager = drawingManager;
        this.listener = listener;
    }

    public abstract void execute();
}
