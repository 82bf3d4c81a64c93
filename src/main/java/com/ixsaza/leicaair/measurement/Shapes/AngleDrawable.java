package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Angle p1-p2-p3 measured at the vertex p2. A point is null until it is placed. As in LineDrawable,
 * the bounds hold the first segment: (left, top) is p1 and (right, bottom) is p2.
 */
public class AngleDrawable extends LineDrawable {

    // Property key for the stored points
    static String TAG_AnglePoints = "angle-points";

    Point firstPoint;
    Point secondPoint;
    Point thirdPoint;
    /**
     * Index of the point a drag has grabbed (0, 1 or 2), -1 when none. It holds until reset().
     */
    int resizingPointIndex = -1;

    public AngleDrawable() {
    }

    public AngleDrawable(int color, int opacity, int lineWidth, SelectedFont selectedFont, int fontColor, int fontBackground, int textBackgroundOpacity, boolean isShowSize) {
        super(color, opacity, lineWidth, selectedFont, fontColor, fontBackground, textBackgroundOpacity, isShowSize);
    }

    public Point getFirstPoint() {
        return firstPoint;
    }

    public void setFirstPoint(Point point) {
        firstPoint = point;
        updateBounds();
    }

    public Point getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(Point point) {
        secondPoint = point;
        updateBounds();
    }

    public Point getThirdPoint() {
        return thirdPoint;
    }

    public void setThirdPoint(Point point) {
        thirdPoint = point;
    }

    /**
     * Keeps the bounds on the first segment without moving the third point.
     */
    void updateBounds() {
        if (firstPoint != null && secondPoint != null) {
            super.setBounds(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y);
        }
    }

    /**
     * Bounds set from outside (offsetShape, CalibrateAnnotations, or restoring saved bounds) move
     * the first segment. The third point follows by the same shift and scale, taken from how the
     * segment changed, so a scaling and its reverse leave the angle where it was.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        if (firstPoint != null && secondPoint != null) {
            if (thirdPoint != null) {
                double oldLength = Math.hypot(secondPoint.x - firstPoint.x, secondPoint.y - firstPoint.y);
                double newLength = Math.hypot(right - left, bottom - top);
                double scale = (oldLength == 0) ? 1 : newLength / oldLength;
                thirdPoint = new Point((int) Math.round(left + (thirdPoint.x - firstPoint.x) * scale),
                        (int) Math.round(top + (thirdPoint.y - firstPoint.y) * scale));
            }
            firstPoint = new Point(left, top);
            secondPoint = new Point(right, bottom);
        }
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.ANGLE;
    }

    @Override
    public void draw(Canvas canvas) {
        strokePaint.setColor(getStrokePaintColor());
        path.reset();
        if (firstPoint != null && secondPoint != null) {
            path.moveTo(firstPoint.x, firstPoint.y);
            path.lineTo(secondPoint.x, secondPoint.y);
            if (thirdPoint != null) {
                path.lineTo(thirdPoint.x, thirdPoint.y);
            }
            canvas.drawPath(path, strokePaint);
        }
        drawAssistMeasurement(canvas);
    }

    /**
     * Empty until all three points are placed.
     */
    @Override
    public String getSize() {
        if (firstPoint == null || secondPoint == null || thirdPoint == null
                || DeviceUtils.getInstance().getResources() == null) {
            return "";
        }
        return DeviceUtils.getInstance().getResources().getString(R.string.angle) + ": "
                + MeasurementUtils.getSweepAngleString(firstPoint, secondPoint, thirdPoint);
    }

    /**
     * The label sits 10 px right of and below the vertex, so it does not cover the vertex handle.
     */
    @Override
    protected int getCentralX() {
        return (secondPoint != null) ? secondPoint.x + 10 : getBounds().right;
    }

    @Override
    protected int getCentralY() {
        return (secondPoint != null) ? secondPoint.y + 10 : getBounds().bottom;
    }

    @Override
    public Point shapeEndPoint() {
        if (thirdPoint != null) {
            return new Point(thirdPoint);
        }
        return super.shapeEndPoint();
    }

    @Override
    public ArrayList<Point> getHighlightPoints() {
        ArrayList<Point> points = new ArrayList<>();
        for (Point point : getPoints()) {
            points.add(new Point(point));
        }
        return points;
    }

    /**
     * The placed points in order p1, p2, p3.
     */
    ArrayList<Point> getPoints() {
        ArrayList<Point> points = new ArrayList<>();
        if (firstPoint != null) {
            points.add(firstPoint);
        }
        if (secondPoint != null) {
            points.add(secondPoint);
        }
        if (thirdPoint != null) {
            points.add(thirdPoint);
        }
        return points;
    }

    void setPoints(ArrayList<Point> points) {
        firstPoint = points.size() > 0 ? points.get(0) : null;
        secondPoint = points.size() > 1 ? points.get(1) : null;
        thirdPoint = points.size() > 2 ? points.get(2) : null;
        updateBounds();
    }

