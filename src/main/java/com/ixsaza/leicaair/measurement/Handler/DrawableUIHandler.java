package com.ixsaza.leicaair.measurement.Handler;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.SelectedColor;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;
import com.ixsaza.leicaair.utils.DisplayOption;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.FontUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

/**
 * This class has all the common properties and methods used by the UI handlers of shapes.
 * This also defines the abstract method needed to make the instance of a shape type.
 */

public abstract class DrawableUIHandler implements View.OnTouchListener {


    protected DrawingManager drawingManager;
    protected View.OnTouchListener listener;
    protected Rect imageRect;
    /**
     * Touch position in bitmap pixels. touchMotionEventHelper refreshes it on every event.
     */
    protected int calibratedX;
    protected int calibratedY;
    /**
     * Bitmap position of the last ACTION_DOWN, cleared to 0 by reset(). Comparing it with
     * calibratedX/Y tells a tap from a drag.
     */
    protected int touchX;
    protected int touchY;
    /**
     * Image rect corners in bitmap pixels. Resizing is limited to this box.
     */
    protected Point topLeft;
    protected Point bottomRight;
    /**
     * Shape drawn by the current stroke. It is null until the first move that changes both x and
     * y. It is kept after release so a two-point angle can take its third point.
     */
    CustomShapeDrawable editableShape = null;
    /**
     * Whether the current stroke has drawn or changed a shape. Cleared on every ACTION_DOWN.
     */
    private boolean shapeDrawn = false;

