/*
 * Represents an oval measurement whose bounding rectangle gives the two semi-axes, scaled by the
 * measurement context's pixel factor and, when a non-default unit is chosen, converted through the
 * calibration utility for the size and area labels. resizeOrMove routes each touch event to one
 * target: the value label, the comment box, one of four mid-edge handles, or the whole shape. The
 * resize flags and fix fields remember which handle owns the gesture and which opposite edge stays
 * pinned, and reset clears them between gestures. move shifts the shape, then pulls it back so a
 * small square around its centre stays inside the content rect.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.shapes.OvalShape;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.util.ArrayList;

public class EllipseDrawable extends CustomShapeDrawable {
    /**
     * These flags latch the handle a drag started on; once one is set, its branch in resizeOrMove
     * keeps running on later events even when the finger has left the handle, until reset clears
     * it.
     */
    boolean isBottomResizing;
    boolean isLeftResizing;
    boolean isRightResizing;
    boolean isTopResizing;
    /**
     * The opposite edge that stays pinned during a handle drag, captured once when the matching
     * flag is first set and kept at zero otherwise.
     */
    int fixTop = 0;
    int fixLeft = 0;
    int fixRight = 0;
    int fixBottom = 0;

    public EllipseDrawable() {
        super(new OvalShape());
    }

    public EllipseDrawable(int left, int top, int right, int bottom,
                           int storkeWidth, SelectedFont textFont, int textColor) {
        super(new OvalShape(), left, top, right, bottom, storkeWidth);
        this.setTextColor(textColor);
        this.setTextFont(textFont);
    }

    public EllipseDrawable(int left, int top, int right, int bottom,
                           int storkeWidth, SelectedFont textFont, int textColor, int _textBackgroundPaintColor,
                           int _textBackgroundPaintColorAlpha, boolean _isShowArea, boolean _isShowSize) {
        super(new OvalShape(), left, top, right, bottom, storkeWidth);
        this.set_isShowArea(_isShowArea);
        this.set_isShowSize(_isShowSize);
        this.setTextColor(textColor);
        this.setTextFont(textFont);
        this.setTextBackgroundPaintColor(_textBackgroundPaintColor);
        this.setTextBackgroundPaintAlpha(_textBackgroundPaintColorAlpha);
    }

    @Override
    public void resizeShape(int startX, int startY, int endX, int endY, Rect content) {
        // The content rect is not used here; the dragged corners go straight to setBounds, which
        // validates them.
        this.setBounds(startX, startY, endX, endY);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Every bound change, including those from resizeShape and setFinalBound, passes through
        // getValidBound before reaching the superclass.
        Rect validRect = getValidBound(left, top, right, bottom);
        super.setBounds(validRect.left, validRect.top, validRect.right, validRect.bottom);
    }

    @Override
    public String getArea() {
        String validStr = "";
        Rect rect = getBounds();
        Resources resources = DeviceUtils.getInstance().getResources();
        if (rect != null && resources != null) {
            // The half width is an integer division before scaling, so a width of 101 px gives 50,
            // not 50.5, times the pixel factor.
            double a = Math.abs(rect.right - rect.left) / 2 * MeasurementUtils.measurementContext.getEffectivePixelFactor();
            double b = Math.abs(rect.bottom - rect.top) / 2 * MeasurementUtils.measurementContext.getEffectivePixelFactor();

            // Conversion happens only when the unit differs from defaultUnit; otherwise a and b
            // stay in pixel-factor units.
            if (!getUnit().trim().equals(defaultUnit))
                a = CalibrationConversionUtil.getLength(a, getMagnification(), getUnit());

            if (!getUnit().trim().equals(defaultUnit))
                b = CalibrationConversionUtil.getLength(b, getMagnification(), getUnit());

            // Ellipse area is pi times both semi-axes; a = 50 and b = 20 give about 3141.59 before
            // locale formatting.
            double area = a * Math.PI * b;
            validStr = CalibrationConversionUtil.formatToLocaleDecimalPlace(MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace(), String.valueOf(area));
            // An empty string is returned when the bounds or resources are null; otherwise the
            // area label text, value, unit and a squared sign are joined.
            validStr = resources.getString(R.string.Area) + ": " + validStr + getUnit() + "²";
        }
        return validStr;
    }

    @Override
    public int getCentralX() {
        // The centre uses the integer half of the width, so left 10 and right 21 give a centre of
        // 15.
        int offsetX = (Math.abs(getBounds().right - getBounds().left)) / 2;
        return getBounds().left + offsetX;
    }

    @Override
    public int getCentralY() {
        int offsetY = (Math.abs(getBounds().bottom - getBounds().top)) / 2;
        return getBounds().top + offsetY;
    }

    @Override
    public String getSize() {
        String validStr = "";
        Rect rect = getBounds();
        Resources resources = DeviceUtils.getInstance().getResources();
        if (rect != null && resources != null) {
            double a = Math.abs(rect.right - rect.left) / 2 * MeasurementUtils.measurementContext.getEffectivePixelFactor();
            double b = Math.abs(rect.bottom - rect.top) / 2 * MeasurementUtils.measurementContext.getEffectivePixelFactor();

            if (!getUnit().trim().equals(defaultUnit))
                a = CalibrationConversionUtil.getLength(a, getMagnification(), getUnit());

            if (!getUnit().trim().equals(defaultUnit))
                b = CalibrationConversionUtil.getLength(b, getMagnification(), getUnit());

            // Both semi-axes use the same decimal-place setting; the label reports half the width
            // and height, not the full extents.
            int position = MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace();
            String valida = CalibrationConversionUtil.formatToLocaleDecimalPlace(position, String.valueOf(a));
            String validb = CalibrationConversionUtil.formatToLocaleDecimalPlace(position, String.valueOf(b));

            validStr = resources.getString(R.string.Size) + ": " + "(a, b) " + "(" + valida + ", " + validb + ")" + getUnit();
        }
        return validStr;
    }

    @Override
    public void resizeOrMove(int newX, int newY, int downX, int downY, Rect content) {
        // The label drag has priority: once the text bound is moving, later events keep moving it
        // even when the down point is outside it, and the method returns before any handle or body
        // logic.
        if (measurementValueBound.contains(downX, downY) || getIsTextBoundMoving()) {
            setIsTextBoundMoving(true);
            if (getIsTextBoundMoving()) {
                setIsTextBoundMoved(true);
                moveTextBound(downX, downY, newX, newY, content, measurementValueBound, true, false);
                return;
            }
        }
        // Like the label branch, this returns early, so handle and body handling below do not
        // run for the same event.
        if (commentTextBound.contains(downX, downY) || getIsCommentBoundMoving()) {
            setIsCommentBoundMoving(true);
            if (getIsCommentBoundMoving()) {
                setCommentTextBoundMoved(true);
                moveTextBound(downX, downY, newX, newY, content, commentTextBound, false, true);
                return;
            }
        }

        // Each handle is a square of half-size HighlightBound centred on a mid-edge point; they
        // are checked top, left, bottom, right, so where they overlap on a tiny shape the earlier
        // one wins.
        int centralX = getCentralX();
        int centralY = getCentralY();
        Rect rect = getBounds();
        if (rect != null) {
            int offset = MeasurementUtils.HighlightBound;
            int left = rect.left;
            int top = rect.top;
            int right = rect.right;
            int bottom = rect.bottom;
            Rect topmiddlerect = new Rect(centralX - offset, top - offset, centralX + offset, top + offset);
            Rect leftmiddlerect = new Rect(left - offset, centralY - offset, left + offset, centralY + offset);
            Rect bottommiddlerect = new Rect(centralX - offset, bottom - offset, centralX + offset, bottom + offset);
            Rect rightmiddlerect = new Rect(right - offset, centralY - offset, right + offset, centralY + offset);

            // Because && binds tighter than ||, a handle hit starts a resize only while the shape
            // is not being moved, but an already latched flag continues regardless.
            if (topmiddlerect.contains(downX, downY) && !getIsMoving() ||  isTopResizing) {
                int tmpTop = top;
                int tmpBottom = bottom;
                // If a different handle is already latched but the down point also sits in this
                // handle, the unchanged bounds are simply reapplied.
                if(!isLeftResizing && !isRightResizing && !isBottomResizing){
                    if(!isTopResizing)
                        fixBottom = bottom;
                    isTopResizing = true;
                    tmpTop = newY;
                    tmpBottom = fixBottom;
                    // Dragging the top past the pinned bottom swaps them: with fixBottom 200 and
                    // newY 260 the result is top 200, bottom 260, so the rect never inverts.
                    if(newY > fixBottom) {
                        tmpTop = fixBottom;
                        tmpBottom = newY;
                    }
                }
                setFinalBound(left, tmpTop, right, tmpBottom);
            }else if (leftmiddlerect.contains(downX, downY) && !getIsMoving() || isLeftResizing) {
                int tmpLeft = left;
                int tmpRight = right;
                if(!isTopResizing && !isBottomResizing && !isRightResizing) {
                    if(!isLeftResizing)
                        fixRight = right;
                    isLeftResizing = true;
                    // Both edges start at the pinned right, then only the side newX falls on
                    // moves: fixRight 300 with newX 250 gives 250..300, with newX 340 gives
                    // 300..340.
                    tmpLeft = fixRight;
                    tmpRight = fixRight;
                    if(newX > fixRight){
                        tmpRight = newX;
                    }else {
                        tmpLeft = newX;
                    }
                }
                setFinalBound(tmpLeft, top, tmpRight, bottom);
            }else if (bottommiddlerect.contains(downX, downY) && !getIsMoving() || isBottomResizing) {
                int tmpTop = top;
                int tmpBottom = bottom;
                if(!isTopResizing && !isLeftResizing && !isRightResizing) {
                    if(!isBottomResizing)
                        fixTop = top;
                    isBottomResizing = true;
                    tmpTop = fixTop;
                    tmpBottom = newY;
                    // Mirrors the top handle: dragging above the pinned top makes newY the top and
                    // the pinned value the bottom.
                    if(newY < fixTop ){
                        tmpTop = newY;
                        tmpBottom = fixTop;
                    }
                }
                setFinalBound(left, tmpTop, right, tmpBottom);
            } else if (rightmiddlerect.contains(downX, downY) && !getIsMoving() || isRightResizing) {
                int tmpLeft = left;
                int tmpRight = right;

                if(!isTopResizing && !isLeftResizing && !isBottomResizing) {
                    if(!isRightResizing)
                        fixLeft = left;
                    isRightResizing = true;
                    tmpRight = fixLeft;
                    tmpLeft = fixLeft;
                    // Mirrors the left handle with the left edge pinned, so the right handle can
                    // cross over it without inverting the rect.
                    if(newX < fixLeft){
                        tmpLeft = newX;
                    }else {
                        tmpRight = newX;
                    }
                }
                setFinalBound(tmpLeft, top, tmpRight, bottom);
            } else {
                // A body drag starts only on the first event that lands inside the ellipse or its
                // shown label, recording that point as the reference move measures from.
                if (isPointContained(downX, downY) && !getIsMoving()) {
                    setIsMoving(true);
                    lastDownX = downX;
                    lastDownY = downY;
                }
                if (getIsMoving()) {
                    this.move(downX, downY, newX, newY, content);
                }
            }
        }
    }

    @Override
    public Point shapeEndPoint() {
        Rect rect = getBounds();
        // The end point is the bottom-centre of the bounds.
        Point endPoint = new Point(shapeCentral().x, rect.bottom);
        return endPoint;
    }

    void setFinalBound(int origin_left, int origin_top, int origin_right, int origin_bottom) {
        int tmpleft = origin_left;
        int tmpright = origin_right;
        int tmpbottom = origin_bottom;
        int tmptop = origin_top;
        // Any change leaving the width or height at 10 px or less is dropped and the previous
        // bounds stay, so a handle cannot shrink the ellipse below 11 px.
        if (Math.abs(tmpright - tmpleft) > 10
                && ((Math.abs(tmpbottom - tmptop) > 10))) {
            setBounds(tmpleft, tmptop, tmpright, tmpbottom);
        }
    }

    @Override
    public void move(int lastdownX, int lastdownY, int newX, int newY, Rect content) {
        // The passed down point gives the default delta, but a stored nonzero lastDownX or
        // lastDownY replaces it, so a stored 100 and newX 130 give dx 30; a stored zero counts as
        // unset.
        int dx = newX - lastdownX;
        int dy = newY - lastdownY;
        if(lastDownX != 0)
            dx = newX - lastDownX;
        if(lastDownY != 0)
            dy = newY - lastDownY;
        offsetShape(dx, dy, content);

        //Keep the shape centre inside the content area
        int endx = getCentralX() + 10;
        int startx = getCentralX() - 10;
        int endy = getCentralY() + 10;
        int starty = getCentralY() - 10;

        Rect offsetRect = new Rect(startx, starty, endx, endy);
        int offsetx = 0;
        int offsety = 0;
        // When the 20 px centre square leaves the content, the correction is the distance back to
        // the crossed edge; with content.left 0 and centre x 5, startx is -5 and offsetx becomes
        // 5.
        if(!content.contains(offsetRect)) {
            if (startx < content.left && Math.abs(content.left - startx) > Math.abs(offsetx))
                offsetx = content.left - startx;
            if (endx > content.right && Math.abs(content.right - endx) > Math.abs(offsetx))
                offsetx = content.right - endx;
            if (starty < content.top && Math.abs(content.top - starty) > Math.abs(offsety)) {
                offsety = content.top - starty;
            }
            if (endy > content.bottom && Math.abs(content.bottom - endy) > Math.abs(offsety)) {
                offsety = content.bottom - endy;
            }
        }
        offsetShape(offsetx, offsety, content);

        // The stored reference includes the correction, so the next delta is measured from where
        // the shape actually ended; newX 3 with offsetx 5 stores 8.
        lastDownY = newY + offsety;
        lastDownX = newX + offsetx;
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.ELLIPSE;
    }

    @Override
    public boolean isPointContained(int x, int y) {
        // Normalised ellipse equation with a 1.1 tolerance so points just outside the rim still
        // hit; for width 100 and height 50 centred at (50,25), the point (95,25) gives 0.81 and
        // counts as inside.
        double ellipseVal = Math.pow((x - getCentralX()), 2) / Math.pow((getBounds().width() / 2), 2) +
                Math.pow((y - getCentralY()), 2) / Math.pow((getBounds().height() / 2), 2);
        if(ellipseVal <= 1.1)
            return true;

        // A point outside the ellipse still counts when it is on the value label and that label is
        // shown.
        return measurementValueBound.contains(x, y) && isShowLabelBound();
    }

    @Override
    public boolean isIntersect(int startX, int startY, int endX, int endY) {

        // Normalises the selection so a drag in any direction yields a valid rect.
        Rect rect = new Rect(Math.min(startX, endX), Math.min(startY, endY),
                Math.max(startX, endX),
                Math.max(startY, endY));
        //a corner of the selection rect inside the shape counts as intersect
        if (isPointContained(rect.left, rect.top) ||
                isPointContained(rect.right, rect.top) ||
                isPointContained(rect.left, rect.bottom) ||
                isPointContained(rect.right, rect.bottom)) return true;

        // Failing the corner test, the shape is hit when any of its four mid-edge handle points
        // falls inside the selection.
        ArrayList<Point> points = getHighlightPoints();
        for (Point pt : points) {
            if (rect.contains(pt.x, pt.y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // Clearing the flags and pinned edges here is what ends a handle drag; until then a
        // latched flag keeps every later event in its branch.
        super.reset();
        isTopResizing = false;
        isBottomResizing = false;
        isRightResizing = false;
        isLeftResizing = false;
        fixLeft = 0;
        fixRight = 0;
        fixBottom = 0;
        fixTop = 0;
    }

    @Override
    public ArrayList<Point> getHighlightPoints() {
        // These are the same four mid-edge points used for the handle squares, listed top, bottom,
        // left, right.
        ArrayList<Point> points = new ArrayList<>();
        Rect rect = getBounds();
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        int w = rect.width();
        int h = rect.height();

        int centralX = left + w / 2;
        int centralY = top + h / 2;

        //top middle
        points.add(new Point(centralX, top));
        //bottom middle
        points.add(new Point(centralX, bottom));
        //left center
        points.add(new Point(left, centralY));
        //right center
        points.add(new Point(right, centralY));

        return points;
    }
}
