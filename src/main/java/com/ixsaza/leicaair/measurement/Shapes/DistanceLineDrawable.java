/*
 * Straight distance measurement whose bounds hold raw endpoints: left/top is the start and
 * right/bottom is the end, and they are not reordered. draw puts a short cross mark at each end
 * and then lets the base class draw the line. getSize reports the calibrated straight-line length,
 * and the centre getters allow for endpoints in any order.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

public class DistanceLineDrawable extends LineDrawable {

    public DistanceLineDrawable() {
        super();
    }

    public DistanceLineDrawable(int color, int strokePaintColor, int strokePaintWidth, SelectedFont selectedFont,
                                int textColor, int textStrokeColor, int textStrokeWidth, boolean isRectLine) {
        super(color, strokePaintColor, strokePaintWidth, selectedFont, textColor, textStrokeColor, textStrokeWidth, isRectLine);
    }

    @Override
    public void draw(Canvas canvas) {

        // The stroke color is refreshed on every draw, so a changed setting shows up without
        // rebuilding the shape.
        strokePaint.setColor(getStrokePaintColor());

        Rect rect = getBounds();

        int startX = rect.left;
        int startY = rect.top;
        int endX = rect.right;
        int endY = rect.bottom;

        drawHeadOfDistance(startX, startY, endX, endY, canvas);

        super.drawLine(canvas);

    }

    void drawHeadOfDistance(int startX, int startY, int endX, int endY, Canvas canvas) {

        // getEndLinePoints is called once from each end with the arguments swapped. The first two
        // points it returns mark the ends of the LineEndLength cap at that end.
        ArrayList<Point> points = getEndLinePoints(startX, startY, endX, endY, MeasurementUtils.LineEndLength);
        Point point1 = new Point(points.get(0));
        Point point2 = new Point(points.get(1));

        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, strokePaint);

        points = getEndLinePoints(endX, endY, startX, startY, MeasurementUtils.LineEndLength);
        point1 = new Point(points.get(0));
        point2 = new Point(points.get(1));

        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, strokePaint);
    }

    @Override
    public String getSize() {
        Rect bounds = getBounds();
        int rectX1 = bounds.left;
        int rectY1 = bounds.top;
        int rectX2 = bounds.right;
        int rectY2 = bounds.bottom;

        if(DeviceUtils.getInstance().getResources() == null){
            return "";
        }

        // Length is the Euclidean distance between the endpoints. Example: (0,0) to (30,40) gives
        // 50 pixels before scaling and unit conversion.
        double dx = Math.abs(rectX1 - rectX2);
        double dy = Math.abs(rectY1 - rectY2);
        double r = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        r = r * MeasurementUtils.measurementContext.getEffectivePixelFactor();
        String unit = getUnit();
        if (!unit.trim().equals(defaultUnit)) {
            r = CalibrationConversionUtil.getLength(r, getMagnification(), unit);
        }

        String length = String.valueOf(r);
        length = CalibrationConversionUtil.formatToLocaleDecimalPlace(MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace(), length);
        return DeviceUtils.getInstance().getResources().getString(R.string.Length) + ": " + length + unit;
    }

    @Override
    public boolean isPointContained(int x, int y) {
        return super.isPointContained(x, y);
    }

    @Override
    public String getArea() {
        // A line has no area, so the area label is always empty.
        return "";
    }

    @Override
    public int getCentralX() {
        Rect bounds = getBounds();
        int left = bounds.left;
        int right = bounds.right;
        // Using min with the absolute difference gives the midpoint even when right lies left of
        // left. Example: left 100 and right 20 give 60.
        return Math.min(left, right) + (Math.abs(left - right)) / 2;
    }

    @Override
    public int getCentralY() {
        Rect bounds = getBounds();
        int top = bounds.top;
        int bottom = bounds.bottom;
        return Math.min(top, bottom) + (Math.abs(bottom - top)) / 2;
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.DISTANCE_LINE;
    }
}
