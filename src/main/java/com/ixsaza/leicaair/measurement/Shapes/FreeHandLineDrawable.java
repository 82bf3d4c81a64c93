/*
 * Stores a freehand stroke as a list of points appended by resizeShape while drawing, persisted as
 * one property in XML and under "p" in JSON. draw rebuilds a Path from the points on each frame
 * and also rebuilds the Region that isPointContained and resizeOrMove use, so hit testing follows
 * the last drawn frame. Moving shifts every point and the text bound, and CalibrateAnnotations
 * rescales the points when the image origin changes.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.shapes.PathShape;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class FreeHandLineDrawable extends CustomShapeDrawable {

    int lastDownX = 0;
    int lastDownY = 0;
    /**
     * The first resizeShape call of a stroke adds both the start and end points; later calls add
     * only the end point, until reset clears this.
     */
    boolean isAdded = false;
    boolean isResizing = false;
    int selectedIndex = -1;
    Path path = new Path();
    ArrayList<Point> allPoints = new ArrayList<>();
    RectF bounds = new RectF();
    /**
     * Rebuilt in draw from the path; it stays empty until the first draw, so hit tests fail before
     * that.
     */
    Region region = new Region();
    // Property key for the stored points
    static String TAG_FreeHandPoints = "freehand-points";

    public FreeHandLineDrawable() {
        // The PathShape gets an empty path with a 5 by 5 standard size; draw is overridden, so the
        // stroke itself comes from allPoints.
        super(new PathShape(new Path(), 5, 5));
    }

    public FreeHandLineDrawable(int _strokePaintColor, int _strokePaintColorAlpha,
                                int _strokePaintWidth, SelectedFont textFont, int _textPaintColor,
                                int _textBackgroundPaintColor, int _textBackgroundPaintColorAlpha,
                                boolean _isShowSize) {
        this();
        this.strokePaint = new Paint();
        this.strokePaint.setColor(_strokePaintColor);
        this.strokePaint.setAlpha(_strokePaintColorAlpha);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(_strokePaintWidth);

        this.set_isShowSize(_isShowSize);
        this.setTextColor(_textPaintColor);
        this.setTextBackgroundPaintColor(_textBackgroundPaintColor);
        this.setTextBackgroundPaintAlpha(_textBackgroundPaintColorAlpha);
        this.setTextFont(textFont);
    }

    @Override
    public void readProperty(String name, String value) {
        try {
            // If parsing throws, the exception is printed and allPoints keeps its previous value
            // because the assignment never happens.
            if ((TAG_FreeHandPoints.equals(name))) {
                allPoints = readPointsProperty(value);
            }else
                super.readProperty(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeProperty(XmlSerializer serializer) throws IOException {
        super.writeProperty(serializer);
        addTag(serializer, TAG_FreeHandPoints, writeProperty(allPoints));
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            // The JSON form uses the same string encoding of the points as the XML property.
            jsonObject.put("p", writeProperty(allPoints));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        try {
            this.allPoints = readPointsProperty(jsonObject.getString("p"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        //Draw
        strokePaint.setColor(getStrokePaintColor());
        // The path is rebuilt from scratch each frame; the first point gets moveTo and a lineTo to
        // itself, so a single-point stroke is a zero-length segment.
        path.reset();
        setStrokeEffect(false);
        int count = allPoints.size();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                int x1 = allPoints.get(0).x;
                int y1 = allPoints.get(0).y;
                path.moveTo(x1, y1);
                path.lineTo(x1, y1);
            } else {
                path.lineTo(allPoints.get(i).x, allPoints.get(i).y);
            }
            canvas.drawPath(path, strokePaint);
        }
        //draw highlight points
        if (isShapeSelected() && !getIsMoving() && isShowHighlightRequired()) {
            ArrayList<CustomShapeDrawable> highlightPoints = getHighlightPointRectangle();
            for (CustomShapeDrawable item : highlightPoints) {
                item.draw(canvas);
            }
        }
        // Region.setPath uses the filled path clipped to its own bounds, so hit testing covers the
        // area the stroke encloses when filled, not just the line.
        path.computeBounds(bounds, true);
        region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        this.drawAssistMeasurement(canvas);
    }

    @Override
    public void CalibrateAnnotations(Point originHistory, Point origin) {
        // Points are changed in place, so any caller holding this list sees the new coordinates.
        for(Point point : allPoints){
            int x = newValue(point.x, originHistory.x, origin.x);
            int y = newValue(point.y, originHistory.y, origin.y);
            point.x = x;
            point.y = y;
        }
    }

    int newValue(int arg, int originHistory, int newValue) {
        // Each coordinate is scaled by its ratio against the old origin, multiplied by the new
        // origin and truncated to an int.
        double ratioOfImage = ratioInImage(arg, originHistory);
        return (int) (ratioOfImage * newValue);
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.FREEHAND;
    }

    @Override
    public void resizeShape(int startX, int startY, int endX, int endY, Rect content) {
        // Bounds cover only the latest segment from start to end, not the whole stroke.
        setBounds(startX, startY, endX, endY);
        if(!isAdded) {
            allPoints.add(new Point(startX, startY));
            isAdded = true;
        }
        allPoints.add(new Point(endX, endY));
    }

    @Override
    public void resizeOrMove(int newX, int newY, int downX, int downY, Rect content) {
        //move the comment bound
        if (commentTextBound.contains(downX, downY) || getIsCommentBoundMoving()) {
            setIsCommentBoundMoving(true);
            if (getIsCommentBoundMoving()) {
                setCommentTextBoundMoved(true);
                moveTextBound(downX, downY, newX, newY, content, commentTextBound, false, true);
                return;
            }
        }

        // A body drag starts only when the first down point lies in the region built by the last
        // draw.
        if (region.contains(downX, downY) && !getIsMoving()) {
            setIsMoving(true);
            lastDownX = downX;
            lastDownY = downY;
        }
        if (getIsMoving()) {
            move(downX, downY, newX, newY, content);
        }
    }

    @Override
    public boolean isIntersect(int startX, int startY, int endX, int endY) {
        Rect rect = new Rect(Math.min(startX, endX), Math.min(startY, endY),
                Math.max(startX, endX),
                Math.max(startY, endY));
        // Only the stored vertices are tested, so a selection crossing a segment between two
        // points does not count.
        for (Point pt : allPoints) {
            if (rect.contains(pt.x, pt.y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void offsetShape(int offsetX, int offsetY, Rect content) {
        for (Point point : allPoints) {
            point.set(point.x + offsetX, point.y + offsetY);
        }
        //text bound
        offsetTextBound(offsetX, offsetY, true, true, content);
    }

    @Override
    public ArrayList<Point> getHighlightPoints() {
        // Returns the live point list, not a copy, so changes by callers alter the stroke.
        return allPoints;
    }

    @Override
    public boolean isPointContained(int x, int y) {
        if(region.contains(x, y))
            return true;
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // The points survive reset; only the path is cleared and it is rebuilt from them on the
        // next draw.
        path.reset();
        isAdded = false;
        isResizing = false;
        lastDownX = 0;
        lastDownY = 0;
        selectedIndex = -1;
    }

    @Override
    protected Point shapeEndPoint() {
        Rect rect = getBounds();
        // The end point is the bottom-right corner of the current bounds.
        return new Point(rect.right, rect.bottom);
    }
}
