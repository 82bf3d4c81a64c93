/*
 * Text annotation whose frame is rebuilt from its text lines around an anchor point, the
 * measurement-value bound location. Each draw splits the text, has setMeasurementValueBound derive
 * the bounds from the anchor, then paints the frame and the lines. Moving, offsetting and
 * calibration all shift that anchor. The shape never resizes; resizeShape only relocates the
 * comment text bound.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.shapes.RectShape;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

public class TextDrawable extends CustomShapeDrawable {

	public TextDrawable() {
		super(null);
	}

	public TextDrawable(int boundColor, int boundAlpha, int textColor, int textAlpha,
						int left, int top, int colVal, SelectedFont font) {
		super(null, boundColor, boundAlpha, left, textAlpha);
		
		textPaint.setStyle(Paint.Style.FILL);
		textBoundPaint.setColor(boundColor);
		textBoundPaint.setAlpha(boundAlpha);
		this.setTextColor(textColor);
		this.setTextFont(font);
		textPaint.setAlpha(textAlpha);

	}


	@Override
	public MeasurementType measurementType(){
		return MeasurementType.TEXT;
	}

	@Override
	public void draw(Canvas canvas) {
		// Null or empty text draws nothing. Empty text also drops the shape, while null text
		// leaves it as it is.
		if (text == null || text.isEmpty()) {
		} else {
			// Non-empty text needs a RectShape, which is set here because the constructors pass
			// none.
			this.setShape(new RectShape());

			ArrayList<String> textArray = convertStringToArray(text);
			// Bounds are recomputed from the lines before the frame is drawn, so the frame fits
			// the current text.
			setMeasurementValueBound(textArray);


			Rect bound = getBounds();
			if (bound != null) {
				canvas.drawRect(bound, textBoundPaint);
			}

			// Line i is drawn at the anchor's y plus i line heights, so the anchor is the first
			// line's baseline.
			for (int i = 0, size = textArray.size(); i < size; i++) {
				canvas.drawText(textArray.get(i), getMeasurementValueBoundX(), getMeasurementValueBoundY() + getSingleLineTextHeight() * i , textPaint);
			}
		}

		if (text != null && text.isEmpty()) {
			this.setShape(null);
		}
	}

	@Override
	public void CalibrateAnnotations(Point calibrationDimensions,Point  fileDimensions)
	{
		// Converts the anchor from calibration-image coordinates to file-image coordinates,
		// truncating each result to an int.
		double xVertexCalibration = ratioInImage(getMeasurementValueBoundX(), calibrationDimensions.x);
		double yVertexCalibration = ratioInImage(getMeasurementValueBoundY(), calibrationDimensions.y);

		setMeasurementValueBoundLocation((int)(xVertexCalibration * fileDimensions.x), (int)(yVertexCalibration * fileDimensions.y));
	}

	@Override
	public boolean isPointContained(int x, int y) {
		Rect bound = getBounds();
		if (bound != null && bound.contains(x,y)) {
			return true;
		}
		return false;
	}

	@Override
	public void resizeShape(int mousePressedX, int mousePressedY, int downX, int downY, Rect rec) {
		// Ignores the current pointer and puts the comment text bound at the down point.
		setCommentTextBoundLocation(downX, downY);
	}

	@Override
	public void offsetShape(int offsetX, int offsetY, Rect rect) {
		// Only the anchor moves here; the bounds are derived from it by setMeasurementValueBound.
		this.setMeasurementValueBoundLocation(getMeasurementValueBoundX()+offsetX, getMeasurementValueBoundY() + offsetY);
		this.setText(text);
	}

	@Override
	public void resizeOrMove(int mousePressedX, int mousePressedY, int downX,
			int downY, Rect rec) {

		Rect bound = getBounds();
		// A move starts when the down point is inside the frame, or continues while the moving
		// flag is set. There is no resize.
		if ((bound != null && bound.contains(downX, downY)) || getIsMoving()) {
			setIsMoving(true);
			move(downX, downY, mousePressedX, mousePressedY, rec);
		}
	}

	@Override
	protected boolean hasComments() {
		return true;
	}

	@Override
	public boolean allowEmptyComments() {
		return false;
	}

	@Override
	protected boolean hasInitComments() {
		return true;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		Rect rect = getValidBound(left, top, right ,bottom);
		super.setBounds(rect.left, rect.top, rect.right, rect.bottom);
	}

    @Override
	public void setMeasurementValueBound(ArrayList<String> textArray) {
		int maxWidth = getTextWidth(getLongestString(textArray), textPaint);
		int height = getTextHeight(textArray);
		this.setBounds(getMeasurementValueBoundX() - 20,
				getMeasurementValueBoundY() - getSingleLineTextHeight() - 10,
				getMeasurementValueBoundX() + maxWidth + 20,
				getMeasurementValueBoundY() + height);
	}

	@Override
	public boolean isIntersect(int startX, int startY, int endX, int endY) {
		Rect r = new Rect(Math.min(startX, endX), Math.min(startY, endY),
				Math.max(startX, endX), Math.max(startY, endY));
		if (getBounds() != null && r.intersect(getBounds())) {
			return true;
		}
		return false;
	}

	@Override
	public ArrayList<Point> getHighlightPoints() {
		ArrayList<Point> highLightPoints = new ArrayList<Point>();
		// With no text there are no highlight points; otherwise the four frame corners are
		// returned.
		if (text == null || text.isEmpty()) {
			return highLightPoints;
		}
		Rect bound = getBounds();
		int left = bound.left;
		int top = bound.top;
		int right = bound.right;
		int bottom = bound.bottom;

		Point p1 = new Point(left, top);
		Point p2 = new Point(left, bottom);
		Point p3 = new Point(right, top);
		Point p4 = new Point(right, bottom);

		highLightPoints.add(p1);
		highLightPoints.add(p2);
		highLightPoints.add(p3);
		highLightPoints.add(p4);

		return highLightPoints;
	}

	@Override
	public void reset() {
		super.reset();
		// Also ends any move, so the next gesture is hit-tested afresh.
		setIsMoving(false);
	}

	@Override
	public boolean isShowHighlightRequired() {
		return false;
	}
}
