/*
 * Turns one-finger drags over the image into updates for the hosting context, which must implement
 * the nested ImageProcessListener. Each touch is clamped and converted to bitmap pixels by the
 * base helper, then normalised against the image size into a signed scale along whichever axis
 * moved farther. ACTION_DOWN calls onImageProcessStart, each qualifying move sends a non-final
 * update, and ACTION_UP sends a final one or hands a tap to the fallback listener. In crop and AWB
 * ROI modes the drag also redraws a crop shape.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.DeviceUtils;

/**
 * This class is the onTouch handler for Image Processing Effects.
 * It passes the pan motion values to the ImageProcessListener.
 */

public class ImageProcessingHandler extends DrawableUIHandler {
    /**
     * Sentinel passed as both points of a final update outside the crop and AWB ROI modes.
     */
    static Point nullPoint = new Point(-1, -1);
    /**
     * Read from the listener on every event, so a mode change applies from the next touch event.
     */
    int processingMode;
    ImageProcessListener ipListener;
    /**
     * Bitmap position of ACTION_DOWN; deltas from it give the total scale values.
     */
    int startX = 0;
    int startY = 0;
    /**
     * Bitmap position of the previous processed move, giving the incremental scale values.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so moves and releases without a handled down
     * are ignored and return false.
     */
    boolean touched = false;

    public ImageProcessingHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }


    /**
     * Gives the Listener who processes the ImageEffects the current pan motion values.
     * First the activity which is sending the implemented ImageProcessListener is taken.
     * Then the current ImageProcessing mode is found.
     * Then the scaled motion x,y values are sent to the implemented functions.
     *
     * @param v     the view where the touch event was detected.
     * @param event the motion event that was detected.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a context that implements the listener nothing is computed and the event is left
        // unconsumed.
        Context activity = DeviceUtils.getInstance().getContext();
        if (!(activity instanceof ImageProcessListener)) {
            return false;
        }
        ipListener = (ImageProcessListener) activity;
        processingMode = ipListener.getImageProcessingMode();
        touchMotionEventHelper(event);
        // Width and height of the on-screen image rect, run through the same calibratePoint
        // conversion as the touch and used as divisors below.
        Point maxWidthHeight = drawingManager.calibratePoint(imageRect.width(), imageRect.height());
        float maxWidth = maxWidthHeight.x;
        float maxHeight = maxWidthHeight.y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = calibratedX;
                startY = calibratedY;
                this.lastX = this.startX;
                this.lastY = this.startY;
                touched = true;
                ipListener.onImageProcessStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touched) {
                    return false;
                }
                boolean y_verticalAxis;
                float x_horizontalAxis;
                float x_lastHorizontalAxis;
                float scale_value;
                float lastScale_value;

                // Updates only when both x and y differ from the start, so a drag that keeps
                // either coordinate equal sends nothing; lastX and lastY still advance below.
                if (startX != calibratedX && startY != calibratedY) {
                    // Example: max 1000 by 800, start (100,100), last (150,120), now (200,140)
                    // gives x 0.1, last x 0.05, scale -0.05, last scale -0.025; y is not larger,
                    // so 0.1 and 0.05 are sent. Y is negated so an upward drag is positive.
                    x_horizontalAxis = (float) (calibratedX - startX) / maxWidth;
                    x_lastHorizontalAxis = (float) (calibratedX - lastX) / maxWidth;
                    scale_value = -(float) (calibratedY - startY) / maxHeight;
                    lastScale_value = -(float) (calibratedY - lastY) / maxHeight;
                    y_verticalAxis = Math.abs(scale_value) > Math.abs(x_horizontalAxis);
                    if (!y_verticalAxis) {
                        scale_value = x_horizontalAxis;
                        lastScale_value = x_lastHorizontalAxis;
                    }
                    // In these modes the crop outline follows the finger from the start point.
                    if (processingMode == R.id.action_imagedit_crop || processingMode == R.id.action_imagedit_awb_roi) {
                        drawingManager.setCropShape(startX, startY, calibratedX, calibratedY);
                        v.invalidate();
                    }
                    ipListener.onImageProcessUpdate(false, y_verticalAxis, scale_value, lastScale_value, new Point(startX, startY), new Point(calibratedX, calibratedY));
                }
                lastX = calibratedX;
                lastY = calibratedY;
                return true;
            case MotionEvent.ACTION_UP:
                if (!touched) {
                    return false;
                }
                // A release on the start's x or y counts as a tap and goes to the fallback
                // listener instead of a final update.
                if (startX != calibratedX && startY != calibratedY) {
                    x_horizontalAxis = (float) (calibratedX - startX) / maxWidth;
                    x_lastHorizontalAxis = (float) (calibratedX - lastX) / maxWidth;
                    scale_value = -(float) (calibratedY - startY) / maxHeight;
                    lastScale_value = -(float) (calibratedY - lastY) / maxHeight;
                    y_verticalAxis = Math.abs(scale_value) > Math.abs(x_horizontalAxis);
                    if (!y_verticalAxis) {
                        scale_value = x_horizontalAxis;
                        lastScale_value = x_lastHorizontalAxis;
                    }
                    lastX = calibratedX;
                    lastY = calibratedY;

                    if (processingMode == R.id.action_imagedit_crop || processingMode == R.id.action_imagedit_awb_roi) {

                        // Orders the corners so the first point holds the minimum x and y; start
                        // (300,50) and end (100,200) give (100,50) and (300,200).
                        int _startX = Math.min(startX, calibratedX);
                        int _startY = Math.min(startY, calibratedY);
                        int _lastX = (_startX == startX ? calibratedX : startX);
                        int _lastY = (_startY == startY ? calibratedY : startY);
                        ipListener.onImageProcessUpdate(true, false, 0.0f, lastScale_value, new Point(_startX, _startY), new Point(_lastX, _lastY));
                    } else {
                        ipListener.onImageProcessUpdate(true, y_verticalAxis, scale_value, lastScale_value, nullPoint, nullPoint);
                    }
                } else {
                    this.listener.onTouch(v, event);
                }
                // Clearing the flag makes later moves ignored until the next down.
                touched = false;
                drawingManager.reset();
                reset();
                v.invalidate();
                return true;
        }
        return false;
    }


    @Override
    void reset() {
        // Clears the drag start rather than the base class's touch fields.
        this.startX = 0;
        this.startY = 0;
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        return null;
    }

    /**
     * This interface class sets all the necessary value for any implemented class
     * to detect Image Processing Operations.
     * <p>
     * onImageProcessStart() listener function gets a signal the motion has started.
     * onImageProcessUpdate() gets the scaled motion x,y values.
     */

    public interface ImageProcessListener {
        void onImageProcessStart();

        void onImageProcessUpdate(boolean isFinal, boolean y_verticalAxis, float scale_value, float lastScale_value, Point startingPoint, Point finalPoint);

        int getImageProcessingMode();
    }
}
