/*
 * Draws a straight line with a two-stroke arrow head at one end. draw() sets the stroke colour and
 * passes the bounds to drawArrowLine. drawArrowLine paints the head strokes at once and rebuilds
 * the shared path for the shaft. draw() then strokes that path and layers the assist measurement
 * and level symbol on top. The tip sits at the bounds' left/top point, because drawArrowLine swaps
 * its arguments when it asks getHeadArrowPoint for the head. getHeadArrowPoint returns two points,
 * each headLength from the tip and 30 degrees off the shaft.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

/**
 * A line shape with an arrow head
 */
public class ArrowLineDrawable extends LineDrawable {
    public ArrowLineDrawable(){}
    public ArrowLineDrawable(int startX, int startY, int width, SelectedFont font, int fill, int opacity, int toolThickness, boolean highlighter){
        super(startX, startY, width, font, fill, opacity, toolThickness, highlighter);
    }

    @Override
    public void draw(Canvas canvas) {
        // The colour must be set before drawArrowLine runs, because that method paints the head
        // strokes with strokePaint immediately rather than through the path.
        strokePaint.setColor(getStrokePaintColor());
        Rect bounds = getBounds();
        // left/top is passed as the start and right/bottom as the end, so the bounds act as the
        // line's two endpoints, and the arrow tip lands at (left, top).
        drawArrowLine(bounds.left, bounds.top, bounds.right, bounds.bottom, canvas);
        canvas.drawPath(path, strokePaint);

        // Drawn after the line, so the assist measurement and the level symbol appear over it.
        drawAssistMeasurement(canvas);

        drawLevelSymbol(canvas, bounds);
    }

    void drawArrowLine(int startX, int startY, int endX, int endY, Canvas canvas){
        // The arguments are swapped so that the head is built around this method's start point,
        // which makes (startX, startY) the tip.
        ArrayList<Point> arrowPoints = getHeadArrowPoint(endX, endY, startX, startY);
        for(Point point : arrowPoints){
            // Each head stroke runs from the tip to one of the two outer points and is drawn
            // straight onto the canvas with the current strokePaint.
            canvas.drawLine(startX, startY, point.x, point.y, strokePaint);
        }
        // The path is reset before reuse so it holds only the latest shaft; draw() strokes it
        // after this method returns.
        path.reset();
        path.moveTo(endX, endY);
        path.lineTo(startX, startY);
    }
    @Override
    public MeasurementType measurementType() {
        return MeasurementType.ARROW;
    }

