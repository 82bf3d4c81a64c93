package com.ixsaza.leicaair.measurement.Handler;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.common.view.TouchSurfaceView;
import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;

/**
  * Handler for the calibration line, defining whether the user wants to resize the calibration line or move it.
  **/


public class CalibrationToolUIHandler extends DrawableUIHandler {

    public CalibrationToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);

    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Never called, because the onTouch override below never uses makeDrawable. This handler
        // edits the calibration line instead of creating shapes.
        return null;
    }

    /**
     * Override so the magnifier stays at the top (y) of the calibration line while it is resized.
     *
     * @param v     the view where the touch event was detected.
     * @param event the motion event that was detected.
     */
    @Override
    protected void magnifierHelper(View v, MotionEvent event) {
        if (v instanceof TouchSurfaceView) {
            if (drawingManager.isCalibrationLineMoving()) {
                super.magnifierHelper(v, event);
            } else {
                // While resizing, the magnifier follows the finger's x but stays pinned to the top
                // edge of the calibration line bounds.
                int calibrationLineYAxis = drawingManager.getCalibrationLineBounds().top;
                ((IImageView) v).getTouchViewHelper().processingForMagnifying(event, calibratedX, calibrationLineYAxis, topLeft, bottomRight);
            }
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchMotionEventHelper(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = calibratedX;
                touchY = calibratedY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drags from the down point to the current point, both in bitmap pixels, with the
                // image bounds in bitmap pixels passed as the limit.
                drawingManager.resizeOrMoveCalibrationBar(touchX, touchY, calibratedX, calibratedY,
                        new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y));
                magnifierHelper(v, event);
                v.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A release whose x and y both equal the down position counts as a tap and goes to the
                // fallback listener.
                if (touchX == calibratedX && touchY == calibratedY) {
                    this.listener.onTouch(v, event);
                }
                // On every release, tap or drag, the magnifier is switched off and the manager's
                // drawing state is reset.
                disableMagnifier(v);
                drawingManager.reset();
                v.invalidate();
                return true;

        }
        return false;
    }

}