    /**
     * Returns the index of the first point whose 96x96 grab box holds (x, y), or -1.
     */
    int getPointIndexAt(int x, int y) {
        Point[] points = {firstPoint, secondPoint, thirdPoint};
        for (int i = 0; i < points.length; i++) {
            if (points[i] != null && endRec(points[i].x, points[i].y).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first pair is the current pointer, the second the down point used for the hit tests.
     */
    @Override
    public void resizeOrMove(int lastX, int lastY, int x, int y, Rect deviceBound) {
        // A label drag holds until reset(), even after the finger leaves the label.
        if (measurementValueBound.contains(x, y) || getIsTextBoundMoving()) {
            setIsTextBoundMoving(true);
            setIsTextBoundMoved(true);
            moveTextBound(x, y, lastX, lastY, deviceBound, measurementValueBound, true, false);
            return;
        }
        if (commentTextBound.contains(x, y) || getIsCommentBoundMoving()) {
            setIsCommentBoundMoving(true);
            setCommentTextBoundMoved(true);
            moveTextBound(x, y, lastX, lastY, deviceBound, commentTextBound, false, true);
            return;
        }

        if (resizingPointIndex < 0 && !getIsMoving()) {
            resizingPointIndex = getPointIndexAt(x, y);
        }
        if (resizingPointIndex == 0) {
            setFirstPoint(new Point(lastX, lastY));
        } else if (resizingPointIndex == 1) {
            setSecondPoint(new Point(lastX, lastY));
        } else if (resizingPointIndex == 2) {
            setThirdPoint(new Point(lastX, lastY));
        } else {
            if (isPointContained(x, y) && !getIsMoving()) {
                setIsMoving(true);
                lastDownX = x;
                lastDownY = y;
            }

            if (getIsMoving()) {
                move(x, y, lastX, lastY, deviceBound);
            }
        }
    }

    @Override
    public void offsetShape(int dx, int dy, Rect deviceBound) {
        for (Point point : getPoints()) {
            point.offset(dx, dy);
        }
        updateBounds();
        offsetTextBound(dx, dy, true, true, deviceBound);
    }

    @Override
    public boolean isPointContained(int x, int y) {
        if (getPointIndexAt(x, y) >= 0) {
            return true;
        }
        return isOnSegment(x, y, firstPoint, secondPoint) || isOnSegment(x, y, secondPoint, thirdPoint);
    }

    /**
     * Same test as LineDrawable.isPointContained, for the segment from start to end.
     */
    boolean isOnSegment(int x, int y, Point start, Point end) {
        if (start == null || end == null) {
            return false;
        }
        int tolerance = MeasurementUtils.ToleranceLength;
        if (x <= (Math.max(start.x, end.x) + tolerance) && x >= (Math.min(start.x, end.x) - tolerance)
                && y <= (Math.max(start.y, end.y) + tolerance) && y >= (Math.min(start.y, end.y) - tolerance)) {
            return isOnTheLine(x, start.x, end.x, y, start.y, end.y, tolerance);
        }
        return false;
    }

    @Override
    public boolean isIntersect(int left, int top, int right, int bottom) {
        int minX = Math.min(left, right);
        int minY = Math.min(top, bottom);
        int maxX = Math.max(left, right);
        int maxY = Math.max(top, bottom);

        Rect rect = new Rect(minX, minY, maxX, maxY);
        for (Point point : getPoints()) {
            if (rect.contains(point.x, point.y)) {
                return true;
            }
        }

        Point[] rectPoints = {new Point(minX, minY), new Point(maxX, minY), new Point(maxX, maxY), new Point(minX, maxY),};
        Point[] points = {firstPoint, secondPoint, thirdPoint};
        for (int i = 0; i < 2; i++) {
            if (points[i] == null || points[i + 1] == null) {
                continue;
            }
            for (int j = 0; j < 4; j++) {
                if (LineIntersectsLine(points[i], points[i + 1], rectPoints[j], rectPoints[(j + 1) % 4])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the points; DrawingModel.reset() runs on every release, before the third point is
     * placed.
     */
    @Override
    public void reset() {
        super.reset();
        resizingPointIndex = -1;
    }

    @Override
    public void readProperty(String name, String value) {
        try {
            if (TAG_AnglePoints.equals(name)) {
                setPoints(readPointsProperty(value));
            } else
                super.readProperty(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeProperty(XmlSerializer serializer) throws IOException {
        super.writeProperty(serializer);
        addTag(serializer, TAG_AnglePoints, writeProperty(getPoints()));
    }

    /**
     * "p" holds "x1,y1,x2,y2,x3,y3". The base reads its first four numbers back as the bounds,
     * which are the first segment.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put("p", writeProperty(getPoints()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        try {
            setPoints(readPointsProperty(jsonObject.getString("p")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
