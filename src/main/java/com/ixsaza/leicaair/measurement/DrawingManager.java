/*
 * Sits between an image view and a shared DrawingModel. Most methods forward straight to the
 * model. The manager does three things itself: it keeps the model's transform in step with the
 * view's image matrix (at construction and on every draw), it maps screen points to image
 * coordinates, and it installs the touch handler for the chosen measurement tool. Each tool
 * handler is given this manager and calls back into it. Selecting a tool also records it globally
 * in MeasurementStatus.
 */
package com.ixsaza.leicaair.measurement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.measurement.Handler.AngleToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.ArrowLineToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.CalibrationToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.CircleToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.DistanceLineToolHandler;
import com.ixsaza.leicaair.measurement.Handler.EllipseToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.FreeHandLineUIHandler;
import com.ixsaza.leicaair.measurement.Handler.HandToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.ImageProcessingHandler;
import com.ixsaza.leicaair.measurement.Handler.LineToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.RadiusCircleToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.RectangleToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.SelectionToolUIHandler;
import com.ixsaza.leicaair.measurement.Handler.TextToolUIHandler;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;

import java.util.ArrayList;
import java.util.List;

public class DrawingManager {

    /**
     * Implemented by whatever object DeviceUtils reports as the context; onMeasurementsUpdated
     * calls it when that context implements it.
     */
    public interface MeasurementsHost{
        void measurementsUpdated();
    }

    private IImageView view;
    private DrawingModel model;

    /**
     * The view's current image matrix is pushed into the model at once, so the model has a
     * transform before the first draw call.
     */
    public DrawingManager(IImageView view, DrawingModel model, Context context ) {
        this.view = view;
        this.model = model;

        this.model.setMatrix(view.getImageMatrix());
    }

    public void setEditableShape(CustomShapeDrawable customShapeDrawable) {
        this.model.setEditableShape(customShapeDrawable);
    }

    public IImageView getView() { return this.view; }

    public CustomShapeDrawable getEditableShape() {
        return this.model.getEditableShape();
    }

    public void setIsNewDrawing(boolean isNewDrawing) {
        this.model.setIsNewDrawing(isNewDrawing);
    }

    public void setInDrawing(boolean inDrawing) {
        this.model.setIsInDrawing(inDrawing);
    }

    public List<CustomShapeDrawable> getShapes() {
        return this.model.getShapes();
    }

    public void addShape(CustomShapeDrawable customShapeDrawable) {
        model.addShape(customShapeDrawable);
    }
    public void deleteSelectedShapes() {
        model.deleteSelectedShapes();
    }
    /**
     * Nothing happens when the context is not a MeasurementsHost, so no listener has to be
     * registered for this call to be made.
     */
    public void onMeasurementsUpdated() {
        if (DeviceUtils.getInstance().getContext() instanceof MeasurementsHost) {
            ((MeasurementsHost) DeviceUtils.getInstance().getContext())
                    .measurementsUpdated();
        }
    }
    /**
     * The last touch-down position lives on the model, so every handler that shares this model
     * sees the same value.
     */
    public int getLastDownX() {
        return this.model.getLastDownX();
    }

    public int getLastDownY() {
        return this.model.getLastDownY();
    }

    public void setLastDownX(int lastDownX) {
       this.model.setLastDownX(lastDownX);
    }

    public void setLastDownY(int lastDownY) {
       this.model.setLastDownY(lastDownY);
    }

    /**
     * The drag start, current position and on-screen image bounds go unchanged to the model, which
     * decides whether to resize or move the bar.
     */
    public  void  resizeOrMoveCalibrationBar(int downX,int downY, int movingX, int movingY, Rect imageScreenRect) {
        this.model.resizeOrMoveCalibration(downX,  downY,  movingX,  movingY,  imageScreenRect);
    }
    public Rect getCalibrationLineBounds(){
        return  this.model.getCalibrationLineBounds();
    }
    public boolean isCalibrationLineMoving() {return  this.model.isCalibrationLineMoving();}

    /**
     * Maps a screen point into image coordinates by inverting the view's image matrix. Example: a
     * scale of 2 with a translation of (100, 50) maps screen (300, 250) to ((300-100)/2,
     * (250-50)/2) = (100, 100). Fractions are dropped by the int cast. If the matrix cannot be
     * inverted, originMatrix stays the identity and the point comes back unchanged.
     */
    public  Point calibratePoint(int x, int y){
        float[] imgSrcPts = {x, y};
        Matrix viewImageMatrix = view.getImageMatrix();
        Matrix originMatrix = new Matrix();
        viewImageMatrix.invert(originMatrix);
        originMatrix.mapPoints(imgSrcPts);
        return new Point((int)imgSrcPts[0],(int)imgSrcPts[1]);
    }

