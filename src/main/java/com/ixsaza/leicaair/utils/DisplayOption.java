/*
 * Holds the settings for drawing measurement overlays: which size and area labels each shape type
 * shows, whether annotations, the scale bar and the frame rate appear, the scale-bar colour and
 * the number of decimal places. writeProperty saves them as one display_option XML element with a
 * child element per setting. readProperty restores one setting per call from an element name and
 * its text, so a reader calls it once for each child. Settings never passed to readProperty keep
 * their field defaults.
 */
package com.ixsaza.leicaair.utils;

import android.graphics.Color;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Customized display options for shape annotations.
 */
public class DisplayOption {
    /**
     * Defaults: every size, area and annotation label is shown, while the scale bar and frame rate
     * are hidden.
     */
    boolean _isAngleShowSize = true;
    boolean _isLineShowSize = true;
    boolean _isRectangleShowArea = true;
    boolean _isRectangleShowSize = true;
    boolean _isEllipseCircleShowArea = true;
    boolean _isEllipseCircleShowSize = true;
    boolean _isShowAnnotation = true;
    boolean _isShowScaleBar = false;
    private boolean _isShowFps = false;

    /**
     * Packed ARGB int; Color.GREEN is 0xFF00FF00, a negative int (-16711936) that writeProperty
     * writes and readProperty parses back as that signed decimal.
     */
    int _scaleBarColor = Color.GREEN;

    /**
     * Decimal places for measurement values; neither setDecimalPlace nor readProperty checks the
     * range.
     */
    int _decimalPlace = 2;

    /**
     * Element names shared by writeProperty and readProperty; renaming one stops readProperty from
     * recognising XML written under the old name.
     */
    static String TAG_IsShowScaleBar = "is_scaleBar_Shown";
    static String TAG_IsShowAnnotation = "is_annotation_shown";
    static String TAG_IsShowRectangleShowArea = "is_rectangleArea_shown";
    static String TAG_IsShowRectangleShowSize = "is_rectangleSize_shown";
    static String TAG_IsShowEllipseShowArea = "is_ellipseArea_shown";
    static String TAG_IsShowEllipseShowSize = "is_ellipseSize_shown";
    static String TAG_IsShowLine = "is_line_shown";
    static String TAG_IsShowAngleSize = "is_angle_size_shown";
    static String TAG_IsShowFps = "is_fps_Shown";
    static String TAG_scaleBarColor = "scaleBar_Color";
    static String TAG_DecimalPlace = "decimal_place";
    static String TAG_DisplayOption = "display_option";

    /**
     * Empty Constructor.
     */
    public DisplayOption(){

    }

    /**
     * Constructor.
     * @param isAngleShowSize true: show angle size. false : not show.
     * @param isLineShowSize true: show length. false : not show.
     * @param isRectangleShowArea true: show square area. false : not show.
     * @param isRectangleShowSize true: show size. false : not show.
     * @param isEllipseCircleShowArea true: show ellipse/circle area. false : not show.
     * @param isEllipseCircleShowSize true: show size. false : not show.
     * @param isShowAnnotation true: show annotations. false : not show.
     * @param isShowScaleBar true: show scale bar. false : not show.
     * @param isShowFps true: show FPS. false : not show.
     * @param scaleBarColor Color of the scale bar.
     * @param decimalPlace decimal place of measurements.
     */
    public DisplayOption(boolean isAngleShowSize, boolean isLineShowSize, boolean isRectangleShowArea, boolean isRectangleShowSize,
                         boolean isEllipseCircleShowArea, boolean isEllipseCircleShowSize, boolean isShowAnnotation,
                         boolean isShowScaleBar, boolean isShowFps, Integer scaleBarColor, Integer decimalPlace){
        _isAngleShowSize = isAngleShowSize;
        _isLineShowSize = isLineShowSize;
        _isRectangleShowArea = isRectangleShowArea;
        _isRectangleShowSize = isRectangleShowSize;
        _isEllipseCircleShowArea = isEllipseCircleShowArea;
        _isEllipseCircleShowSize = isEllipseCircleShowSize;
        _isShowAnnotation = isShowAnnotation;
        _isShowScaleBar = isShowScaleBar;
        // scaleBarColor and decimalPlace are Integer objects unboxed here, so passing null throws
        // NullPointerException.
        _scaleBarColor = scaleBarColor;
        _isShowFps = isShowFps;
        _decimalPlace = decimalPlace;
    }
    public boolean getIsRectangleShowArea() {
        return _isRectangleShowArea;
    }
    public void setIsRectangleShowArea(boolean val) {
        this._isRectangleShowArea = val;
    }

    public boolean getIsRectangleShowSize() {
        return _isRectangleShowSize;
    }

    public void setIsRectangleShowSize(boolean val) {
        this._isRectangleShowSize = val;
    }

    public boolean getIsEllipseCircleShowArea() {
        return _isEllipseCircleShowArea;
    }

    public void setIsEllipseCircleShowArea(boolean val) {
        this._isEllipseCircleShowArea = val;
    }

    public boolean getIsEllipseCircleShowSize() {
        return _isEllipseCircleShowSize;
    }

    public void setIsEllipseCircleShowSize(boolean val) {
        this._isEllipseCircleShowSize = val;
    }

