package com.ixsaza.leicaair.measurement.Handler;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.util.ArrayList;

/**
 * Handler for the selection tool, the default tool. A tap selects the shape under the finger, a
 * drag on a shape moves or resizes the selection, and a drag on empty space selects the shapes in
 * the drawn rectangle. A tap on a shape that was already selected edits its comment, or its text
 * for a text shape.
 */
public class SelectionToolUIHandler extends DrawableUIHandler {

    /**
     * The down point landed on a shape that was selected before the down.
     */
    boolean isSelectedOnDown;
    /**
     * The down point landed on a shape, so a drag moves or resizes the selection instead of
     * drawing the selection rectangle.
     */
    boolean isShapeTouched;
    boolean isSelecting;
    boolean isShapeChanged;

    public SelectionToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        // Never called, because the onTouch override below never uses makeDrawable. This handler
        // edits existing shapes instead of creating them.
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchMotionEventHelper(event);
        magnifierHelper(v, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = calibratedX;
                touchY = calibratedY;
                isSelecting = false;
                isShapeChanged = false;
                // A down on the current selection keeps it, so a drag can move the whole group.
                // Otherwise the topmost shape under the finger is selected, alone unless every
                // shape was selected with select all.
                isSelectedOnDown = drawingManager.areShapesSelected(touchX, touchY);
                isShapeTouched = isSelectedOnDown
                        || drawingManager.highlightShape(touchX, touchY, !MeasurementUtils.IS_SELECT_ALL);
                v.invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Same rule as the drawing tools: only a move that changes both x and y acts.
                if (touchX != calibratedX && touchY != calibratedY) {
                    Rect imageBound = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
                    ArrayList<CustomShapeDrawable> selectedShapes = drawingManager.getSelectedShapes();
                    if (isShapeTouched && selectedShapes.size() == 1) {
                        // The current point first, then the down point the shape tests for its
                        // handles and labels.
                        selectedShapes.get(0).resizeOrMove(calibratedX, calibratedY, touchX, touchY, imageBound);
                        isShapeChanged = true;
                    } else if (isShapeTouched && selectedShapes.size() > 1) {
                        drawingManager.moveGroupShapes(touchX, touchY, calibratedX, calibratedY, imageBound);
                        isShapeChanged = true;
                    } else if (!isShapeTouched) {
                        drawingManager.setSelectShape(touchX, touchY, calibratedX, calibratedY);
                        drawingManager.setInDrawing(true);
                        isSelecting = true;
                    }
                    v.invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (isSelecting) {
                    // Left to right selects the shapes inside the rectangle, right to left the
                    // shapes it touches.
                    drawingManager.selectShapes(touchX, touchY, calibratedX, calibratedY);
                } else if (!isShapeChanged && (touchX == calibratedX || touchY == calibratedY)) {
                    if (isSelectedOnDown) {
                        // In select-all mode a tap deselects the shape instead of editing it.
                        if (MeasurementUtils.IS_SELECT_ALL) {
                            drawingManager.unSelectShape(calibratedX, calibratedY);
                        } else if (!drawingManager.editComments(calibratedX, calibratedY)) {
                            drawingManager.addCommentTextToShape(calibratedX, calibratedY);
                        }
                    } else if (!isShapeTouched) {
                        this.listener.onTouch(v, event);
                    }
                }

                disableMagnifier(v);
                reset();
                // Clears the moving flags of the shapes and removes the selection rectangle.
                drawingManager.reset();
                if (isShapeChanged) {
                    drawingManager.onMeasurementsUpdated();
                }
                v.invalidate();
                return true;
        }
        return false;
    }
}