    /**
     * Returns the two outer points of the arrow head whose tip is at (endX, endY).
     */
    ArrayList<Point> getHeadArrowPoint(int startX, int startY, int endX, int endY){
        ArrayList<Point> points = new ArrayList<>();
        int headLength = MeasurementUtils.ArrowEndLineLength;
        // isUpSlope only matters for diagonal lines; the vertical and horizontal cases below
        // decide direction from coordinate comparisons alone.
        boolean upSlope = isUpSlope(startX, startY, endX, endY);
        int dy = Math.abs(startY - endY);
        double a = Math.abs(startX - endX);
        double angle30 = 30.0;

        // angleB is the shaft's angle from the vertical and angleC its angle from the horizontal.
        // Both lie between 0 and 90 degrees because a and dy are absolute values. For example, a =
        // 30 and dy = 30 give angleB = angleC = 45.
        double angleB = Math.toDegrees(Math.atan2(a, dy));
        double angleC = 90-angleB;

        int angleX1 = 0, angleY1 = 0, angleX2 = 0, angleY2 = 0;
        // Vertical shaft: both outer points sit headLength*cos30 back along the shaft toward the
        // start and headLength*sin30 to either side. A start equal to the end also lands here, in
        // the startY >= endY branch.
        if(startX == endX){
            if(startY >= endY){
                angleX1 = (int)(endX-headLength*Math.sin(Math.toRadians(angle30)));
                angleY1 = (int)(endY+headLength*Math.cos(Math.toRadians(angle30)));
                angleX2 = (int)(endX+headLength*Math.sin(Math.toRadians(angle30)));
                angleY2 = (int)(endY+headLength*Math.cos(Math.toRadians(angle30)));
            }
            if(startY < endY){
                angleX1 = (int)(endX-headLength*Math.sin(Math.toRadians(angle30)));
                angleY1 = (int)(endY-headLength*Math.cos(Math.toRadians(angle30)));
                angleX2 = (int)(endX+headLength*Math.sin(Math.toRadians(angle30)));
                angleY2 = (int)(endY-headLength*Math.cos(Math.toRadians(angle30)));
            }
        }else if(startY == endY){
            // Horizontal shaft: sin60 and cos60 give the same 30-degree spread. Equal x was
            // already taken by the vertical case, so this branch means startX > endX.
            if(startX >= endX){
                angleX1 = (int)(endX + headLength*Math.sin(Math.toRadians(angle30+angle30)));
                angleY1 = (int)(endY - headLength*Math.cos(Math.toRadians(angle30+angle30)));
                angleX2 = (int)(endX + headLength*Math.sin(Math.toRadians(angle30+angle30)));
                angleY2 = (int)(endY + headLength*Math.cos(Math.toRadians(angle30+angle30)));
            }
            if(startX < endX){
                angleX1 = (int)(endX - headLength*Math.sin(Math.toRadians(angle30+angle30)));
                angleY1 = (int)(endY - headLength*Math.cos(Math.toRadians(angle30+angle30)));
                angleX2 = (int)(endX - headLength*Math.sin(Math.toRadians(angle30+angle30)));
                angleY2 = (int)(endY + headLength*Math.cos(Math.toRadians(angle30+angle30)));
            }
        }else{
            // Diagonal shaft: the branches split at 30 and 60 degrees so that every angle handed
            // to sin and cos is non-negative. Signs are chosen so that each outer point lands 30
            // degrees either side of the shaft.
            if(upSlope){
                if(startX >= endX || startY <= endY){
                    if(angleC<angle30){
                        double angle1 = Math.toRadians(angle30-angleC);
                        angleX1 = (int)(endX+headLength*Math.cos(angle1));
                        angleY1 = (int)(endY+headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(angle30 + angleC);
                        angleX2 = (int)(endX+headLength*Math.cos(angle2));
                        angleY2 = (int)(endY-headLength*Math.sin(angle2));
                    }else if(angleC > 60){
                        double angle1 = Math.toRadians(angleC-angle30);
                        angleX1 = (int)(endX+headLength*Math.cos(angle1));
                        angleY1 = (int)(endY-headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(angleC-60);
                        angleX2 = (int)(endX-headLength*Math.sin(angle2));
                        angleY2 = (int)(endY-headLength*Math.cos(angle2));
                    }else{
                        double angle1 = Math.toRadians(angleC-angle30);
                        angleX1 = (int)(endX+headLength*Math.cos(angle1));
                        angleY1 = (int)(endY-headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(angle30+angleC);
                        angleX2 = (int)(endX+headLength*Math.cos(angle2));
                        angleY2 = (int)(endY-headLength*Math.sin(angle2));
                    }
                }else{
                    // Here the offsets are measured from the vertical using angleB, with the same
                    // three ranges: below 30, above 60 and in between.
                    if(angleB < angle30){
                        double angle1 = Math.toRadians(angle30-angleB);
                        angleX1 = (int)(endX+headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(60-angleB);
                        angleX2 = (int)(endX-headLength*Math.cos(angle2));
                        angleY2 = (int)(endY+headLength*Math.sin(angle2));
                    }else if(angleB >60){
                        double angle1 = Math.toRadians(angleB-angle30);
                        angleX1 = (int)(endX-headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(angleB-60);
                        angleX2 = (int)(endX-headLength*Math.cos(angle2));
                        angleY2 = (int)(endY-headLength*Math.sin(angle2));
                    }else{
                        double angle1 = Math.toRadians(angleB-angle30);
                        angleX1 = (int)(endX-headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(60-angleB);
                        angleX2 = (int)(endX-headLength*Math.cos(angle2));
                        angleY2 = (int)(endY+headLength*Math.sin(angle2));
                    }
                }
            }else{
                // Uses the same three-way split on angleC, then on angleB, as the upSlope block,
                // with its own signs for the offsets to suit this slope.
                if(startX<=endX || startY<=endY){
                    if(angleC<angle30){
                        double angle1 = Math.toRadians(angle30-angleC);
                        angleX1 = (int)(endX-headLength*Math.cos(angle1));
                        angleY1 = (int)(endY+headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(angle30+angleC);
                        angleX2 = (int)(endX-headLength*Math.cos(angle2));
                        angleY2 = (int)(endY-headLength*Math.sin(angle2));
                    }else if(angleC >60){
                        double angle1 = Math.toRadians(angleC - 30);
                        angleX1 = (int)(endX-headLength*Math.cos(angle1));
                        angleY1 = (int)(endY-headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(angleC - 60);
                        angleX2 = (int)(endX+headLength*Math.sin(angle2));
                        angleY2 = (int)(endY-headLength*Math.cos(angle2));
                    }else{
                        double angle1 = Math.toRadians(angleC-angle30);
                        angleX1 = (int)(endX-headLength*Math.cos(angle1));
                        angleY1 = (int)(endY-headLength*Math.sin(angle1));
                        double angle2 = Math.toRadians(60-angleC);
                        angleX2 = (int)(endX-headLength*Math.sin(angle2));
                        angleY2 = (int)(endY-headLength*Math.cos(angle2));
                    }
                }else{
                    if(angleB<angle30){
                        double angle1 = Math.toRadians(angle30-angleB);
                        angleX1 = (int)(endX-headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(60-angleB);
                        angleX2 = (int)(endX+headLength*Math.cos(angle2));
                        angleY2 = (int)(endY+headLength*Math.sin(angle2));
                    }else if(angleB >60){
                        double angle1 = Math.toRadians(angleB - 30);
                        angleX1 = (int)(endX+headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(angleB - 60);
                        angleX2 = (int)(endX+headLength*Math.cos(angle2));
                        angleY2 = (int)(endY-headLength*Math.sin(angle2));
                    }else{
                        double angle1 = Math.toRadians(angleB-angle30);
                        angleX1 = (int)(endX+headLength*Math.sin(angle1));
                        angleY1 = (int)(endY+headLength*Math.cos(angle1));
                        double angle2 = Math.toRadians(60-angleB);
                        angleX2 = (int)(endX+headLength*Math.cos(angle2));
                        angleY2 = (int)(endY+headLength*Math.sin(angle2));
                    }
                }
            }
        }
        // Every branch assigns all four coordinates, so the list always holds exactly two points,
        // the first outer point and then the second.
        points.add(new Point(angleX1, angleY1));
        points.add(new Point(angleX2, angleY2));
        return points;
    }
}