    /**
     * Builds one touch handler for the given tool and passes it this manager and the caller's
     * listener. NONE maps to the hand tool. Any other type, such as IMAGE or SCALEBAR, gets a
     * listener that returns false, so the view's own touch handling still runs.
     */
    public void setTool(MeasurementType measurementType, View.OnTouchListener viewListener) {
        View.OnTouchListener listener = null;
        switch (measurementType) {
            case SELECTION:
                listener = new SelectionToolUIHandler(this, viewListener);
                break;
            case RECTANGLE:
                listener = new RectangleToolUIHandler(this, viewListener);
                break;
            case ELLIPSE:
                listener = new EllipseToolUIHandler(this, viewListener);
                break;
            case CIRCLE:
                listener = new CircleToolUIHandler(this, viewListener);
                break;
            case RADIUS_CIRCLE:
                listener = new RadiusCircleToolUIHandler(this, viewListener);
                break;
            case DISTANCE_LINE:
                listener = new DistanceLineToolHandler(this, viewListener);
                break;
            case FREEHAND:
                listener = new FreeHandLineUIHandler(this, viewListener);
                break;
            case ANGLE:
                listener = new AngleToolUIHandler(this, viewListener);
                break;
            case ARROW:
                listener = new ArrowLineToolUIHandler(this, viewListener);
                break;
            case STRAIGHT:
                listener = new LineToolUIHandler(this, viewListener);
                break;
            case TEXT:
                listener = new TextToolUIHandler(this, viewListener);
                break;
            case IMAGE_PROCESS:
                listener = new ImageProcessingHandler(this, viewListener);
                break;
            case CALIBRATION_BAR:
                listener = new CalibrationToolUIHandler(this, viewListener);
                break;
            case NONE:
                listener = new HandToolUIHandler(this, viewListener);
                break;
            default:
                listener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return false;
                    }
                };
        }
        // A view holds one touch listener, so this replaces whichever tool was active before.
        this.view.setOnTouchListener(listener);
        // The global mode is recorded for every type, including those that fall to the default
        // listener.
        MeasurementStatus.updateMeasurementStatus(measurementType);
    }

    /**
     * The image matrix is read again on every draw, so zoom or pan applied since the last frame
     * reaches the model before it paints.
     */
    public void draw(Canvas canvas) {
        Matrix matrix = view.getImageMatrix();
        this.model.setMatrix(matrix);
        this.model.draw(canvas);
    }

    public boolean highlightShape(int xPoint, int yPoint) {
        return this.model.highlightShape(xPoint, yPoint);
    }

    /**
     * Same hit test as the two-argument form, with the caller choosing whether existing selections
     * are kept.
     */
    public boolean highlightShape(int xPoint, int yPoint, boolean allowMultipleSelection) {
        return this.model.highlightShape(xPoint, yPoint, allowMultipleSelection);
    }

    public boolean editComments(int xPoint, int yPoint){
        return this.model.editComments(xPoint, yPoint);
    }

    public boolean addCommentTextToShape(int xPoint, int yPoint) {
        return this.model.addCommentTextToShape(xPoint, yPoint);
    }

    /**
     * The rectangle's corners are given in the same coordinates the touch handlers receive; the
     * model interprets them.
     */
    public void setSelectShape(int startX, int startY, int endX, int endY) {
        this.model.setSelectShape(startX, startY, endX, endY);
    }
    public void setCropShape(int startX, int startY, int endX, int endY) {
        this.model.setCropShape(startX, startY, endX, endY);
    }

    public void highlightMeasurement(CustomShapeDrawable measurement) {
        this.model.highlightMeasurement(measurement);
    }

    public void reset() {
        this.model.reset();
    }

    /**
     * Returns whatever list the model hands back.
     */
    public ArrayList<CustomShapeDrawable> getSelectedShapes() {
        return model.getSelectedShapes();
    }

    /**
     * Asks the model whether the point falls on a selected shape. Handlers can use this to choose
     * between moving a group and starting a new selection.
     */
    public boolean areShapesSelected(int x, int y) {
        return model.areShapesSelected(x, y);
    }

    public CustomShapeDrawable customShapeDrawableContained(int x, int y) {
        return model.customShapeDrawableContained(x, y);
    }

    public void unSelectShape(int x, int y) {
        model.unSelectShape(x, y);
    }

    /**
     * imageRect is forwarded so the model can keep the moved group within the image.
     */
    public void moveGroupShapes(int startX, int startY, int toX, int toY, Rect imageRect) {
        model.moveGroupShapes(startX, startY, toX, toY, imageRect);
    }

    public void selectShapes(int startX, int startY, int toX, int toY) {
        this.model.selectShapes(startX, startY, toX, toY);
    }

    public void unhighlightShapes() {
        model.unHighlightShapes();
    }

}
