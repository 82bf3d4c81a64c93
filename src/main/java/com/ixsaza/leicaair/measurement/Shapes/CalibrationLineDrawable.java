/*
 * Keeps a calibration bar that setCentralLocation lays horizontally across the centre of the
 * image, sized from the current calibration and the view matrix. setCentralLocation also rescales
 * boundOffset, the half-height of the touch zones that resizeOrMove tests. A drag whose touch-down
 * falls only in the middle zone moves the bar; any other drag drags the nearer end, and reset()
 * clears both modes for the next gesture. getSize reports displayText, or a pixel length when no
 * text is set.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

public class CalibrationLineDrawable extends ScaleBarDrawable{
    /**
     * An empty string means no label has been set, so getSize falls back to a pixel length.
     */
    String displayText = "";
    /**
     * Half-height in pixels of the three touch zones in resizeOrMove; setCentralLocation replaces
     * it with 40 scaled by the matrix.
     */
    int boundOffset = 40;

    public CalibrationLineDrawable(int startX, int startY, SelectedFont font){
        super(startX, startY, font);

        // Only a start y below 2 changes the stroke width here; otherwise whatever the superclass
        // set stands.
        if(startY < 2){
            setStrokeWidth(2);
        }
    }
    /**
     * Set once a drag has moved an end, and cleared by reset(). While it is set, a drag cannot
     * switch to moving, even when it passes through the middle zone.
     */
    boolean _isResizing;

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.CALIBRATION_BAR;
    }

    @Override
    public String getSize() {
        // Computed even when a label is set; a product of 150.7 truncates to 150 and yields 150px.
        int length = (int)(MeasurementUtils.measurementContext.getEffectivePixelFactor()*MeasurementUtils.DefaultCalibrationLineLength);
        if("".equals(this.displayText)){
            return length + "px";
        }

        return displayText;
    }


    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setCentralLocation(Matrix matrix){

        Rect imageRect = MeasurementUtils.measurementContext.getImageRect();
        if(imageRect == null)
            return;
        Rect tempRect = CalibrationConversionUtil.calibratedRect(imageRect, matrix);
        CalibrationSettings currentCalibration = MeasurementUtils.measurementContext.getCurrentCalibration();
        double mag = currentCalibration.getSetupMagnification();
        int length = (int)CalibrationConversionUtil.getScreenLength(currentCalibration.getLength(), currentCalibration.getSetupUnit(), currentCalibration.getSetupMagnification());
        // A bar wider than the image less a 20-pixel margin is divided by the magnification, so
        // 1200 in a 1000-wide rect at magnification 2 becomes 600. A result of 1 or less falls
        // back to the default length scaled by the matrix.
        if(length > tempRect.width()-20){
            length = (int)((1/mag)*length);
        }
        if(length <=1){
            length = CalibrationConversionUtil.calibrateIntegerValue(MeasurementUtils.DefaultCalibrationLineLength, matrix);
        }
        // This scales the base value of 40, so each call applies only the current matrix.
        boundOffset = CalibrationConversionUtil.calibrateIntegerValue(40, matrix);
        int halfLength = length/2;
        int centreX = tempRect.left +Math.abs(tempRect.right- tempRect.left)/2;
        int centreY = tempRect.top+Math.abs(tempRect.bottom - tempRect.top)/2;
        // top and bottom are both centreY, so the bar is horizontal. With tempRect (0, 0, 1000,
        // 800) and length 600 the bounds become (200, 400, 800, 400); odd lengths lose a pixel to
        // the integer halving.
        setBounds(centreX-halfLength,centreY,centreX+halfLength, centreY);
    }


    @Override
    public void resizeOrMove(int lastX, int lastY, int lastDownX, int lastDownY, Rect imageRect) {
        Rect bounds = this.getBounds();
        // Bounds are normalised first because a resize can leave left past right.
        int left = Math.min(bounds.left, bounds.right);
        int right = Math.max(bounds.left, bounds.right);
        int top = Math.min(bounds.top, bounds.bottom);
        int bottom = Math.max(bounds.top, bounds.bottom);

        // The middle zone stops 60 pixels short of each end, and each end zone spans 50 pixels
        // either side of its end, which leaves a 10-pixel gap between them. All three zones extend
        // boundOffset above and below the bar.
        Rect centreRect = new Rect(left + 60, top - boundOffset, right - 60, bottom + boundOffset);
        Rect leftRect = new Rect(left - 50, top - boundOffset, left + 50, top + boundOffset);
        Rect rightRect = new Rect(right - 50, bottom - boundOffset, right + 50, bottom + boundOffset);

        boolean isCouldMoveLeft = leftRect.contains(lastDownX, lastDownY);
        boolean isCouldMoveRight = rightRect.contains(lastDownX, lastDownY);
        if(!_isResizing && !isCouldMoveLeft && !isCouldMoveRight && centreRect.contains(lastDownX, lastDownY) && !getIsMoving()){
            setIsMoving(true);
            // These are static fields, so the drag origin is shared with every instance.
            CalibrationLineDrawable.lastDownX = lastDownX;
            CalibrationLineDrawable.lastDownY = lastDownY;
        }
        if(getIsMoving()){
            move(lastDownX, lastDownY, lastX, lastY,imageRect);
        }else {
            if ((((centreRect.contains(lastDownX, lastDownY)) && !isCouldMoveLeft && !isCouldMoveRight) || getIsMoving()) && !_isResizing) {
                return;
            } else {
                // The end nearer the finger follows it: with left 200, right 800 and lastX 750,
                // 550 > 50, so right becomes 750, and a tie moves left. A touch-down outside every
                // zone also reaches this resize.
                if(Math.abs(lastX - left) > Math.abs(lastX - right)){
                    right = lastX;
                }else{
                    left = lastX;
                }
                setBounds(left, top, right, bottom);
                // Locks the gesture into resizing until reset().
                _isResizing = true;
            }
        }
    }

    @Override
    public void offsetShape(int viewDeltaX, int viewDeltaY, Rect boundingBox) {
        Rect bounds = this.getBounds();
        setBounds(bounds.left + viewDeltaX, bounds.top + viewDeltaY, bounds.right + viewDeltaX, bounds.bottom + viewDeltaY);
        setCommentTextBoundLocation(commentTextBound.left+viewDeltaX, commentTextBound.top+viewDeltaY);
        commentTextBound.offset(viewDeltaX,viewDeltaY);
    }


    @Override
    public void reset() {
        // The flags are cleared after the superclass reset so the next drag picks its mode afresh.
        super.reset();
        setIsMoving(false);
        _isResizing = false;
    }

    @Override
    public boolean isShapeSelected(){
        // In measurement mode the bar never reports itself selected, whatever _isSelected holds.
        if(MeasurementUtils.measurementContext.getIsInMeasurementMode()){
            return false;
        }
        return _isSelected;
    }

}
