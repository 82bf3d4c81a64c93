/*
 * Draws and edits a straight measurement line whose head is the bounds' left/top corner and whose
 * tail is the right/bottom corner, so the bounds may be inverted when the line runs up or left. A
 * drag goes first to the measurement label, then to the comment label, then to a handle square
 * around either end, and otherwise moves the whole line if the touch lies on it. The head and tail
 * resize flags stay set across events until reset(). While either flag is set, drawing adds an
 * angle label next to the end being dragged. Hit testing uses the handle squares plus a tolerance
 * band around the segment.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

public class LineDrawable extends CustomShapeDrawable {

    /**
     * Reused on every frame; drawLine resets it before adding the segment, otherwise segments from
     * earlier frames would pile up in the path.
     */
    protected Path path = new Path();
    /**
     * Sticky flags: once a drag grabs the head or the tail, it keeps resizing that end even after
     * the finger leaves the handle square, until reset() clears them.
     */
    boolean isHeadResizing;
    boolean isTailResizing;

    public LineDrawable() {
    }

    /**
     * Passes no shape and zero sizes to the parent, then builds a fresh STROKE paint so the path
     * is outlined rather than filled.
     */
    public LineDrawable(int color, int alpha, int strokeWidth) {
        super(null, 0, 0, color, alpha, strokeWidth);
        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setAlpha(alpha);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public LineDrawable(int color, int opacity, int lineWidth, SelectedFont selectedFont, int fontColor, int fontBackground, int textBackgroundOpacity, boolean isShowSize) {
        this(color, opacity, lineWidth);
        set_isShowSize(isShowSize);
        setTextColor(fontColor);
        setTextBackgroundPaintColor(fontBackground);
        setTextBackgroundPaintAlpha(textBackgroundOpacity);
        setTextFont(selectedFont);
    }

    @Override
    public void draw(Canvas canvas) {

        // Reloaded each frame so the line follows the current getStrokePaintColor value.
        strokePaint.setColor(getStrokePaintColor());
        drawLine(canvas);
    }

    @Override
    public Point shapeEndPoint() {
        Rect rect = getBounds();
        return new Point(rect.right, rect.bottom);
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.STRAIGHT;
    }

    @Override
    public void resizeShape(int startX, int startY, int moveX, int moveY, Rect deviceBound) {
        if (moveX < deviceBound.left) {
            moveX = deviceBound.left;
        }
        if (moveX > deviceBound.right) {
            moveX = deviceBound.right;
        }
        if (moveY < deviceBound.top) {
            moveY = deviceBound.top;
        }
        if (moveY > deviceBound.bottom) {
            moveY = deviceBound.bottom;
        }
        setBounds(startX, startY, Math.abs(startX - moveX) <= 3 ? startX : moveX, Math.abs(startY - moveY) <= 3 ? startY : moveY);
        isTailResizing = true;
    }

    @Override
    public void resizeOrMove(int lastX, int lastY, int x, int y, Rect deviceBound) {
        // Labels are checked first so dragging a label never bends the line; once a label drag
        // starts, its flag keeps later events on that label and the method returns before any line
        // edit.
        if (measurementValueBound.contains(x, y) || getIsTextBoundMoving()) {
            setIsTextBoundMoving(true);
            if (getIsTextBoundMoving()) {
                setIsTextBoundMoved(true);
                moveTextBound(x, y, lastX, lastY, deviceBound, measurementValueBound, true, false);
                return;
            }
        }
        if (commentTextBound.contains(x, y) || getIsCommentBoundMoving()) {
            setIsCommentBoundMoving(true);
            if (getIsCommentBoundMoving()) {
                setCommentTextBoundMoved(true);
                moveTextBound(x, y, lastX, lastY, deviceBound, commentTextBound, false, true);
                return;
            }
        }
        Rect bounds = getBounds();
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;

        // Square handles of HighlightBound half-width around head and tail.
        Rect startRec = endRec(left, top);
        Rect endRec = endRec(right, bottom);

        // Head is tested before tail, so when the squares overlap on a short line the head wins.
        // The new head comes from lastX/lastY while the hit test uses x/y, and each axis snaps
        // onto the tail within 3 px so exact vertical or horizontal lines are easy to make.
        if (((startRec.contains(x, y) && !getIsMoving()) || isHeadResizing)) {
            isHeadResizing = true;
            setBounds(Math.abs(lastX - right) <= 3 ? right : lastX, Math.abs(lastY - bottom) <= 3 ? bottom : lastY, right, bottom);
        } else if (((endRec.contains(x, y) && !getIsMoving()) || isTailResizing)) {
            isTailResizing = true;
            setBounds(left, top, Math.abs(left - lastX) <= 3 ? left : lastX, Math.abs(top - lastY) <= 3 ? top : lastY);
        } else {
            // A touch on the line outside both handles starts a move and records the down point;
            // later events keep moving the line while the moving flag stays set.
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
    public boolean isIntersect(int left, int top, int right, int bottom) {
        boolean isIntersect = false;
        Rect bounds = getBounds();

        Point p1 = new Point(bounds.left, bounds.top);
        Point p2 = new Point(bounds.right, bounds.bottom);

        int minX = Math.min(left, right);
        int minY = Math.min(top, bottom);
        int maxX = Math.max(left, right);
        int maxY = Math.max(top, bottom);

        Rect rect = new Rect(minX, minY, maxX, maxY);

        Point[] rectPoints = {new Point(minX, minY), new Point(maxX, minY), new Point(maxX, maxY), new Point(minX, maxY),};

        for (int j = 0, k = 1; j < 4; j++, k++) {
            if (k == 4) {
                k = 0;
            }

            Point p3 = rectPoints[j];
            Point p4 = rectPoints[k];

            if (LineIntersectsLine(p1, p2, p3, p4)) {
                isIntersect = true;
                break;
            }
        }

        // A line lying wholly inside the rectangle crosses no edge, so an endpoint inside it also
        // counts; Rect.contains excludes the right and bottom edges.
        if (!isIntersect && (rect.contains(bounds.left, bounds.top) || rect.contains(bounds.right, bounds.bottom))) {
            isIntersect = true;
        }

        return isIntersect;
    }

    /**
     * Solves p1 + r(p2-p1) = p3 + s(p4-p3); the segments cross when both r and s lie in [0,1]. For
     * p1(0,0), p2(10,10), p3(0,10), p4(10,0): denominator -200, both numerators -100, so r = s =
     * 0.5 and the result is true. Parallel or collinear segments give a zero denominator and
     * return false.
     */
    boolean LineIntersectsLine(Point p1, Point p2, Point p3, Point p4) {
        float denominator, numerator1, numerator2, r, s;
        denominator = ((p2.x - p1.x) * (p4.y - p3.y)) - ((p2.y - p1.y) * (p4.x - p3.x));
        numerator1 = ((p1.y - p3.y) * (p4.x - p3.x)) - ((p1.x - p3.x) * (p4.y - p3.y));
        numerator2 = ((p1.y - p3.y) * (p2.x - p1.x)) - ((p1.x - p3.x) * (p2.y - p1.y));

        if (denominator == 0) {
            return false;
        }

        r = numerator1 / denominator;
        s = numerator2 / denominator;

        return !(r < 0 || r > 1 || s < 0 || s > 1);
    }

    protected void drawLine(Canvas canvas) {
        Rect rect = getBounds();
        path.reset();
        path.moveTo(rect.left, rect.top);
        path.lineTo(rect.right, rect.bottom);
        canvas.drawPath(path, strokePaint);

        // Drawn after the line so the assist measurement and the angle label sit on top of it.
        drawAssistMeasurement(canvas);

        drawLevelSymbol(canvas, rect);
    }

    @Override
    protected boolean hasComments() {
        return true;
    }

    protected void drawLevelSymbol(Canvas canvas, Rect bound) {
        if (isTailResizing || isHeadResizing) {
            Rect rect = null;
            double angle = 0;
            // The angle is taken at the fixed end, from a point 100 px straight above it to the
            // dragged end. The label box starts 20 px below the dragged end and shifts 20 px
            // further left when the angle's magnitude reaches 180.
            if (isTailResizing) {
                angle = MeasurementUtils.getSweepAngle(new Point(bound.left,  bound.top - 100), new Point(bound.left, bound.top), new Point(bound.right, bound.bottom));

                if (Math.abs(angle) >= 180) {
                    rect = new Rect(bound.right - 40, bound.bottom + 20, bound.right - 20, bound.bottom + getSingleLineTextHeight() + 20);
                }else {
                    rect = new Rect(bound.right - 20, bound.bottom + 20, bound.right - 20, bound.bottom + getSingleLineTextHeight() + 20);
                }
            } else if (isHeadResizing) {
                angle = MeasurementUtils.getSweepAngle(new Point(bound.right,  bound.bottom - 100), new Point(bound.right, bound.bottom), new Point(bound.left, bound.top));

                if (Math.abs(angle) >= 180) {
                    rect = new Rect(bound.left - 40, bound.top + 20, bound.left - 20, bound.top + getSingleLineTextHeight() + 20);
                }else {
                    rect = new Rect(bound.left - 20, bound.top + 20, bound.left - 20, bound.top + getSingleLineTextHeight() + 20);
                }
            }

            if (rect != null) {
                // Rect.intersect replaces rect with the overlap when the two boxes meet; that
                // overlap's height then places the label 20 px above the measurement value box so
                // the two do not cover each other.
                if (rect.intersect(measurementValueBound)) {
                    int newHeight = rect.height();
                    rect = new Rect(rect.left, measurementValueBound.top - newHeight - 20, rect.right, measurementValueBound.top - 20);
                }
                drawSymbol(canvas, rect,  true, MeasurementUtils.getSweepAngleString(angle));
            }
        }
    }

    void drawSymbol(Canvas canvas, Rect bounds, boolean isTopSymbol, String sweepAngle) {
        canvas.drawRect(bounds, textBoundPaint);
        // The baseline sits one text line below the chosen edge, less 5 px, so the text falls
        // inside the box.
        canvas.drawText(sweepAngle, bounds.left, (isTopSymbol ? bounds.top : bounds.bottom) + getSingleLineTextHeight() - 5, textPaint);
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the flags ends the sticky resize; without it the next gesture would keep
        // dragging the same end and drawing the angle label.
        isHeadResizing = isTailResizing = false;
    }

    @Override
    public ArrayList<Point> getHighlightPoints() {
        ArrayList<Point> points = new ArrayList<>();

        Rect bounds = getBounds();

        // Head first, then tail.
        points.add(new Point(bounds.left, bounds.top));
        points.add(new Point(bounds.right, bounds.bottom));

        return points;
    }

    @Override
    public boolean isPointContained(int lastMoveX, int lastMoveY) {
        int originalY = getBounds().top;
        int originalX = getBounds().left;
        int currentX = getBounds().right;
        int currentY = getBounds().bottom;

        int tolerance = MeasurementUtils.ToleranceLength;

        Rect startRec = endRec(originalX, originalY);
        Rect endRec = endRec(currentX, currentY);

        // Handle squares reach beyond the segment, so they are checked before the tolerance box; a
        // point outside the bounds grown by tolerance is rejected without the line math.
        if (startRec.contains(lastMoveX, lastMoveY) || endRec.contains(lastMoveX, lastMoveY)) {
            return true;
        } else if (lastMoveX <= (Math.max(originalX, currentX) + tolerance) && lastMoveX >= (Math.min(originalX, currentX) - tolerance) && lastMoveY <= (Math.max(originalY, currentY) + tolerance) && lastMoveY >= (Math.min(originalY, currentY) - tolerance)) {
            return isOnTheLine(lastMoveX, originalX, currentX, lastMoveY, originalY, currentY, tolerance);
        } else {
            return false;
        }
    }

    /**
     * Range checks on both axes come first. A line within tolerance of vertical or horizontal then
     * needs no slope, which also keeps the division below off a zero run when tolerance is
     * non-negative. Otherwise the distance to y = a*x + b is measured vertically: for
     * (0,0)-(100,50), a = 0.5 and b = 0, so a touch at (40,25) is 5 px off and passes with
     * tolerance 10.
     */
    protected boolean isOnTheLine(int moveX, int originalX, int currentX, int moveY, int originalY, int currentY, int tolerance) {
        if (!isBetween(moveX, originalX, currentX, tolerance)) return false;
        if (!isBetween(moveY, originalY, currentY, tolerance)) return false;
        if (Math.abs(currentX - originalX) <= tolerance) {
            return true;
        }
        if (Math.abs(currentY - originalY) <= tolerance) {
            return true;
        }
        double a = ((currentY - originalY) / (currentX - originalX + 0.0));
        double b = -(originalX * a) + originalY;
        double y = (a * moveX + b);
        return Math.abs(moveY - y) <= tolerance;
    }

    /**
     * Accepts either ordering of the two ends, widening the span by tolerance on both sides.
     */
    boolean isBetween(int lastDownX, int originalX, int currentX, int tolerance) {
        boolean isHorizontalIntersect = false;
        int diff = Math.abs(currentX - originalX);
        if (!(diff < tolerance)) {
            if ((lastDownX >= (originalX - tolerance) && lastDownX <= (currentX + tolerance)) || (lastDownX >= (currentX - tolerance) && lastDownX <= (originalX + tolerance))) {
                isHorizontalIntersect = true;
            }
        } else {
            // The line barely spans this axis, so accept a point close to either end.
            if ((Math.abs(lastDownX - originalX) < tolerance) || (Math.abs(lastDownX - currentX) < tolerance)) {
                isHorizontalIntersect = true;
            }
        }
        return isHorizontalIntersect;
    }

    @Override
    public void offsetShape(int lastX, int lastY, Rect deviceBound) {
        int originalY = getBounds().top;
        int originalX = getBounds().left;
        int currentX = getBounds().right;
        int currentY = getBounds().bottom;

        setBounds(originalX + lastX, originalY + lastY, currentX + lastX, currentY + lastY);

        offsetTextBound(lastX, lastY, true, true, deviceBound);
    }

    /**
     * Returns the ends of a tick of half-length height, centred on the start point and
     * perpendicular to the line. It uses the offset (|dy|, |dx|) scaled by height over the line
     * length, and isUpSlope chooses the signs. For start (0,0), end (30,40), height 10: length 50,
     * scale 0.2, giving (-8,6) and (8,-6).
     */
    ArrayList<Point> getEndLinePoints(int startX, int startY, int endX, int endY, int height) {
        ArrayList<Point> points = new ArrayList<>();
        int diffX = startX - endX;
        int diffY = startY - endY;
        double sqrt = Math.sqrt(Math.pow((startX - endX), 2) + Math.pow((startY - endY), 2));

        int newX1;
        int newY1;
        int newX2;
        int newY2;

        boolean isUpSlope = isUpSlope(startX, startY, endX, endY);

        if (isUpSlope) {
            newX1 = (int) (startX - (Math.abs(diffY) * (height / sqrt)));
            newY1 = (int) (startY - (Math.abs(diffX) * (height / sqrt)));

            newX2 = (int) (startX + (Math.abs(diffY) * (height / sqrt)));
            newY2 = (int) (startY + (Math.abs(diffX) * (height / sqrt)));
        } else {
            newX1 = (int) (startX - (Math.abs(diffY) * (height / sqrt)));
            newY1 = (int) (startY + (Math.abs(diffX) * (height / sqrt)));

            newX2 = (int) (startX + (Math.abs(diffY) * (height / sqrt)));
            newY2 = (int) (startY - (Math.abs(diffX) * (height / sqrt)));
        }

        points.add(new Point(newX1, newY1));
        points.add(new Point(newX2, newY2));

        return points;
    }

    /**
     * Square of side 2 * HighlightBound centred on (x, y).
     */
    Rect endRec(int x, int y) {
        int limit = MeasurementUtils.HighlightBound;
        return new Rect(x - limit, y - limit, x + limit, y + limit);
    }

    /**
     * Returns false only when both coordinates grow together or shrink together toward the end
     * point; equal x or equal y returns true.
     */
    protected boolean isUpSlope(int startX, int startY, int endX, int endY) {
        boolean isUpSlope = false;
        if ((startX < endX && startY < endY) || (startX > endX && startY > endY)) {
            isUpSlope = true;
        }
        return !isUpSlope;
    }

}
