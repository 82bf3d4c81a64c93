/*
 * Rectangle measurement drawn from its bounds, with a touch handler that moves one of its two
 * labels, drags a corner, or moves the whole shape, plus size and area text in the current unit.
 * On each pointer event resizeOrMove tests the down point in turn against the measurement label,
 * the comment label, the four corner handles and the body. Once a gesture's flag is set, later
 * events keep going to the same branch until reset clears it. Corner drags hold the opposite
 * corner in the fix fields, and every bounds change passes through setBounds and getValidBound.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.shapes.RectShape;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class RectangleDrawable extends CustomShapeDrawable {

	static String TAG_Width = "width";
	static String TAG_Height = "height";

	/**
	 * Which corner drag is in progress. Each branch of resizeOrMove returns early if another flag
	 * is set, so at most one of these is true, and only reset clears them.
	 */
	boolean isTopLeftResizing;
	boolean isTopRightResizing;
	boolean isBottomLeftResizing;
	boolean isBottomRightResizing;

	/**
	 * Edges held still during a corner drag. They are copied from the bounds on the first event of
	 * that drag and reused on later events, so the opposite corner stays put even as the bounds
	 * change.
	 */
	int fixTop = 0;
	int fixLeft = 0;
	int fixRight = 0;
	int fixBottom = 0;

	public RectangleDrawable() {
		super(new RectShape());
	}

	public RectangleDrawable(int left, int top, int right, int bottom,
			int commentTextBoundHeight, SelectedFont font, int fillColor) {
		super(new RectShape(), left, top, right, bottom,
				commentTextBoundHeight);

		setTextFont(font);
		// In this variant fillColor is applied only to the text paint.
		textPaint.setColor(fillColor);

	}

	public RectangleDrawable(int left, int top, int right, int bottom,
			int commentTextBoundHeight, SelectedFont font, int strokeColor,
			int strokeWidth, int showHighlight, boolean isShowArea,
			boolean isShowSize) {
		super(new RectShape(), left, top, right, bottom,
				commentTextBoundHeight, strokeColor, strokeWidth, showHighlight);

		set_isShowArea(isShowArea);
		set_isShowSize(isShowSize);
		setTextFont(font);

	}

	public RectangleDrawable(int left, int top, int right, int bottom,
			int commentTextBoundHeight, SelectedFont font, int strokeColor,
			int strokeWidth, int showHighlight, boolean shapeOnly) {
		super(new RectShape(), left, top, right, bottom,
				commentTextBoundHeight, strokeColor, strokeWidth, showHighlight);
		setTextFont(font);
		setIsShapeOnly(shapeOnly);
	}

	@Override
	public MeasurementType measurementType() {
		return MeasurementType.RECTANGLE;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Every bounds change in this class, including each corner drag, goes through
		// getValidBound before the base class stores it.
		Rect rect = getValidBound(left, top, right, bottom);
		super.setBounds(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * lastDownX/lastDownY is where the gesture began and mousePressedX/mousePressedY is the
	 * current pointer. Hit tests use the down point, while new edges come from the current point.
	 */
	public void resizeOrMove(int mousePressedX, int mousePressedY,
			int lastDownX, int lastDownY, Rect rec) {

		// Moving the measurement label; resizing is skipped while it moves.
		if (measurementValueBound.contains(lastDownX, lastDownY) || getIsTextBoundMoving()) {
			setIsTextBoundMoving(true);
			if (getIsTextBoundMoving()) {
				setIsTextBoundMoved(true);
				moveTextBound(lastDownX, lastDownY, mousePressedX,
						mousePressedY, rec, measurementValueBound, true, false);
				return;
			}
		}

		// Moving the comment label.
		if (commentTextBound.contains(lastDownX, lastDownY) || getIsCommentBoundMoving()) {
			setIsCommentBoundMoving(true);
			if (getIsCommentBoundMoving()) {
				setCommentTextBoundMoved(true);
				moveTextBound(lastDownX, lastDownY, mousePressedX,
						mousePressedY, rec, commentTextBound, false, true);
				return;
			}
		}

		Rect bound = getBounds();
		int left = bound.left;
		int top = bound.top;
		int right = bound.right;
		int bottom = bound.bottom;

		// Touch areas around the 4 corners, used to pick the corner being resized
		Rect topLeftBound = new Rect(left - MeasurementUtils.HighlightBound, top - MeasurementUtils.HighlightBound, left + MeasurementUtils.HighlightBound, top + MeasurementUtils.HighlightBound);
		Rect topRightBound = new Rect(right - MeasurementUtils.HighlightBound, top - MeasurementUtils.HighlightBound, right + MeasurementUtils.HighlightBound,
				top + MeasurementUtils.HighlightBound);
		Rect bottomLeftBound = new Rect(left - MeasurementUtils.HighlightBound, bottom - MeasurementUtils.HighlightBound, left + MeasurementUtils.HighlightBound,
				bottom + MeasurementUtils.HighlightBound);
		Rect bottomRightBound = new Rect(right - MeasurementUtils.HighlightBound, bottom - MeasurementUtils.HighlightBound, right + MeasurementUtils.HighlightBound,
				bottom + MeasurementUtils.HighlightBound);

		// Enters when the down point is on the top-left handle and the body isn't already moving,
		// or when this drag is already running. If another corner's drag is in progress, it
		// returns without change.
		if ((topLeftBound.contains(lastDownX, lastDownY) && !getIsMoving())
				|| isTopLeftResizing) {
			if (isTopRightResizing || isBottomRightResizing
					|| isBottomLeftResizing) {
				return;
			}

			// On the first event of this drag, remember the opposite (bottom-right) corner.
			if (!isTopLeftResizing) {
				fixRight = right;
				fixBottom = bottom;
			}
			isTopLeftResizing = true;

			int leftEdge = mousePressedX;
			int topEdge = mousePressedY;
			int rightEdge = fixRight;
			int bottomEdge = fixBottom;

			// Crossing the fixed edge swaps the roles so left stays at or below right. For
			// example, with fixRight 200 and pointer x 250, left becomes 200 and right becomes
			// 250.
			if (mousePressedX > fixRight) {
				rightEdge = mousePressedX;
				leftEdge = fixRight;
			}

			if (mousePressedY > fixBottom) {
				bottomEdge = mousePressedY;
				topEdge = fixBottom;
			}

			setBounds(leftEdge, topEdge, rightEdge, bottomEdge);

		} else if ((topRightBound.contains(lastDownX, lastDownY) && !getIsMoving())
				|| isTopRightResizing) {
			if (isTopLeftResizing || isBottomLeftResizing
					|| isBottomRightResizing) {
				// this make sure we only expand one side at a time
				return;
			}

			// A top-right drag holds the bottom-left corner.
			if (!isTopRightResizing) {
				fixBottom = bottom;
				fixLeft = left;
			}
			isTopRightResizing = true;

			int leftEdge = mousePressedX;
			int topEdge = mousePressedY;
			int rightEdge = fixLeft;
			int bottomEdge = fixBottom;

			if (mousePressedX >= fixLeft) {
				rightEdge = mousePressedX;
				leftEdge = fixLeft;
			}

			if (mousePressedY > fixBottom) {
				bottomEdge = mousePressedY;
				topEdge = fixBottom;
			}

			setBounds(leftEdge, topEdge, rightEdge, bottomEdge);

		} else if ((bottomLeftBound.contains(lastDownX, lastDownY) && !getIsMoving())
				|| isBottomLeftResizing) {
			if (isBottomRightResizing || isTopLeftResizing
					|| isTopRightResizing) {
				return;
			} // only allow resizing one side at a time.

			// A bottom-left drag holds the top-right corner.
			if (!isBottomLeftResizing) {
				fixTop = top;
				fixRight = right;
			}
			isBottomLeftResizing = true;

			int leftEdge = mousePressedX;
			int topEdge = mousePressedY;
			int rightEdge = fixRight;
			int bottomEdge = fixTop;

			if (mousePressedX > fixRight) {
				rightEdge = mousePressedX;
				leftEdge = fixRight;
			}

			if (mousePressedY >= fixTop) {
				bottomEdge = mousePressedY;
				topEdge = fixTop;
			}

			setBounds(leftEdge, topEdge, rightEdge, bottomEdge);

		} else if ((bottomRightBound.contains(lastDownX, lastDownY) && !getIsMoving())
				|| isBottomRightResizing) {
			if (isTopLeftResizing || isTopRightResizing
					|| isBottomLeftResizing) {
				return;
			}

			// A bottom-right drag holds the top-left corner. The pointer supplies right and bottom
			// unless it passes left of fixLeft or above fixTop.
			if (!isBottomRightResizing) {
				fixLeft = left;
				fixTop = top;
			}
			isBottomRightResizing = true;

			int leftEdge = mousePressedX;
			int topEdge = mousePressedY;
			int rightEdge = fixLeft;
			int bottomEdge = fixTop;

			if (mousePressedX >= fixLeft) {
				rightEdge = mousePressedX;
				leftEdge = fixLeft;
			}

			if (mousePressedY >= fixTop) {
				bottomEdge = mousePressedY;
				topEdge = fixTop;
			}

			setBounds(leftEdge, topEdge, rightEdge, bottomEdge);

		} else {
			// moving the entire rect, determine current rect area based on
			// current left, top, right and bottom coordinates
			Rect r = new Rect(Math.min(left, right), Math.min(top, bottom),
					Math.max(left, right), Math.max(top, bottom));
			// A body move starts only if the down point lies inside the shape and no move is
			// running. The down point is then stored in the static lastDownX/lastDownY fields.
			if (r.contains(lastDownX, lastDownY) && !getIsMoving()) {
				setIsMoving(true);
				RectangleDrawable.lastDownX = lastDownX;
				RectangleDrawable.lastDownY = lastDownY;
			}
			// Later events keep moving the shape while the moving flag stays set, even if the
			// pointer leaves it.
			if (getIsMoving()) {
				move(lastDownX, lastDownY, mousePressedX, mousePressedY, rec);
			}
		}

	}

	@Override
	public void writeProperty(XmlSerializer xmlSerializer) throws IOException {
		super.writeProperty(xmlSerializer);
	}

	@Override
	public Point shapeEndPoint() {
		// The end point is the bottom-right corner, read straight from the bounds without
		// normalizing.
		Rect bound = getBounds();
		int right = bound.right;
		int bottom = bound.bottom;
		Point endPoint = new Point(right, bottom);
		return endPoint;
	}
    @Override
	public String getArea() {
		Rect shapeBound = getBounds();
		if (shapeBound == null
				|| DeviceUtils.getInstance().getResources() == null) {
			return "";
		}
		// Side lengths in pixels times the effective pixel factor. For example, 100 by 40 px with
		// factor 0.5 gives 50 and 20.
		double width = Math.abs(shapeBound.left - shapeBound.right)
				* MeasurementUtils.measurementContext.getEffectivePixelFactor();
		double height = Math.abs(shapeBound.bottom - shapeBound.top)
				* MeasurementUtils.measurementContext.getEffectivePixelFactor();

		int totalLength = MeasurementUtils.measurementContext
				.getDisplayOption().getDecimalPlace();
		// Each side is converted to the chosen unit unless the unit is defaultUnit, then rounded
		// to the display decimal places before multiplying. The area is therefore the product of
		// the rounded sides: with 2 places, 50.00 × 20.00 gives 1000.00.
		String roundedWidth = CalibrationConversionUtil
				.formatToSpecifiedDecimalPlace(
						totalLength,
						String.valueOf(!getUnit().trim().equals(defaultUnit)
								? CalibrationConversionUtil.getLength(
										width, getMagnification(), getUnit())
								: width));
		String roundedHeight = CalibrationConversionUtil
				.formatToSpecifiedDecimalPlace(
						totalLength,
						String.valueOf(!getUnit().trim().equals(defaultUnit)
								? CalibrationConversionUtil.getLength(
										height, getMagnification(), getUnit())
								: height));
		String area = CalibrationConversionUtil
				.formatToLocaleDecimalPlace(totalLength, "" + Double
						.valueOf(roundedWidth).doubleValue()
						* Double.valueOf(roundedHeight).doubleValue());
		return DeviceUtils.getInstance().getResources().getString(R.string.Area)
				+ ": " + area + getUnit() + "²";
	}

	@Override
	public String getSize() {
		Rect shapeBound = getBounds();
		if (shapeBound == null
				|| DeviceUtils.getInstance().getResources() == null) {
			return "";
		}
		int width = Math.abs(shapeBound.right - shapeBound.left);
		int height = Math.abs(shapeBound.bottom - shapeBound.top);

		// Unlike getArea, each side is truncated to an int after the pixel factor is applied and
		// before unit conversion, so 101 px at factor 0.5 shows as 50, not 50.5.
		int pixelWidth = (int) (Math.abs(width) * MeasurementUtils.measurementContext
				.getEffectivePixelFactor());
		int pixelHeight = (int) (Math.abs(height) * MeasurementUtils.measurementContext
				.getEffectivePixelFactor());

		int totalLength = MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace();

		String widthValue = CalibrationConversionUtil
				.formatToLocaleDecimalPlace(totalLength,
						String.valueOf(getUnit().trim().equals(defaultUnit) ? pixelWidth
								: CalibrationConversionUtil.getLength(
										pixelWidth, getMagnification(), getUnit())));
		String heightValue = CalibrationConversionUtil
				.formatToLocaleDecimalPlace(totalLength,
						String.valueOf(getUnit().trim().equals(defaultUnit) ? pixelHeight
								: CalibrationConversionUtil.getLength(
										pixelHeight, getMagnification(), getUnit())));

		return DeviceUtils.getInstance().getResources().getString(R.string.Size)
				+ ": " + widthValue + " x " + heightValue + getUnit();
	}

	@Override
	public boolean isPointContained(int x, int y) {
		// Rect.contains excludes the right and bottom edges and never reports a hit on an empty
		// rect.
		return getBounds().contains(x, y);
	}

	@Override
	public boolean isIntersect(int startX, int startY, int endX, int endY) {
		// The drag rectangle is normalized so any two opposite corners work, and Rect.intersect
		// changes only this local copy.
		Rect r = new Rect(Math.min(startX, endX), Math.min(startY, endY),
				Math.max(startX, endX), Math.max(startY, endY));
		if (r.intersect(getBounds())) {
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		super.reset();
		fixTop = 0;
		fixLeft = 0;
		fixRight = 0;
		fixBottom = 0;
		isTopLeftResizing = false;
		isTopRightResizing = false;
		isBottomLeftResizing = false;
		isBottomRightResizing = false;
	}

	@Override
	public int getCentralX() {
		Rect bound = getBounds();
		int width = Math.abs(bound.right - bound.left);
		// Integer halving rounds down: left 10 and right 21 give 15.
		return bound.left + width / 2;
	}
	
	@Override
	public int getCentralY() {
		Rect bound = getBounds();
		int height = Math.abs(bound.bottom - bound.top);
		return bound.top + height / 2;
	}

    @Override
	public ArrayList<Point> getHighlightPoints() {
		// Corners are returned in the order top-left, bottom-left, top-right, bottom-right.
		Rect bound = getBounds();

		int top = bound.top;
		int left = bound.left;
		int right = bound.right;
		int bottom = bound.bottom;

		ArrayList<Point> highLightPoints = new ArrayList<Point>();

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
	public void resizeShape(int mousePressedX, int mousePressedY, int lastDownX, int lastDownY, Rect rec) {
		// The two point pairs are taken as opposite corners and handed to setBounds.
		setBounds(mousePressedX, mousePressedY, lastDownX, lastDownY);
	}
}
