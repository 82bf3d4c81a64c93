/*
 * Circle measurement shape that keeps its state in the square bounding Rect inherited from the
 * ellipse base, with the circle inscribed in it, so the width is the diameter. While the shape is
 * first drawn, resizeShape rebuilds the square from the two points it is given. Later gestures go
 * through resizeOrMove, which drags the value or comment label, drags one of four edge handles
 * while keeping the square, or moves the whole circle. The resizing flags, fixed edges and
 * lastDownX/lastDownY carry state between calls of one gesture, and reset clears them. getSize and
 * getArea turn the width into calibrated, formatted text.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.FontUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

public class CircleDrawable extends EllipseDrawable {

    /**
     * The resizing flags keep a handle drag going once it starts, and the limit flags pause
     * resizeShape; reset clears both kinds.
     */
    boolean isTopResizing, isBottomResizing, isLeftResizing, isRightResizing, isLeftLimit, isRightLimit,
            isTopLimit, isBottomLimit, isDrawing;

    public CircleDrawable() {
    }

    /**
     * a constructor contains only int type geometry values
     *
     * @param left   a int type number for left of the shape
     * @param top    a int type number for top of the shape
     * @param right  a int type number for right of the shape
     * @param bottom a int type number for bottom of the shape
     * @param color  a int type number for the color of the shape
     */
    public CircleDrawable(int left, int top, int right, int bottom, int color) {
        // Uses the default typeface with all style options off and text color 0.
        super(left, top, right, bottom, color, new SelectedFont(FontUtils.DefaultTypefaceString,
                false, false,false,false,1), 0);
    }

    /**
     * a constructor with int type geometry values and font properties
     *
     * @param left      a int type number for left of the shape
     * @param top       a int type number for top of the shape
     * @param right     a int type number for right of the shape
     * @param bottom    a int type number for bottom of the shape
     * @param color     a int type number for the color of the shape
     * @param font      a SelectedFont class object that contains font properties
     * @param textColor a int type number for the color of the text
     */
    public CircleDrawable(int left, int top, int right, int bottom, int color, SelectedFont font, int textColor) {
        super(left, top, right, bottom, color, font, textColor);
        setTextColor(textColor);
        setTextFont(font);
    }

    public CircleDrawable(int left, int top, int right, int bottom, int color, SelectedFont font, int textColor,
                          int strokeColor, int strokePaintWidth, boolean isShowArea, boolean isShowSize) {
        super(left, top, right, bottom, color, font, textColor,
                strokeColor, strokePaintWidth, isShowArea, isShowSize);
        set_isShowArea(isShowArea);
        set_isShowSize(isShowSize);
        setTextColor(textColor);
        setTextFont(font);
    }

    @Override
    public void resizeShape(int x, int y, int downX, int downY, Rect canvasRect) {

        // While a limit flag is set, a step whose motion against lastDownX/lastDownY matches
        // either tested pattern is ignored. The first step that matches neither clears the flag,
        // and resizing goes on in the same call.
        if (isLeftLimit) {
            if (x > downX && downX < lastDownX || x < downX && downX > lastDownX) {
                return;
            } else if (y > downY && downY < lastDownY || y < downY && downY > lastDownY) {
                return;
            } else {
                isLeftLimit = false;
            }
        }
        if (isRightLimit) {
            if (x < downX && downX > lastDownX || x > downX && downX < lastDownX) {
                return;
            } else if (y > downY && downY < lastDownY || y < downY && downY > lastDownY) {
                return;
            } else {
                isRightLimit = false;
            }
        }
        if (isTopLimit) {
            if (y > downY && downY < lastDownY || y < downY && downY > lastDownY) {
                return;
            } else if (x < downX && downX > lastDownX || x > downX && downX < lastDownX) {
                return;
            } else {
                isTopLimit = false;
            }
        }
        if (isBottomLimit) {
            if (y < downY && downY > lastDownY || y > downY && downY < lastDownY) {
                return;
            } else if (x < downX && downX > lastDownX || x > downX && downX < lastDownX) {
                return;
            } else {
                isBottomLimit = false;
            }
        }

        // The two points are opposite ends of a diameter: the centre is their midpoint and the
        // side is their distance. Example: (0,0) and (60,80) give centre (30,40), distance 100,
        // half-side 50, bounds (-20,-10,80,90).
        int dx = (downX - x) / 2;
        int dy = (downY - y) / 2;

        int centralX = dx + x;
        int centralY = dy + y;
        int r = (int) Math.sqrt(Math.pow((x - downX), 2) + Math.pow((y - downY), 2));
        int maxR = r / 2;

        setBounds(centralX - maxR, centralY - maxR, centralX + maxR, centralY + maxR);
        isDrawing = true;

        // Saved so the limit checks on the next call can compare against this step.
        lastDownX = downX;
        lastDownY = downY;

    }

    /**
     * get the area of the shape
     *
     * @return area - number
     */
    @Override
    public String getArea() {

        // Returns an empty string when bounds or resources are missing, so callers get no label
        // instead of a crash.
        Rect rect = getBounds();

        if (rect == null || DeviceUtils.getInstance().getResources() == null) {
            return "";
        }

        // The radius is half the width, taken in whole pixels before scaling. Example: width 20,
        // pixel factor 1 and the default unit give r = 10 and an area of about 314.16.
        double r = (Math.abs(rect.left - rect.right)) / 2;
        r = r * MeasurementUtils.measurementContext.getEffectivePixelFactor();

        String unit = getUnit();
        if (!unit.trim().equals(defaultUnit)) {
            // With the default unit the pixel-factor value is used as is; any other unit goes
            // through calibration with the current magnification.
            r = CalibrationConversionUtil.getLength(r, getMagnification(), unit);
        }

        double a = r * r * Math.PI;

        String area = String.valueOf(a);
        area = CalibrationConversionUtil.formatToLocaleDecimalPlace(MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace(), area);
        // Gives a label like "Area: 314.16" followed by the unit and a superscript two.
        return DeviceUtils.getInstance().getResources().getString(R.string.Area) + ": " + area + unit + "\u00B2";
    }

    public String getSizePrefixString() {
        return DeviceUtils.getInstance().getResources().getString(R.string.Diameter);
    }

    /**
     * get the diameter of the shape
     * @return diameter - number
     */
    @Override
    public String getSize() {

        Rect rect = getBounds();
        String length = "";

        // Missing bounds or resources give an empty label.
        if (rect == null || DeviceUtils.getInstance().getResources() == null)
            return length;

        int left = rect.left;
        int right = rect.right;

        // Only the width is measured, so the height must match it for the diameter to hold. The
        // radius tool measures half of it.
        double dis = measurementType() == MeasurementType.RADIUS_CIRCLE ? radiusLength() : Math.abs(left - right);
        dis = dis * MeasurementUtils.measurementContext.getEffectivePixelFactor();

        String unit = getUnit();

        if (!unit.trim().equals(defaultUnit)) {
            dis = CalibrationConversionUtil.getLength(dis, getMagnification(), unit);
        }

        length = String.valueOf(dis);
        length = CalibrationConversionUtil.formatToLocaleDecimalPlace(MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace(), length);
        length = getSizePrefixString() + ": " + length + unit;
        return length;

    }

    /**
     * getSize compares this value with RADIUS_CIRCLE, so an override that returns that type makes
     * getSize report the radius instead of the diameter.
     */
    @Override
    public MeasurementType measurementType() {
        return MeasurementType.CIRCLE;
    }

    @Override
    public void resizeOrMove(int x, int y, int downX, int downY, Rect canvasRect) {

        // Label drags come first and return early. Once a label drag flag is set, every later call
        // keeps moving that label until something else clears the flag.
        if (measurementValueBound.contains(downX, downY) || getIsTextBoundMoving()) {
            setIsTextBoundMoving(true);
            if (getIsTextBoundMoving()) {
                setIsTextBoundMoved(true);
                moveTextBound(downX, downY, x, y, canvasRect,measurementValueBound, true, false);
                return;
            }
        }

        // Dragging the comment label also returns, so the handle and move logic below does not
        // run in the same call as a comment drag.
        if (commentTextBound.contains(downX, downY) || getIsCommentBoundMoving()) {
            setIsCommentBoundMoving(true);
            if(getIsCommentBoundMoving()){
                setCommentTextBoundMoved(true);
                moveTextBound(downX, downY, x, y, canvasRect,commentTextBound, false, true);
                return;
            }
        }

        Rect bounds = getBounds();
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;

        int centralX = getCentralX(),centralY = getCentralY();
        // Each handle is a square extending HighlightBound on each side of the midpoint of one
        // edge, matching the points from getHighlightPoints.
        Rect topLimitation = new Rect(centralX - MeasurementUtils.HighlightBound, top - MeasurementUtils.HighlightBound, centralX + MeasurementUtils.HighlightBound, top + MeasurementUtils.HighlightBound);
        Rect leftLimitation = new Rect(left - MeasurementUtils.HighlightBound, centralY - MeasurementUtils.HighlightBound, left + MeasurementUtils.HighlightBound, centralY + MeasurementUtils.HighlightBound);
        Rect bottomLimitation = new Rect(centralX - MeasurementUtils.HighlightBound, bottom - MeasurementUtils.HighlightBound, centralX + MeasurementUtils.HighlightBound, bottom + MeasurementUtils.HighlightBound);
        Rect rightLimitation = new Rect(right - MeasurementUtils.HighlightBound, centralY - MeasurementUtils.HighlightBound, right + MeasurementUtils.HighlightBound, centralY + MeasurementUtils.HighlightBound);

        // A handle drag starts only when the gesture is not already a move, and after that its
        // flag keeps it going even when the pointer leaves the handle. The inner guard blocks a
        // second handle, leaving the bounds unchanged.
        if (topLimitation.contains(downX, downY) && !getIsMoving() || isTopResizing) {

            if (!isLeftResizing && !isRightResizing && !isBottomResizing) {
                // The opposite edge is fixed on the first call of the drag only, so it stays put
                // for the rest of the gesture.
                if (!isTopResizing)
                    fixBottom = bottom;
                isTopResizing = true;

                // If the pointer crosses the fixed edge, the two edges swap so the top stays above
                // the bottom. Example: fixBottom 200 and y 260 give top 200 and bottom 260.
                if (y > fixBottom) {
                    top = fixBottom;
                    bottom = y;
                } else {
                    top = y;
                    bottom = fixBottom;
                }

                // The width follows the new height around the unchanged centre. Example: centralX
                // 100, top 120 and bottom 200 give ds 40, left 60 and right 140.
                int ds = Math.abs(top - bottom) / 2;
                left = centralX - ds;
                right = centralX + ds;
            }

            setBounds(left, top, right, bottom);

        } else if (leftLimitation.contains(downX, downY) && !getIsMoving() || isLeftResizing) {

            if (!isRightResizing && !isTopResizing && !isBottomResizing) {
                if (!isLeftResizing)
                    fixRight = right;

                isLeftResizing = true;

                // Same as the top handle on the horizontal axis: right is fixed, the edges swap if
                // crossed, and the height follows the width around centralY.
                if (x > fixRight) {
                    left = fixRight;
                    right = x;
                } else {
                    left = x;
                    right = fixRight;
                }

                int ds = Math.abs(left - right) / 2;
                top = centralY - ds;
                bottom = centralY + ds;
            }

            setBounds(left, top, right, bottom);

        } else if (bottomLimitation.contains(downX, downY) && !getIsMoving() || isBottomResizing) {

            if (!isRightResizing && !isTopResizing && !isLeftResizing) {
                if (!isBottomResizing)
                    fixTop = top;
                isBottomResizing = true;

                // Top is fixed, and a pointer above it becomes the new top.
                if (y < fixTop) {
                    bottom = fixTop;
                    top = y;
                } else {
                    bottom = y;
                    top = fixTop;
                }
                int dh = Math.abs(bottom - top) / 2;
                left = centralX - dh;
                right = centralX + dh;
            }
            setBounds(left, top, right, bottom);

        } else if (rightLimitation.contains(downX, downY) && !getIsMoving() || isRightResizing) {

            if (!isBottomResizing && !isTopResizing && !isLeftResizing) {
                if (!isRightResizing)
                    fixLeft = left;
                isRightResizing = true;

                // Left is fixed, and a pointer left of it becomes the new left.
                if (x < fixLeft) {
                    right = fixLeft;
                    left = x;
                } else {
                    right = x;
                    left = fixLeft;
                }

                int dw = Math.abs(left - right) / 2;
                top = centralY - dw;
                bottom = centralY + dw;

            }

            setBounds(left, top, right, bottom);

        } else if (isPointContained(downX, downY) && !getIsMoving()) {
            setIsMoving(true);
            lastDownX = downX;
            lastDownY = downY;
        } else if (getIsMoving()) {
            move(downX, downY, x, y, canvasRect);
        }

    }

    @Override
    public Point shapeEndPoint() {

        Rect bounds = getBounds();

        int x = shapeCentral().x;
        int y = bounds.bottom;

        return new Point(x, y);
    }

    public double radiusLength() {
        Rect bounds = getBounds();
        int left = bounds.left;
        int right = bounds.right;
        // The integer half-width is returned as a double. getSize uses it for the radius tool.
        return Math.abs(left - right)/2;
    }

    /*
     * a method to check if a touch point contained by a shape
     * @param x x-coordinate of the touch point
     * @param y y-coordinate of the touch point
     *
     * @return boolean whether contained or not
     * */
    @Override
    public boolean isPointContained(int x, int y) {

        Point centralPoint = new Point(getCentralX(),getCentralY());
        // Squared distances are compared to avoid a square root. The hit radius is half the width
        // plus 48 pixels, so a 100-pixel circle accepts touches up to 98 pixels from the centre.
        double distance = Math.pow((x - centralPoint.x), 2) + Math.pow((y - centralPoint.y), 2);
        boolean isContained = distance <= Math.pow((getBounds().width() / 2 + 1 + 47), 2);

        return isContained;

    }

    @Override
    public void reset() {
        // Clears the handle and limit state and zeroes the fixed edges and last point, so the next
        // gesture starts with no handle engaged.
        super.reset();
        isTopResizing = isBottomResizing = isRightResizing = isLeftResizing = isLeftLimit = isRightLimit = isTopLimit
                = isBottomLimit = false;
        fixLeft = fixRight = fixBottom = fixTop = lastDownX = lastDownY = 0;
    }

    @Override
    public ArrayList<Point> getHighlightPoints(){

        // Returns the midpoints of the four edges in the order top, bottom, left, right. These are
        // the handle positions that resizeOrMove tests.
        Rect bound = getBounds();
        int left = bound.left;
        int top = bound.top;
        int right = bound.right;
        int bottom = bound.bottom;
        int centralX = bound.width()/2 + left;
        int centralY = bound.height()/2 + top;

        ArrayList<Point> points = new ArrayList<>();

        Point point = new Point(centralX,top);
        points.add(point);

        point = new Point(centralX,bottom);
        points.add(point);

        point = new Point(left,centralY);
        points.add(point);

        point = new Point(right,centralY);
        points.add(point);

        return points;

    }


}
