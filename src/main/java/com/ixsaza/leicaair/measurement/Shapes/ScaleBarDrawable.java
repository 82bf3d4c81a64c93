/*
 * Scale bar: a horizontal line of zero height whose length label either comes from the current
 * calibration or is derived from its on-screen width. It starts 300 px long at (50,50). In live
 * mode, updateWidth either stretches the line to the calibrated length or rewrites the label from
 * the pixel width. Touch input only moves it, using a hit area padded 40 px on each side because
 * its bounds enclose no area.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScaleBarDrawable extends DistanceLineDrawable {

	public ScaleBarDrawable() {
	}
	
	public ScaleBarDrawable(int colorSet, int alpha, SelectedFont font) {
		super(colorSet, 255, alpha, font, colorSet, 0,0, true);
		setDefaultWidth();
	}
	
	@Override
	public MeasurementType measurementType() {
		return MeasurementType.SCALEBAR;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	/**
	 * Keeps left and top and sets bottom equal to top, so the bar stays horizontal and only its
	 * right end moves.
	 */
	public void setWidth(int width) {
		int startLeft = getBounds().left;
		int topTop = getBounds().top;
		this.setBounds(startLeft, topTop, startLeft + width , topTop);
	}
	
	public void setDefaultWidth() {
		// The bar runs 300 px from x 50 to x 350 at y 50, labelled with the same number, 300.
		this.setBounds(50, 50, 350, 50);
		setLength("300");
	}
	
	public String getScreenLength(){
		Rect rect = getBounds();
		// Pixel width times the effective pixel factor, truncated to a whole number before being
		// turned into text.
		int width = Math.abs(rect.right - rect.left);  // pixel
		return String.valueOf((int)(width*MeasurementUtils.measurementContext.getEffectivePixelFactor()));
	}

	public void updateWidth(){
		if(MeasurementUtils.applicationMode == ApplicationMode.LIVE){
			// The calibrated length, in the current unit and magnification, is converted to a
			// pixel length and cut to an int.
			int screenLength = (int)CalibrationConversionUtil.getScreenLength(Double.valueOf(MeasurementUtils.measurementContext.getCurrentCalibration().getLength()),getUnit(),getMagnification());
			if(hasCalibration()){
				int startLeft = getBounds().left;
				int topTop = getBounds().top;
				this.setBounds(startLeft, topTop, startLeft + screenLength, topTop);
			}else{
				// Without a calibration the label follows the width instead. Since getScreenLength
				// is a whole number, ##.## prints it with no decimals.
				DecimalFormat df = new DecimalFormat("##.##");
				setLength(df.format(Double.valueOf(getScreenLength())));
			}
		}
	}

	@Override
	public String getSize() {
		// define the decimalPlace of the size string
		int decimalPlace = MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace();

		// In live mode with a calibration, the label is the calibration length; otherwise it is
		// the stored length. Both are parsed as doubles before formatting, so text such as 300 is
		// normalized before the decimal places are applied.
		if(MeasurementUtils.applicationMode == ApplicationMode.LIVE && hasCalibration()){
			// calibrated magnification
			String magnificationSize = String.valueOf(Double.parseDouble(MeasurementUtils.measurementContext.getCurrentCalibration().getLength()));
			String valueSized = CalibrationConversionUtil.formatToLocaleDecimalPlace(decimalPlace,magnificationSize);
			return valueSized + getUnit();
		}else{
			// uncalibrated magnification
			String magnificationSize = String.valueOf(Double.parseDouble(getLength()));
			String valueSized = CalibrationConversionUtil.formatToLocaleDecimalPlace(decimalPlace,magnificationSize);
			return valueSized + getUnit();
		}
	}
	
	public void resizeOrMove(int mousePressedX, int mousePressedY, int downX,
			int downY, Rect rec) {
		// The bar is never resized. A move starts when the down point is inside the padded hit
		// area and continues while the moving flag stays set.
		if (isPointContained(downX, downY) && !getIsMoving()) {
			setIsMoving(true);
			lastDownX = downX;
			lastDownY = downY;
		}
		if (getIsMoving()) {
			move(downX, downY, mousePressedX, mousePressedY, rec);
		}
	}
	
	@Override
	public boolean isPointContained(int x, int y) {
		int startX = Math.min(getBounds().left, getBounds().right);
		int endX = Math.max(getBounds().left, getBounds().right);
		int startY = Math.min(getBounds().top, getBounds().bottom);
		int endY = Math.max(getBounds().top, getBounds().bottom);
		// The 40 px padding makes the zero-height bounds hittable. For the default bar, the hit
		// area runs from (10,10) to (390,90).
		Rect r = new Rect(startX - 40, startY - 40, endX + 40, endY + 40);
		
		if (r.contains(x, y)) {
			return true;
		}
		return false;
	}
	
	@Override
	public ArrayList<Point> getHighlightPoints() {
		Rect bounds = getBounds();

		int top = bounds.top;
		int left = bounds.left;
		int right = bounds.right;
		int bottom = bounds.bottom;

		ArrayList<Point> highLightPoints = new ArrayList<Point>();

		// Markers sit 20 px above and below each end of the line rather than at the corners of the
		// bounds.
		Point p1 = new Point(left, top - 20);
		Point p2 = new Point(left, top + 20);
		Point p3 = new Point(right, bottom - 20);
		Point p4 = new Point(right, bottom + 20);

		highLightPoints.add(p1);
		highLightPoints.add(p2);
		highLightPoints.add(p3);
		highLightPoints.add(p4);

		return highLightPoints;
	}

	
	@Override
	public boolean isShowLabelBound()
	{
		return false;
	}

	@Override
	public void setShapeSelected(boolean isSelected) {
		_isSelected = isSelected;
	}

	public void setScaleBarColor(int colorSet) {
		// The line and its label share one color.
		strokePaint.setColor(colorSet);
		textPaint.setColor(colorSet);
	}

	@Override
	public boolean isShowHighlightRequired() {
		return false;
	}

}