    public boolean getIsLineShowSize() {
        return _isLineShowSize;
    }

    public void setIsLineShowSize(boolean val) {
        this._isLineShowSize = val;
    }

    public boolean getIsAngleShowSize() {
        return _isAngleShowSize;
    }
    public void setDecimalPlace(int val){
        _decimalPlace = val;
    }
    public int getDecimalPlace(){
        return _decimalPlace;
    }
    public void setIsAngleShowSize(boolean val) {
        this._isAngleShowSize = val;
    }
    public void setIsShowFps(boolean val){
        _isShowFps = val;
    }
    public boolean getIsShowFps(){
        return _isShowFps;
    }

    public void setIsShowAnnotation(boolean val){
        _isShowAnnotation = val;
    }
    public void setIsShowScaleBar(boolean val){
        _isShowScaleBar = val;
    }

    public void setScaleBarColor(int val){
        _scaleBarColor = val;
    }
    public int getScaleBarColor(){
        return _scaleBarColor;
    }

    public boolean getIsShowScaleBar(){
        return _isShowScaleBar;
    }
    public boolean getIsShowAnnotation() {return _isShowAnnotation;}
    /**
     * Each tag is tested separately rather than with else-if, but the tags are distinct, so at
     * most one setter runs and an unknown name is ignored. Boolean.parseBoolean gives true only
     * for "true" in any case, so any other text turns a flag off, while non-numeric colour text
     * throws NumberFormatException.
     */
    public void readProperty(String name, String value){
        if (TAG_IsShowScaleBar.equals(name)){
            setIsShowScaleBar(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowAnnotation.equals(name)){
            setIsShowAnnotation(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowFps.equals(name)){
            setIsShowFps(Boolean.parseBoolean(value));
        }
        if (TAG_scaleBarColor.equals(name)){
            setScaleBarColor(Integer.parseInt(value));
        }

        if (TAG_IsShowRectangleShowArea.equals(name)){
            setIsRectangleShowArea(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowRectangleShowSize.equals(name)){
            setIsRectangleShowSize(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowEllipseShowArea.equals(name)){
            setIsEllipseCircleShowArea(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowEllipseShowSize.equals(name)){
            setIsEllipseCircleShowSize(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowLine.equals(name)){
            setIsLineShowSize(Boolean.parseBoolean(value));
        }
        if (TAG_IsShowAngleSize.equals(name)){
            setIsAngleShowSize(Boolean.parseBoolean(value));
        }
        if (TAG_DecimalPlace.equals(name)){
            // Integer.valueOf also throws NumberFormatException on non-numeric text; e.g. "3" sets
            // three decimal places.
            setDecimalPlace(Integer.valueOf(value));
        }
    }

    /**
     * Children are written in a fixed order that differs from readProperty's checks, which is
     * harmless because reading matches by element name. Each value goes through String.valueOf, so
     * flags become "true" or "false" and numbers plain decimal text that readProperty parses back.
     * Only the display_option element and its children are written; the caller must start and end
     * the document.
     */
    public void writeProperty(XmlSerializer serializer) throws IOException{
        serializer.startTag("", TAG_DisplayOption);
        serializer.startTag("", TAG_IsShowScaleBar);
        serializer.text(String.valueOf(getIsShowScaleBar()));
        serializer.endTag("", TAG_IsShowScaleBar);

        serializer.startTag("", TAG_IsShowAnnotation);
        serializer.text(String.valueOf(getIsShowAnnotation()));
        serializer.endTag("", TAG_IsShowAnnotation);

        serializer.startTag("", TAG_IsShowRectangleShowArea);
        serializer.text(String.valueOf(getIsRectangleShowArea()));
        serializer.endTag("",TAG_IsShowRectangleShowArea);

        serializer.startTag("", TAG_IsShowRectangleShowSize);
        serializer.text(String.valueOf(getIsRectangleShowSize()));
        serializer.endTag("",TAG_IsShowRectangleShowSize);

        serializer.startTag("", TAG_IsShowEllipseShowArea);
        serializer.text(String.valueOf(getIsEllipseCircleShowArea()));
        serializer.endTag("",TAG_IsShowEllipseShowArea);

        serializer.startTag("", TAG_IsShowEllipseShowSize);
        serializer.text(String.valueOf(getIsEllipseCircleShowSize()));
        serializer.endTag("",TAG_IsShowEllipseShowSize);

        serializer.startTag("", TAG_IsShowFps);
        serializer.text(String.valueOf(getIsShowFps()));
        serializer.endTag("",TAG_IsShowFps);

        serializer.startTag("", TAG_scaleBarColor);
        serializer.text(String.valueOf(getScaleBarColor()));
        serializer.endTag("",TAG_scaleBarColor);

        serializer.startTag("", TAG_IsShowLine);
        serializer.text(String.valueOf(getIsLineShowSize()));
        serializer.endTag("",TAG_IsShowLine);

        serializer.startTag("", TAG_IsShowAngleSize);
        serializer.text(String.valueOf(getIsAngleShowSize()));
        serializer.endTag("",TAG_IsShowAngleSize);

        serializer.startTag("", TAG_DecimalPlace);
        serializer.text(String.valueOf(getDecimalPlace()));
        serializer.endTag("",TAG_DecimalPlace);

        serializer.endTag("", TAG_DisplayOption);
    }
}