    public DrawableUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        this.drawingManager = drawingManager;
        this.listener = listener;

    }


    /**
     * Returns the color of the background.
     */
    @ColorInt
    protected int getFillColor() {
        SelectedColor selectedColor = getSelectedColor();
        // With no selected color the fill is transparent, so the shape shows only its outline.
        return (selectedColor != null) ? selectedColor.getBackgroundColor() : Color.TRANSPARENT;
    }

    // text background color and alpha

    @ColorInt
    protected int getTextBackgroundColor() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getTextBackgroundColor() : Color.WHITE;
    }

    @IntRange(from = 0, to = 255)
    protected int getTextBackgroundAlpha() {
        SelectedColor selectedColor = getSelectedColor();
        // With no selected color the text background uses alpha 125 of 255, about half opaque.
        return (selectedColor != null) ? selectedColor.getTextBackgroundAlpha() : 125;
    }


    /**
     * Returns the alpha of the background.
     *
     */
    @IntRange(from = 0, to = 255)
    protected int getFillAlpha() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getBackgroundAlpha() : 125;
    }


    /**
     * Returns the color of the border lines of a shape.
     *
     */
    @ColorInt
    protected int getLineColor() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getLineColor() : Color.WHITE;
    }


    /**
     * Returns the color of the Text.
     *
     */
    @ColorInt
    protected int getTextColor() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getTextColor() : Color.BLACK;
    }

    @IntRange(from = 0, to = 255)
    protected int getTextAlpha() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getTextAlpha() : 255;
    }


    /**
     * Whether the user wants to see area of a rectangle or not.
     *
     */
    protected boolean getIsRectangleShowArea() {
        DisplayOption displayOption = getDisplayOption();
        // With no display options, every area and size label is shown.
        return (displayOption != null) ? displayOption.getIsRectangleShowArea() : true;
    }


    /**
     * Whether the user wants to see the dimensions of a rectangle or not.
     *
     */

    protected boolean getIsRectangleShowSize() {
        DisplayOption displayOption = getDisplayOption();
        return (displayOption != null) ? displayOption.getIsRectangleShowSize() : true;
    }


    /**
     * Whether the user wants to see the dimensions of a circle (ellipse/circle) or not.
     *
     */

    protected boolean getIsEllipseCircleShowSize() {
        DisplayOption displayOption = getDisplayOption();
        return (displayOption != null) ? displayOption.getIsEllipseCircleShowSize() : true;
    }

    /**
     * Whether the user wants to see area of a circle (ellipse/circle) or not.
     *
     */

    protected boolean getIsEllipseCircleShowArea() {
        DisplayOption displayOption = getDisplayOption();
        return (displayOption != null) ? displayOption.getIsEllipseCircleShowArea() : true;
    }

    /**
     * Whether the user wants to see line's size or not.
     *
     */

    protected boolean getIsLineShowSize() {
        DisplayOption displayOption = getDisplayOption();
        return (displayOption != null) ? displayOption.getIsLineShowSize() : true;
    }

    /**
     * Whether the user wants to see an angle's size or not.
     */
    protected boolean getIsAngleShowSize() {
        DisplayOption displayOption = getDisplayOption();
        return (displayOption != null) ? displayOption.getIsAngleShowSize() : true;
    }

    /**
     * Returns the current Font chosen by the user for texts and commenting.
     *
     */
    protected SelectedFont getTextFont() {
        SelectedFont font = getSelectedFont();
        return (font != null) ? font : new SelectedFont(FontUtils.DefaultTypefaceString, false, true, true, false, 30);
    }

    /**
     * Returns the current alpha chosen by the user for a line of a shape.
     *
     */
    protected int getLineAlpha() {
        SelectedColor selectedColor = getSelectedColor();
        return (selectedColor != null) ? selectedColor.getLineAlpha() : 255;
    }


    /**
     * Converting pixels of the screen into the pixels of a bitmap.
     * Subclass of this class must call this method before add any shape in onTouch() method.
     *
     */

    protected void touchMotionEventHelper(MotionEvent event) {
        // Re-read on every event, so the clamp always uses the image rect currently held by the
        // context.
        imageRect = MeasurementUtils.measurementContext.getImageRect();

        //checking if the touch event is out of bounds
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        // Clamp the touch to the image rect so an off-image touch lands on its edge. For example,
        // x = -20 with left = 0 becomes 0.
        if (touchX < imageRect.left) {
            touchX = imageRect.left;
        }
        if (touchX > imageRect.right) {
            touchX = imageRect.right;
        }
        if (touchY < imageRect.top) {
            touchY = imageRect.top;
        }
        if (touchY > imageRect.bottom) {
            touchY = imageRect.bottom;
        }

        //converting the touch event's pixels from screen into bitmap
        Point points = drawingManager.calibratePoint(touchX, touchY);
        calibratedX = points.x;
        calibratedY = points.y;

        //converting the image boundaries into bitmap pixels
        topLeft = drawingManager.calibratePoint(imageRect.left, imageRect.top);
        bottomRight = drawingManager.calibratePoint(imageRect.right, imageRect.bottom);
    }

    protected void magnifierHelper(View v, MotionEvent event) {
        if (v instanceof IImageView)
            ((IImageView) v).getTouchViewHelper().processingForMagnifying(event, calibratedX, calibratedY, topLeft, bottomRight);
    }

    protected void disableMagnifier(View v) {
        if (v instanceof IImageView)
            ((IImageView) v).getTouchViewHelper().disableMagnifier();
    }


    /**
     * Used mainly for the drawing purpose of the shapes.
     * Returns true if the even is consumed, false otherwise.
     *
     * @param v     the view where the touch event was detected.
     * @param event the motion event that was detected.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Must run first, because every case below reads calibratedX/Y, topLeft and bottomRight.
        touchMotionEventHelper(event);
        magnifierHelper(v, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = calibratedX;
                touchY = calibratedY;
                shapeDrawn = false;
                // An angle needs three points. If it still has two, this down sets the third and
                // the shape stays editable. Any other down starts a new shape.
                if (editableShape != null && editableShape.measurementType() == MeasurementType.ANGLE) {
                    AngleDrawable angleDrawable = (AngleDrawable) editableShape;
                    if (angleDrawable.getSecondPoint() != null && angleDrawable.getThirdPoint() == null) {
                        angleDrawable.setThirdPoint(new Point(touchX, touchY));
                    } else {
                        editableShape = null;
                    }
                } else {
                    editableShape = null;
                }

                return true;


            case MotionEvent.ACTION_MOVE:
                // Acts only when both x and y differ from the down point. A move that keeps either
                // coordinate unchanged is ignored.
                if (touchX != calibratedX && touchY != calibratedY) {
                    shapeDrawn = true;
                    if (editableShape == null) {
                        editableShape = makeDrawable();
                        drawingManager.setIsNewDrawing(true);
                        // Starts from a 1x1 bound at the down point, so the new shape is never
                        // empty.
                        editableShape.setBounds(touchX, touchY, touchX + 1, touchY + 1);
                        if (editableShape.measurementType() == MeasurementType.ANGLE) {
                            AngleDrawable angleDrawable = (AngleDrawable) editableShape;
                            angleDrawable.setFirstPoint(new Point(touchX, touchY));
                            // The second point starts one pixel off the first and follows the
                            // finger on later moves.
                            angleDrawable.setSecondPoint(new Point(touchX + 1, touchY + 1));
                        }


                        // Deselect every existing shape so only the new one is selected.
                        for (CustomShapeDrawable shape : drawingManager.getShapes()) {
                            shape.setShapeSelected(false);
                        }
                        editableShape.setShapeSelected(true);
                        editableShape.setMeasurementValueBoundLocation(touchX, touchY);
                        editableShape.setCommentTextBoundLocation(touchX, touchY);
                        drawingManager.addShape(editableShape);
                        drawingManager.setLastDownX(touchX);
                        drawingManager.setLastDownY(touchY);
                    } else {
                        drawingManager.setIsNewDrawing(true);
                        if (editableShape.measurementType() == MeasurementType.ANGLE) {
                            AngleDrawable angleDrawable = (AngleDrawable) editableShape;
                            // Before a third point exists, the drag moves the second point. Once a
                            // later down has set the third point, the drag moves the third.
                            if (angleDrawable.getThirdPoint() == null) {
                                angleDrawable.setSecondPoint(new Point(calibratedX, calibratedY));
                            }
                            if (angleDrawable.getThirdPoint() != null) {
                                angleDrawable.setThirdPoint(new Point(calibratedX, calibratedY));
                            }
                        } else {
                            // Other shapes resize from the down point to the current point,
                            // limited to the image bounds in bitmap pixels.
                            editableShape.resizeShape(touchX, touchY, calibratedX, calibratedY,
                                    new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y));
                        }

                    }

                    v.invalidate();
                }
                return true;


            case MotionEvent.ACTION_UP:
                CustomShapeDrawable selectedShape = drawingManager.getEditableShape();
                drawingManager.highlightMeasurement(selectedShape);
                boolean notMoved = false;
                // A release counts as not moved when no move of this stroke drew or changed a
                // shape.
                if (!shapeDrawn) {
                    notMoved = true;
                }

                if (notMoved) {
                    // In select-all mode a tap deselects the shape at that point instead of
                    // reaching the fallback listener.
                    if (MeasurementUtils.IS_SELECT_ALL) {
                        drawingManager.unSelectShape(calibratedX, calibratedY);
                    } else {
                        this.listener.onTouch(v, event);
                    }
                } else {
                    // After a drag, the manager's editable shape gets its comment text created.
                    selectedShape.createComments();
                }

                // Clears only touchX/Y. editableShape survives so the next down can complete an
                // angle.
                reset();
                drawingManager.reset();
                // Measurements are reported only after a drag, unless a subclass suppresses the
                // report.
                if (!notMoved && !isUpdateDisabledForMouseUp()) {
                    drawingManager.onMeasurementsUpdated();
                }
                v.invalidate();
                return true;
        }
        // Other actions, such as cancel, are not consumed.
        return false;
    }

    /**
     * Used to force the Drawable handlers to not call the onMeasurementsUpdated function on ACTION_UP.
     * Override to return true to skip that call.
     */
    protected boolean isUpdateDisabledForMouseUp() {
        return false;
    }

    void reset() {
        this.touchX = 0;
        this.touchY = 0;
    }

    /**
     * Returns the instance of the shape based on the type of the shape.
     */

    public abstract CustomShapeDrawable makeDrawable();

    /**
     * Styling values are read from the shared context at call time, so each shape takes the
     * settings in force when it is created.
     */
    SelectedColor getSelectedColor() {
        return MeasurementUtils.measurementContext.getSelectedColor();
    }

    DisplayOption getDisplayOption() {
        return MeasurementUtils.measurementContext.getDisplayOption();
    }

    SelectedFont getSelectedFont() {
        return MeasurementUtils.measurementContext.getSelectedFont();
    }

    int getLineWidth() {
        return MeasurementUtils.measurementContext.getLineWidth();
    }
}
