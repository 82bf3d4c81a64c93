/*
 * Holds measurement settings: display options, line width, font, colours, and the calibration list
 * with its edit state. setLineWidth, setTextFont and setMeasurementColor store the new default and
 * also push it to every selected shape in the DrawingModel singleton, reporting whether any shape
 * changed. The matching getters return the first selected shape's value before the stored default.
 * Calibration lookup uses the temporary settings while an edit is in progress; otherwise it uses
 * the selected entry of the sorted list, or a pixel fallback.
 */
package com.ixsaza.leicaair.measurement;

import android.graphics.Color;
import android.graphics.Rect;

import com.ixsaza.ambilwarna.enumerator.ColorState;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationModifyStatus;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.DisplayOption;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.FontUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasurementContext {
    /**
     * Set only through setImageRect; null until then.
     */
    Rect imageRect;
    DisplayOption displayOption;
    /**
     * Kept sorted by setCalibrationSettingsList.
     */
    ArrayList<CalibrationSettings> calibrationSettingsList;
    boolean isInMeasurementMode;
    CalibrationOption calibrationOption;
    CalibrationModifyStatus calibrationModifyStatus;
    int scaleBarColor;
    int lineWidth;
    /**
     * Returned by getCurrentCalibration while the modify status is MODIFYING.
     */
    CalibrationSettings tempCalibrationSettings;
    SelectedFont selectedFont;
    SelectedColor selectedColor;

    public DrawingModel getDrawingModel(){
        return DrawingModel.getInstance();
    }

    public Rect getImageRect(){
        return  imageRect;
    }

    /**
     * Ratio of the default camera width to the screen width. For example, a default of 1920 on a
     * 1280-pixel screen gives 1.5. Both operands are doubles, so a screen width of 0 gives
     * Infinity rather than an exception.
     */
    public double getEffectivePixelFactor(){
        return (double)MeasurementUtils.DefaultCameraResolutionWidth/(double)DeviceUtils.getInstance().getScreenWidth();
    }
    public  void setImageRect(Rect rect){
        imageRect = rect;
    }

    /**
     * scaleBarColor and lineWidth are assigned before the DisplayOption is built, because it
     * copies them. isShowScaleBar reads the static MeasurementUtils.measurementContext, not this
     * object, so the initial scale-bar flag depends on any context already stored there and is
     * false when none is.
     */
    public MeasurementContext() {
        scaleBarColor = Color.WHITE;
        selectedColor = new SelectedColor();
        selectedFont = new SelectedFont(FontUtils.DefaultTypefaceString,false,true,true,false,30);

        this.lineWidth = 2;

        displayOption = new DisplayOption(true,
                true,
                true,
                true,
                true,
                true,
                true,
                isShowScaleBar(),
                false,
                scaleBarColor,
                lineWidth);
        calibrationSettingsList = new ArrayList<>();
        calibrationOption = CalibrationOption.ALWAYS_ASK;

        calibrationModifyStatus = CalibrationModifyStatus.COMPLETED;
        tempCalibrationSettings = new CalibrationSettings();
    }

    public ArrayList<CalibrationSettings> getCalibrationSettingsList() {
        return calibrationSettingsList;
    }

    /**
     * Copies the entries into a new list and sorts it by the natural order of CalibrationSettings,
     * so the caller's list is neither kept nor reordered. A null argument throws
     * NullPointerException from addAll.
     */
    public void setCalibrationSettingsList(ArrayList<CalibrationSettings> calibrationSettingsList) {
        this.calibrationSettingsList = new ArrayList<>();
        this.calibrationSettingsList.addAll(calibrationSettingsList);
        Collections.sort(this.calibrationSettingsList);
    }

    public void setTempCalibrationSettings(CalibrationSettings tempCalibrationSettings) {
        this.tempCalibrationSettings = tempCalibrationSettings;
    }

    public SelectedColor getSelectedColor() {
        return selectedColor;
    }

    public DisplayOption getDisplayOption() {
        return displayOption;
    }

    public SelectedFont getSelectedFont() {
        return selectedFont;
    }

    /**
     * If several shapes are selected, the first in model order supplies the width. Its float
     * stroke width is cut to an int, so 2.7 becomes 2.
     */
    public int getLineWidth() {
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();
        for (CustomShapeDrawable shapeDrawable: shapes) {
            if(shapeDrawable.isShapeSelected()){
                return (int)(shapeDrawable.strokePaint.getStrokeWidth());
            }
        }
        return lineWidth;
    }

    /**
     * A null font leaves the stored default unchanged but is still passed to each selected shape.
     * Scale bars are skipped, so selecting only a scale bar returns false.
     */
    public boolean setTextFont(SelectedFont font){
        if (font != null) {
            selectedFont.setBold(font.isBold());
            selectedFont.setItalic(font.isItalic());
            selectedFont.setSize(font.getFontSize());
            selectedFont.setStrikeThru(font.isStrikeThru());
            selectedFont.setUnderline(font.isUnderline());
            selectedFont.setTypeface(font.getTypefaceString());
        }
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();

        boolean hasSelectedShape = false;
        for (CustomShapeDrawable shapeDrawable: shapes) {
            if(shapeDrawable.isShapeSelected() && shapeDrawable.measurementType() != MeasurementType.SCALEBAR){
                hasSelectedShape = true;
                shapeDrawable.setTextFont(font);
            }
        }
        return hasSelectedShape;
    }

    public void setCalibrationOption(CalibrationOption calibrationOption) {
        this.calibrationOption = calibrationOption;
    }

    public CalibrationOption getCalibrationOption(){return calibrationOption;}

    /**
     * When several entries are selected, the first in sorted order wins. The fallback is built
     * fresh on each call with unit px and is not added to the list, so changes made to it are not
     * kept.
     */
    public CalibrationSettings getCurrentCalibration(){
        if(getCalibrationModifyStatus().equals(CalibrationModifyStatus.MODIFYING)){
            return tempCalibrationSettings;
        }else{
            for (CalibrationSettings setting: getCalibrationSettingsList()) {
                if(setting.getIsSelected()){
                    return  setting;
                }
            }
            return new CalibrationSettings("",1,"1","px",false,Color.GREEN);
        }
    }

    /**
     * Parses the scale bar's length and screen length from strings. Non-numeric text throws
     * NumberFormatException, and a null scale bar throws NullPointerException.
     */
    public  double currentMagnification(){
       double length = Double.parseDouble((DrawingModel.getInstance().scaleBarDrawable.getLength()));
       double screenLength = Double.parseDouble((DrawingModel.getInstance().scaleBarDrawable.getScreenLength()));

       return CalibrationConversionUtil.getMagnification(length,screenLength, DrawingModel.getInstance().scaleBarDrawable.getUnit());

    }

    /**
     * The result follows the current calibration's unit. The px fallback gives false, and a unit
     * such as mm gives true.
     */
    public  boolean hasCalibration(){
        if (getCalibrationSettingsList().size()>=0 && !getCurrentCalibration().getUnit().contains("px"))
            return  true;
        else
            return  false;

    }

    public CalibrationSettings getTempCalibrationSettings() {
        return tempCalibrationSettings;
    }

    /**
     * Unlike font and colour changes, selected scale bars get the new width as well. The
     * calibration line is updated whether or not anything is selected.
     */
    public boolean setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();

        boolean hasSelectedShape = false;
        for (CustomShapeDrawable shapeDrawable: shapes) {
            if(shapeDrawable.isShapeSelected()){
                hasSelectedShape = true;
                shapeDrawable.setStrokeWidth(lineWidth);
            }
        }
        DrawingModel.getInstance().setCalibrationLineDrawableLineWidth(lineWidth);
        return hasSelectedShape;
    }

    /**
     * Returns the first selected shape's font when one exists, otherwise the stored default.
     */
    public SelectedFont getCurrentSelectedFont() {
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();

        for (CustomShapeDrawable shapeDrawable: shapes) {
            if(shapeDrawable.isShapeSelected()){
                return shapeDrawable.getTextFont();
            }
        }
        return selectedFont;
    }


    /**
     * A null option changes nothing and returns false. A non-null option is stored, its scale-bar
     * colour, scale-bar visibility, FPS and annotation flags are pushed out, and the method
     * returns true even when no shape is selected. Selected shapes then take per-type size and
     * area flags. Types not listed in the switch keep their flags.
     */
    public boolean setMeasurementDisplayOption(DisplayOption displayOption) {
        boolean hasSelectedShape = false;

        if (displayOption != null) {
            setDisplayOption( displayOption);
            DrawingModel.getInstance().setScaleBarColor(displayOption.getScaleBarColor());
            DrawingModel.getInstance().setIsShowScaleBar(displayOption.getIsShowScaleBar());
            DeviceUtils.getInstance().setIsShowFps(displayOption.getIsShowFps());
            hasSelectedShape = true;
        }

        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();

        if (displayOption == null) {
            return hasSelectedShape;
        }
        DrawingModel.getInstance().setIsShowAnnotation(displayOption.getIsShowAnnotation());
        for (CustomShapeDrawable shapeDrawable: shapes) {
            if(shapeDrawable.isShapeSelected()){
                MeasurementType measurementType = (shapeDrawable).measurementType();
                switch(measurementType) {
                    case RECTANGLE:
                        shapeDrawable.set_isShowArea(displayOption.getIsRectangleShowArea());
                        shapeDrawable.set_isShowSize(displayOption.getIsRectangleShowSize());
                        hasSelectedShape = true;
                        break;
                    case ELLIPSE:
                    case RADIUS_CIRCLE:
                    case CIRCLE:
                        shapeDrawable.set_isShowSize(displayOption.getIsEllipseCircleShowSize());
                        shapeDrawable.set_isShowArea(displayOption.getIsEllipseCircleShowArea());
                        hasSelectedShape = true;
                        break;
                    case DISTANCE_LINE:
                        shapeDrawable.set_isShowSize(displayOption.getIsLineShowSize());
                        hasSelectedShape = true;
                        break;
                    case ANGLE:
                        shapeDrawable.set_isShowSize(displayOption.getIsAngleShowSize());
                        hasSelectedShape = true;
                        break;
                }
            }
        }

        return  hasSelectedShape;
    }

    /**
     * The stored default colour for the given state is updated even when no shape is selected.
     * Background skips ImageDrawable shapes, and Line skips scale bars. A state not handled by the
     * switch changes nothing and returns false.
     */
    public boolean setMeasurementColor(int currentColor, ColorState state) {
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();

        boolean result = false;
        switch (state) {
            case Background:
                if (selectedColor != null)
                    selectedColor.setBackgroundColor(currentColor);
                for (CustomShapeDrawable shapeDrawable: shapes) {
                    if(shapeDrawable.isShapeSelected() && !(shapeDrawable instanceof ImageDrawable)){
                        result = true;
                        shapeDrawable.setFillPaintColor(currentColor);
                    }
                }

                break;
            case Text:
                if (selectedColor != null)
                    selectedColor.setTextColor(currentColor);
                for (CustomShapeDrawable shapeDrawable: shapes) {
                    if(shapeDrawable.isShapeSelected()){
                        result = true;
                        shapeDrawable.setTextColor(currentColor);
                    }

                }

                break;
            case TextBackground:
                if (selectedColor != null)
                    selectedColor.setTextBackgroundColor(currentColor);
                for (CustomShapeDrawable shapeDrawable: shapes) {
                    if(shapeDrawable.isShapeSelected()){
                        result = true;
                        shapeDrawable.setTextBackgroundPaintColor(currentColor);
                    }
                }

                break;
            case Line:

                if (selectedColor != null)
                    selectedColor.setLineColor(currentColor);

                for (CustomShapeDrawable shapeDrawable: shapes) {
                    if(shapeDrawable.isShapeSelected() && shapeDrawable.measurementType() != MeasurementType.SCALEBAR){
                        result = true;
                        shapeDrawable.setStrokePaintColor(currentColor);
                    }
                }

                break;

        }
        return result;
    }


    /**
     * scaleBarColor is kept in step with the option, so a null argument throws
     * NullPointerException.
     */
    public void setDisplayOption(DisplayOption displayOption) {
        this.displayOption = displayOption;
        this.scaleBarColor = displayOption.getScaleBarColor();
    }

    public boolean getIsInMeasurementMode() {
        return isInMeasurementMode;
    }

    public void setIsInMeasurementMode(boolean isInMeasurementMode) {
        this.isInMeasurementMode = isInMeasurementMode;
    }

    public CalibrationModifyStatus getCalibrationModifyStatus() {
        return calibrationModifyStatus;
    }
    public void setCalibrationModifyStatus(CalibrationModifyStatus calibrationModifyStatus) {
        this.calibrationModifyStatus = calibrationModifyStatus;
    }

    /**
     * Reads the shared static context rather than this instance. Returns false when there is no
     * context, when the option is NO_CALIBRATION, or when the current calibration has an empty
     * name.
     */
    boolean  isShowScaleBar(){
        if (MeasurementUtils.measurementContext != null && MeasurementUtils.measurementContext.getCalibrationOption() != null) {
            boolean isNoCalibration = MeasurementUtils.measurementContext.getCalibrationOption().equals(CalibrationOption.NO_CALIBRATION);
            boolean isNoneCalibration = MeasurementUtils.measurementContext.getCurrentCalibration().getName().isEmpty();
            if (isNoCalibration || isNoneCalibration) {
                return false;
            } else {
                return  true;
            }
        }
        return false;
    }
}
