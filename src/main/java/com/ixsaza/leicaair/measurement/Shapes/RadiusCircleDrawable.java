/*
 * Extends the circle measurement with a radius line from the centre toward the last touch and a
 * small cross marking the centre, both drawn only while the shape is being drawn or is selected.
 * Each move, resize and resize-or-move first lets the circle update its bounds, then turns the
 * touch point into an angle and two direction flags relative to the new centre. draw() rebuilds
 * the line's end from them. The angle and flags are also written to and read back from the saved
 * XML.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class RadiusCircleDrawable extends CircleDrawable {

    /**
     * These flip the radius line to the left or upward; together with degree they pick the
     * quadrant.
     */
    boolean minusX = false;
    boolean minusY = false;

    String TAG_RadiusAngle = "Radius-Angle";
    String TAG_RadiusMinusX = "Radius-MinusX";
    String TAG_RadiusMinusY = "Radius-MinusY";

    double degree = -1; //touch angle from the horizontal line in radians, between 0 and PI / 2

    public RadiusCircleDrawable() {
    }

    public RadiusCircleDrawable(int color, int alpha, int left, int right, int top, SelectedFont typeface, int bottom, int fillColor, int lineThickness, boolean isFill, boolean isShowSize) {
        super(color, alpha, left, right, top, typeface, bottom, fillColor, lineThickness, isFill, isShowSize);
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.RADIUS_CIRCLE;
    }

    @Override
    public String getSizePrefixString() {
        Resources resources = DeviceUtils.getInstance().getResources();
        return resources.getString(R.string.Radius);
    }

    @Override
    public void writeProperty(XmlSerializer xmlSerializer) throws IOException {
        super.writeProperty(xmlSerializer);
        addTag(xmlSerializer, TAG_RadiusAngle, String.valueOf(degree));
        addTag(xmlSerializer, TAG_RadiusMinusX, String.valueOf(minusX));
        addTag(xmlSerializer, TAG_RadiusMinusY, String.valueOf(minusY));
    }

    @Override
    public void readProperty(String name, String value) {
        // Each call carries one property, and a tag matching none of the three leaves the fields
        // as they are. A value that fails to parse is printed and ignored, keeping the previous
        // value.
        try {
            super.readProperty(name, value);
            if (TAG_RadiusAngle.equals(name)) {
                this.degree = Double.parseDouble(value);
            }
            if (TAG_RadiusMinusX.equals(name)) {
                this.minusX = Boolean.valueOf(value);
            }
            if (TAG_RadiusMinusY.equals(name)) {
                this.minusY = Boolean.valueOf(value);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (showAdditionalLine()) {
            Path path = new Path();
            int centralX = getCentralX();
            int centralY = getCentralY();
            double length = radiusLength();

            // A cross with 5 px arms marks the centre.
            path.moveTo(centralX + 5, centralY);
            path.lineTo(centralX - 5, centralY);
            path.moveTo(centralX, centralY + 5);
            path.lineTo(centralX, centralY - 5);

            canvas.drawPath(path, strokePaint);

            // radius line from the center toward the touch angle
            Path path2 = new Path();
            path2.moveTo(centralX, centralY);
            // Offsets computed from degree are mirrored by minusX and minusY back into the
            // quadrant the touch was in.
            double endPointX = Math.cos(degree) * length;
            double endPointY = Math.sin(degree) * length;
            path2.lineTo((int) (minusX ? centralX - endPointX : centralX + endPointX), (int) (minusY ? centralY - endPointY : centralY + endPointY));
            canvas.drawPath(path2, strokePaint);
        }

        // Drawn after the extra lines so the circle and its own labels lie on top.
        super.draw(canvas);
    }

    @Override
    public void move(int moveX, int moveY, int lastX, int lastY, Rect deviceBound) {
        // setDegree reads the centre, so it must run after super has updated the bounds; this
        // override passes lastX/lastY, while the other two pass moveX/moveY.
        super.move(moveX, moveY, lastX, lastY, deviceBound);
        setInDrawing(true);
        setDegree(lastX, lastY);
    }

    @Override
    public void resizeOrMove(int moveX, int moveY, int lastX, int lastY, Rect deviceBound) {
        super.resizeOrMove(moveX, moveY, lastX, lastY, deviceBound);
        setInDrawing(true);
        setDegree(moveX, moveY);
    }

    @Override
    public void resizeShape(int startX, int startY, int moveX, int moveY, Rect mDeviceBound) {
        super.resizeShape(startX, startY, moveX, moveY, mDeviceBound);
        setInDrawing(true);
        setDegree(moveX, moveY);
    }

    @Override
    public void reset() {
        super.reset();
        // Once the gesture ends, the radius line shows only while the shape is selected.
        setInDrawing(false);
    }

    public boolean showAdditionalLine() {
        return isIndrawing() || isShapeSelected();
    }

    /**
     * The flags are cleared first so none linger from the previous touch. Example: centre
     * (100,100), touch (70,140): minusX is set, minusY is not, and degree = atan2(40,30) ≈ 0.93
     * rad, so draw() aims the line along (-0.6, 0.8), back toward the touch.
     */
    void setDegree(int moveX, int moveY) {
        int centralX = getCentralX();
        int centralY = getCentralY();

        resetMinus();

        if (moveX < centralX) minusX = true;
        if (moveY < centralY) minusY = true;

        degree = Math.atan2(Math.abs(moveY - getCentralY()), Math.abs(moveX - getCentralX()));
    }

    void resetMinus() {
        minusX = false;
        minusY = false;
    }
}
