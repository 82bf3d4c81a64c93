package com.ixsaza.leicaair.measurement.Handler;

import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;

/**
 * Handler for the hand tool used for manipulating the view.
 * It consumes no touch events, leaving them to the view.
 */
public class HandToolUIHandler extends DrawableUIHandler {

    public HandToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false hands every event to the view. Because onTouch is overridden,
        // makeDrawable is never reached.
        return false;
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        return null;
    }

}
