/*
 * Base drawable for one measurement annotation on an image. It paints a shape with a fill paint
 * and a stroke paint, then draws two text labels, the measurement value and a comment, each
 * positioned by a stored top-left location and a Rect rebuilt from it. State is saved and restored
 * both as XML tags (writeProperty/readProperty) and as short-keyed JSON (toJSON/fromJSON). Label
 * and shape drags compute deltas from the static lastDownX/lastDownY pair, which every instance
 * shares and which reset() must zero between gestures. Length, magnification and unit come from
 * the global MeasurementUtils mode and calibration state, and hook methods such as
 * measurementType, getHighlightPoints and shapeEndPoint return base defaults that subclasses can
 * replace.
 */
package com.ixsaza.leicaair.measurement;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Shapes.CircleDrawable;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.font.FontUtils;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class CustomShapeDrawable extends ShapeDrawable {
	/**
	 * Joins the fields of rects, points, fonts and point lists into one string; the read helpers
	 * split on the same character, so writer and reader must use the same value.
	 */
	protected static final String PROP_SEPARATOR = ",";

	/**
	 * XML element names shared by writeProperty(XmlSerializer) and readProperty; changing a value
	 * means tags written under the old name are no longer matched and are silently ignored on
	 * load.
	 */
	static String TAG_BackgroundColor = "background-color";
	static String TAG_StrokePaintColor = "strokepaint-color";
	static String TAG_StrokeWidth = "strokepaint-width";
	static String TAG_TextBackgroundColor = "textBackgroundPaint-color";
	static String TAG_TextPaintColor = "textpaint-color";
	static String TAG_Bounds = "bounds";
	static String TAG_TextPaintFont = "textpaint-font";

	static String TAG_TextText = "text";

	static String TAG_IsShowArea = "show-area";
	static String TAG_IsShowSize = "show-size";
	static String TAG_MeasurementValueBoundX = "measurementValueBound_X";
	static String TAG_MeasurementValueBoundY = "measurementValueBound_Y";
	static String TAG_MeasurementValueBoundMoved = "measurementValueBound_Moved";
	static String TAG_CommentTextBoundX = "commentTextBound_X";
	static String TAG_CommentTextBoundY = "commentTextBound_Y";
	static String TAG_CommentTextBoundMoved = "commentTextBound_Moved";
	static String TAG_CommentText = "comment_Text";
	static String TAG_Magnification = "magnification";
	static String TAG_Length = "length";
	static String TAG_Unit = "unit";
	static String TAG_IsGalleryImageResized = "imageResize";
	static String TAG_iSGalleryImageTextResized = "imageTextResize";

	protected String text;

	/**
	 * Last pointer position of the current drag, shared by every instance; the value 0 means "no
	 * previous move", so moveTextBound and move fall back to downX/downY whenever it holds 0.
	 */
	public static int lastDownX = 0;
	public static int lastDownY = 0;
	protected Paint fillPaint = new Paint();
	protected Paint strokePaint = new Paint();
	/**
	 * Changed through setShapeSelected, which swaps the stroke between solid and dashed only when
	 * this value actually changes.
	 */
	protected boolean _isSelected;
	protected boolean _isDeselected;
	boolean _isMoving;
	protected boolean _isShowArea;
	protected boolean _isShowSize;
	protected Paint textPaint = new Paint();
	protected Paint textBoundPaint = new Paint();
	protected Paint fixTextBoundPaint = new Paint();
	boolean _isCommentBoundMoving;
	protected String commentText;
	boolean _isTextBoundMoving;
	boolean _isShapeOnly;

	/**
	 * Identifier kept with the shape; only read and written through getID/setID here.
	 */
	String ID = "0000-0000-0000-0000";
	// Bounds and locations of the measurement value and comment text labels
	protected Rect measurementValueBound = new Rect();
	/**
	 * Top-left of the measurement value label; measurementValueBound is rebuilt from this pair
	 * each time setMeasurementValueBound runs.
	 */
	int _measurementValueBoundX;
	int _measurementValueBoundY;
	protected Rect commentTextBound = new Rect();
	int _commentTextBoundX;

	/**
	 * Scale from the original image to the resized one, set by CalibrateAnnotations;
	 * calibrateMagForSaving divides by it in capture mode, and the default 1 leaves magnification
	 * unchanged.
	 */
	protected double ratioForSaving = 1;
	int _commentTextBoundY;
	/**
	 * Once a label has been dragged, its flag is true and the bound setters keep the stored
	 * location instead of snapping the label back to its default position near the shape.
	 */
	boolean _isMeasurementValueBoundMoved;
	boolean _isCommentTextBoundMoved;
	/**
	 * Stored magnification, returned by getMagnification only in capture mode with no calibration
	 * outside LIVE mode; getRealMagnification always returns it.
	 */
	double _magnification = 1.0;
	String _unit = "px";
	String _length;
	boolean _isInDrawing = false;
	protected String defaultUnit = "px";
	protected boolean _isImageResized = false;
	protected boolean _isImageResizedText = false;

	/**
	 * Rebuilt by createCommentsPopUp on every create or edit, so no listener state carries over
	 * between edits.
	 */
	TextPopUp commentsPopUp;

	public CustomShapeDrawable() {
		// Passes a null shape; the comment popup later supplies a RectShape when none is set.
		this(null);
	}

	public CustomShapeDrawable(Shape s) {
		super(s);
		// fillPaint copies the drawable's own paint and strokePaint copies fillPaint, so both
		// start with the same color before the stroke is switched to outline style with width 4.
		fillPaint = new Paint(getPaint());
		strokePaint = new Paint(fillPaint);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(4);

		textPaint.setStyle(Style.FILL);
		textBoundPaint.setStyle(Style.FILL);
		// White outline at about half opacity (alpha 125 of 255) with stroke width 2.
		fixTextBoundPaint.setColor(Color.WHITE);
		fixTextBoundPaint.setStrokeWidth(2);
		fixTextBoundPaint.setStyle(Style.STROKE);
		fixTextBoundPaint.setAlpha(125);

	}

	public CustomShapeDrawable(Shape s, int fillColor, int fillAlpha,
			int strokeColor, int strokeAlpha) {
		this(s);
		// Color is set before alpha because Paint.setColor replaces the alpha with the color's
		// own; reversing the order would discard fillAlpha and strokeAlpha.
		fillPaint.setColor(fillColor);
		fillPaint.setAlpha(fillAlpha);
		strokePaint.setColor(strokeColor);
		strokePaint.setAlpha(strokeAlpha);
	}

	public CustomShapeDrawable(Shape s, int fillColor, int fillAlpha,
			int strokeColor, int strokeAlpha, int strokeWidth) {
		this(s, fillColor, fillAlpha, strokeColor, strokeAlpha);
		setStrokeWidth(strokeWidth);
	}

	public CustomShapeDrawable(Shape s, int fillColor, int fillAlpha,
			int strokeColor, int strokeAlpha, int strokeWidth,
			int textBackgroundColor, int textBackgroundAlpha, int textColor) {
		this(s, fillColor, fillAlpha, strokeColor, strokeAlpha, strokeWidth);
		// The text background color is again set before its alpha for the same reason as in the
		// color-and-alpha constructor.
		setTextBackgroundPaintColor(textBackgroundColor);
		setTextBackgroundPaintAlpha(textBackgroundAlpha);
		setTextColor(textColor);
	}

	protected static XmlSerializer addTag(XmlSerializer xmlSerializer,
			String name, String value) throws IOException {
		// A null value writes no element at all, so on load readProperty never sees that tag and
		// the field keeps its default; for example a null comment produces no comment_Text
		// element.
		if (value != null) {
			xmlSerializer.startTag("", name);
			xmlSerializer.text(value);
			xmlSerializer.endTag("", name);
		}
		return xmlSerializer;
	}

	protected static String writeProperty(Rect rect) {
		// Produces left,top,right,bottom; Rect(10,20,110,70) becomes "10,20,110,70", which
		// readRectProperty parses back.
		return rect.left + PROP_SEPARATOR + rect.top + PROP_SEPARATOR
				+ rect.right + PROP_SEPARATOR + rect.bottom;
	}

	protected static Rect readRectProperty(String value) {
		// Fewer than four parts gives an empty Rect: "" splits to one empty part and yields
		// (0,0,0,0). Extra parts are ignored, and a non-numeric part throws NumberFormatException.
		String[] arr = value.split(PROP_SEPARATOR);
		if (arr != null && arr.length >= 4)
			return new Rect(Integer.parseInt(arr[0].trim()),
					Integer.parseInt(arr[1].trim()),
					Integer.parseInt(arr[2].trim()),
					Integer.parseInt(arr[3].trim()));
		else
			return new Rect(0, 0, 0, 0);
	}

	protected static Point readPointProperty(String value) {
		// Fewer than two parts gives (0,0), so a missing "lo" or "co" key in fromJSON places the
		// label at the origin.
		String[] arr = value.split(PROP_SEPARATOR);
		if (arr != null && arr.length >= 2)
			return new Point(Integer.parseInt(arr[0].trim()),
					Integer.parseInt(arr[1].trim()));
		else
			return new Point(0, 0);
	}

	protected static String writeProperty(SelectedFont font) {
		// Six fields in the order typeface, bold, italic, underline, strike-through, size, for
		// example "<typeface>,true,false,false,false,15"; readFontProperty reads them back by
		// position.
		return font.getTypefaceString() + PROP_SEPARATOR + font.isBold()
				+ PROP_SEPARATOR + font.isItalic() + PROP_SEPARATOR
				+ font.isUnderline() + PROP_SEPARATOR + font.isStrikeThru()
				+ PROP_SEPARATOR + font.getFontSize();
	}

	protected static String writeProperty(boolean b) {
		return String.valueOf(b);
	}

	protected static SelectedFont readFontProperty(String value) {
		// Needs all six parts in order; a shorter string throws ArrayIndexOutOfBoundsException,
		// which readProperty catches, leaving the font unchanged.
		String[] arr = value.split(PROP_SEPARATOR);
		SelectedFont font = new SelectedFont(arr[0].trim(),
				Boolean.parseBoolean(arr[1].trim()),
				Boolean.parseBoolean(arr[2].trim()),
				Boolean.parseBoolean(arr[3].trim()),
				Boolean.parseBoolean(arr[4].trim()),
				Integer.parseInt(arr[5].trim()));
		return font;
	}

	protected static String writeProperty(Point p) {
		// A null point is written as "0,0" rather than failing.
		return (p == null) ? "0,0" : (p.x + PROP_SEPARATOR + p.y);
	}

	protected static ArrayList<Point> readPointsProperty(String value) {
		ArrayList<Point> points = new ArrayList<Point>();
		String[] arr = value.split(PROP_SEPARATOR);
		// Reads values in x,y pairs: "1,2,3,4" gives (1,2) and (3,4). An odd count reads past the
		// end and throws, and an empty string throws NumberFormatException on the first parse.
		for (int i = 0; i < arr.length; i += 2) {
			points.add(new Point(Integer.parseInt(arr[i].trim()), Integer
					.parseInt(arr[i + 1].trim())));
		}
		return points;
	}

	protected static String writeProperty(ArrayList<Point> points) {
		String value = new String();
		int size = points.size();
		// Separators go only between points, so an empty list yields "" and the result is the pair
		// list readPointsProperty expects.
		for (int i = 0; i < size; i++) {
			if (value.length() > 0)
				value += PROP_SEPARATOR;
			value += writeProperty(points.get(i));
		}
		return value;
	}

	public void writeProperty(XmlSerializer xmlSerializer) throws IOException {
		// Tags are written in a fixed order; colors are stored as signed ARGB ints and the stroke
		// width is truncated to an int.
		addTag(xmlSerializer, TAG_BackgroundColor,
				String.valueOf(fillPaint.getColor()));
		addTag(xmlSerializer, TAG_StrokePaintColor,
				String.valueOf(strokePaint.getColor()));
		addTag(xmlSerializer, TAG_StrokeWidth,
				String.valueOf((int) strokePaint.getStrokeWidth()));
		addTag(xmlSerializer, TAG_TextBackgroundColor,
				String.valueOf(textBoundPaint.getColor()));
		addTag(xmlSerializer, TAG_TextPaintColor,
				String.valueOf(textPaint.getColor()));
		addTag(xmlSerializer, TAG_TextPaintFont,
				String.valueOf(writeProperty(getTextFont())));
		Rect r = getBounds();
		addTag(xmlSerializer, TAG_Bounds, writeProperty(r));
		// A null text is written as an empty element so the tag is always present, unlike the
		// comment, which is omitted when null.
		addTag(xmlSerializer, TAG_TextText, (text != null) ? text : "");

		addTag(xmlSerializer, TAG_IsShowArea,
				writeProperty(is_isShowArea()));
		addTag(xmlSerializer, TAG_IsShowSize,
				writeProperty(is_isShowSize()));
		addTag(xmlSerializer, TAG_MeasurementValueBoundX,
				String.valueOf(getMeasurementValueBoundX()));
		addTag(xmlSerializer, TAG_MeasurementValueBoundY,
				String.valueOf(getMeasurementValueBoundY()));
		// Saves the value-label moved flag; readProperty restores it through setIsTextBoundMoved,
		// which sets the same field.
		addTag(xmlSerializer, TAG_MeasurementValueBoundMoved,
				String.valueOf(getIsMeasurementValueBoundMoved()));
		addTag(xmlSerializer, TAG_CommentTextBoundX,
				String.valueOf(getCommentTextBoundX()));
		addTag(xmlSerializer, TAG_CommentTextBoundY,
				String.valueOf(getCommentTextBoundY()));
		addTag(xmlSerializer, TAG_CommentTextBoundMoved,
				String.valueOf(getIsCommentTextBoundMoved()));
		addTag(xmlSerializer, TAG_CommentText, getCommentText());
		// Magnification passes through calibrateMagForSaving, and length and unit come from
		// getLength and getUnit, which depend on the current application mode; getUnit adds a
		// leading space.
		addTag(xmlSerializer, TAG_Magnification,
				String.valueOf(calibrateMagForSaving()));
		addTag(xmlSerializer, TAG_Length, getLength());
		addTag(xmlSerializer, TAG_Unit, getUnit());
		addTag(xmlSerializer, TAG_IsGalleryImageResized,
				writeProperty(getIsGalleryImageResized()));
		addTag(xmlSerializer, TAG_iSGalleryImageTextResized,
				writeProperty(getIsGalleryImageTextResized()));
	}

	JSONObject toJSON(SelectedFont font) {
		JSONObject json = new JSONObject();

		try {
			// Both family keys are always "Times" whatever the typeface; readFontFromJSON ignores
			// them and restores the default typeface.
			json.put("fa", "Times");
			json.put("n", "Times");

			// Style flags are stored as 1 or 0 under single-letter keys, and the size under "si".
			json.put("b", font.isBold() ? 1 : 0);
			json.put("i", font.isItalic() ? 1 : 0);
			json.put("u", font.isUnderline() ? 1 : 0);
			json.put("s", font.isStrikeThru() ? 1 : 0);
			json.put("si", font.getFontSize());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	SelectedFont readFontFromJSON(JSONObject jsonObjectRef) {
		SelectedFont font;
		// A null object yields the default typeface, no styling and size 15.
		if (jsonObjectRef == null) {
			return new SelectedFont(FontUtils.DefaultTypefaceString, false,
					false, false, false, 15);
		}
		JSONObject jsonObject = jsonObjectRef;
		// Each flag is compared to 1, so any other stored value reads as false.
		font = new SelectedFont(FontUtils.DefaultTypefaceString,
				JSONUtils.getInt(jsonObject, "b", 0) == 1,
				JSONUtils.getInt(jsonObject, "i", 0) == 1,
				JSONUtils.getInt(jsonObject, "u", 0) == 1,
				JSONUtils.getInt(jsonObject, "s", 0) == 1,
				JSONUtils.getInt(jsonObject, "si", 1));

		return font;
	}

	public JSONObject toJSON() {
		JSONObject shapeJson = new JSONObject();
		try {
			// "t" records the measurementType value so a loader can tell which shape kind the
			// object describes.
			shapeJson.put("t", this.measurementType().Value());
			shapeJson.put("tbc", textBoundPaint.getColor());
			shapeJson.put("oc", strokePaint.getColor());

			// For TEXT shapes "fc" holds the text background color instead of the fill color;
			// fromJSON reads it back into textBoundPaint for that type.
			if (this.measurementType() == MeasurementType.TEXT) {
				shapeJson.put("fc", textBoundPaint.getColor());
			} else {
				shapeJson.put("fc", fillPaint.getColor());
			}
			shapeJson.put("tc", textPaint.getColor());
			shapeJson.put("ot", (int) strokePaint.getStrokeWidth());
			Rect r = getBounds();
			shapeJson.put("p", writeProperty(r));
			shapeJson.put("f", toJSON(getTextFont()));
			// "l" holds the displayed label string from measurementValue(), not the raw length,
			// and fromJSON restores it through setText.
			shapeJson.put("l", this.measurementValue());
			shapeJson.put("c", getCommentText());
			shapeJson.put("lo", writeProperty(new Point(
					getMeasurementValueBoundX(), getMeasurementValueBoundY())));
			shapeJson.put("co", writeProperty(new Point(
					getCommentTextBoundX(), getCommentTextBoundY())));
			shapeJson.put("ia", is_isShowArea() ? 1 : 0);
			shapeJson.put("is", is_isShowSize() ? 1 : 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shapeJson;
	}

	public void fromJSON(JSONObject jsonShape) {
		// Each color and the stroke width come from JSONUtils.getInt, with 0 passed as the default
		// for a missing key.
		textBoundPaint.setColor(JSONUtils.getInt(jsonShape, "tbc", 0));
		strokePaint.setColor(JSONUtils.getInt(jsonShape, "oc", 0));
		fillPaint.setColor(JSONUtils.getInt(jsonShape, "fc", 0));
		textPaint.setColor(JSONUtils.getInt(jsonShape, "tc", 0));
		strokePaint.setStrokeWidth(JSONUtils.getInt(jsonShape, "ot", 0));
		// Both labels are marked as moved so the bound setters keep the locations loaded below
		// instead of recomputing defaults from the shape.
		setIsTextBoundMoved(true);
		setCommentTextBoundMoved(true);
		Rect r = readRectProperty(JSONUtils.getString(jsonShape, "p", ""));
		// Circles are squared around the rect's center using the shorter side: bounds (0,0,100,60)
		// give radius 30 and center (50,30), hence (20,0,80,60).
		if (this.measurementType() == MeasurementType.CIRCLE) {
			int widthVal = Math.abs(r.right - r.left);
			int heightVal = Math.abs(r.bottom - r.top);
			int freshRadius = Math.min(widthVal, heightVal) / 2;
			int widthCenter = r.left + (widthVal / 2);
			int heightCenter = r.top + (heightVal / 2);
			Rect circle = new Rect(widthCenter - freshRadius, heightCenter
					- freshRadius, widthCenter + freshRadius, heightCenter
					+ freshRadius);
			setBounds(circle);
		} else if (this.measurementType() != MeasurementType.CIRCLE) {
			setBounds(r.left, r.top, r.right, r.bottom);
		}

		Point pt = readPointProperty(JSONUtils
				.getString(jsonShape, "lo", ""));

		set_measurementValueBoundX(pt.x);
		set_measurementValueBoundY(pt.y);
		// A TEXT shape puts its value label at the shape's top-left and takes its background color
		// from "fc", matching what toJSON wrote for that type.
		if (this.measurementType() == MeasurementType.TEXT) {
			setMeasurementValueBoundLocation(r.left, r.top);
			textBoundPaint.setColor(JSONUtils.getInt(jsonShape, "fc", 0));
		}
		pt = readPointProperty(JSONUtils.getString(jsonShape, "co", ""));
		setCommentTextBoundLocation(pt.x, pt.y);
		try {
			// A missing "f" key yields "", which the JSONObject constructor rejects with
			// JSONException; the exception is printed and the current font stays.
			setTextFont(readFontFromJSON(new JSONObject(JSONUtils.getString(
					jsonShape, "f", ""))));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String measurement = JSONUtils.getString(jsonShape, "l", "");
		String comment = JSONUtils.getString(jsonShape, "c", "");
		setText(measurement);
		setCommentText(comment);
		// Both display flags pass 1 as the default for a missing key, so a stored 0 is the only
		// way to turn them off.
		set_isShowArea((JSONUtils.getInt(jsonShape, "ia", 1) == 1));
		set_isShowSize((JSONUtils.getInt(jsonShape, "is", 1) == 1));

	}

	public void readProperty(String tagName, String value) {
		// Each call handles one tag; unknown tags are ignored, and any parse failure is caught and
		// printed, so one bad value leaves that property unchanged without stopping the load.
		try {
			if (TAG_BackgroundColor.equals(tagName))
				fillPaint.setColor(Integer.parseInt(value));
			else if (TAG_StrokePaintColor.equals(tagName))
				strokePaint.setColor(Integer.parseInt(value));
			else if (TAG_StrokeWidth.equals(tagName))
				setStrokeWidth(Integer.parseInt(value));
			else if (TAG_TextBackgroundColor.equals(tagName))
				textBoundPaint.setColor(Integer.parseInt(value));
			else if (TAG_TextPaintColor.equals(tagName))
				textPaint.setColor(Integer.parseInt(value));
			else if (TAG_Bounds.equals(tagName)) {
				// Bounds are applied as stored with no circle squaring, unlike fromJSON.
				Rect r = readRectProperty(value);
				setBounds(r.left, r.top, r.right, r.bottom);
			} else if (TAG_TextPaintFont.equals(tagName))
				setTextFont(readFontProperty(value));
			else if (TAG_TextText.equals(tagName))
				setText(value);
			else if (TAG_IsShowArea.equals(tagName))
				set_isShowArea(Boolean.parseBoolean(value));
			else if (TAG_IsShowSize.equals(tagName))
				set_isShowSize(Boolean.parseBoolean(value));
			else if (TAG_MeasurementValueBoundX.equals(tagName))
				set_measurementValueBoundX(Integer.parseInt(value));
			else if (TAG_MeasurementValueBoundY.equals(tagName))
				set_measurementValueBoundY(Integer.parseInt(value));
			else if (TAG_MeasurementValueBoundMoved.equals(tagName))
				setIsTextBoundMoved(Boolean.parseBoolean(value));
			else if (TAG_CommentTextBoundX.equals(tagName))
				setCommentTextBoundX(Integer.parseInt(value));
			else if (TAG_CommentTextBoundY.equals(tagName))
				setCommentTextBoundY(Integer.parseInt(value));
			else if (TAG_CommentTextBoundMoved.equals(tagName))
				setCommentTextBoundMoved(Boolean.parseBoolean(value));
			else if (TAG_Magnification.equals(tagName)) {
				// The saved magnification goes into the stored field; getMagnification returns it
				// only in capture mode without calibration outside LIVE.
				setMagnification(Double.parseDouble(value));
			} else if (TAG_CommentText.equals(tagName)) {
				setCommentText((value));
			} else if (TAG_Unit.equals(tagName)) {
				setUnit((value));
			} else if (TAG_Length.equals(tagName)) {
				setLength((value));
			} else if (TAG_IsGalleryImageResized.equals(tagName)) {
				setIsGalleryImageResized(Boolean.parseBoolean(value));
			} else if (TAG_iSGalleryImageTextResized.equals(tagName)) {
				setIsGalleryImageTextResized(Boolean.parseBoolean(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStrokeWidth(int width) {
		strokePaint.setStrokeWidth(width);
	}

	public void setFillPaintColor(int color) {
		fillPaint.setColor(color);
	}

	public int getBackgroundColor() {
		return fillPaint.getColor();
	}

	public int getBackgroundAlpha() {
		return fillPaint.getAlpha();
	}

	public void setStrokePaintColor(int color) {
		strokePaint.setColor(color);
	}

	public void setTextBackgroundPaintColor(int color) {
		textBoundPaint.setColor(color);
	}

	public void setTextBackgroundPaintAlpha(int alpha) {
		textBoundPaint.setAlpha(alpha);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public int getTextColor() {
		return this.textPaint.getColor();
	}

	public void setTextFont(SelectedFont font) {
		// A null font is ignored. Italic is emulated with a text skew of -0.25, and getTextFont
		// reads any non-zero skew back as italic.
		if (font != null) {
			textPaint.setTypeface(font.getTypeface());
			textPaint.setTextSize(font.getFontSize());
			textPaint.setStrikeThruText(font.isStrikeThru());
			textPaint.setFakeBoldText(font.isBold());
			textPaint.setUnderlineText(font.isUnderline());
			textPaint.setTextSkewX(font.isItalic() ? -0.25f : 0);
		}
	}

	public SelectedFont getTextFont() {
		// The font is rebuilt from the paint, so the size is truncated to an int: 15.7 becomes 15.
		SelectedFont font = new SelectedFont(textPaint.getTypeface(),
				textPaint.isFakeBoldText(), textPaint.getTextSkewX() != 0,
				textPaint.isUnderlineText(), textPaint.isStrikeThruText(),
				(int) textPaint.getTextSize());
		return font;
	}

	void createCommentsPopUp() {
		// A new popup is built on every call; its OK handler writes into text for TEXT shapes and
		// into commentText for all others.
		commentsPopUp = new TextPopUp(DeviceUtils.getInstance().getContext(),
				new IOkCancelListener<String>() {

					@Override
					public boolean onOk(IOkCancelUI sender, String input) {
						// Non-empty input makes sure a shape exists and clears the moved flag, so
						// the label snaps back to its default spot on the next bound update.
						String result = input.toString();
						if (!result.isEmpty()) {
							Shape shape = getShape();
							setShape((shape != null) ? shape : new RectShape());

							if (measurementType() == MeasurementType.TEXT) {
								_isMeasurementValueBoundMoved = false;
								setText(result);
							} else {
								_isCommentTextBoundMoved = false;
								setCommentText(result);
							}
						} else {
							// Empty input, when allowed, removes the shape and stores the empty
							// string.
							if (allowEmptyComments()) {
								setShape(null);
								if (measurementType() == MeasurementType.TEXT) {
									_isMeasurementValueBoundMoved = false;
									setText(result);
								} else {
									_isCommentTextBoundMoved = false;
									setCommentText(result);
								}
							}
						}
						// The measurement view, if present, is told to refresh its data and redraw
						// after every OK. OK always returns true and cancel always returns false.
						IMeasurementView view = DeviceUtils.getInstance()
								.getMeasurementView();
						if (view != null) {
							view.onMeasurementsUpdated();
							view.invalidateView();
						}
						return true;
					}

					@Override
					public boolean onCancel(IOkCancelUI sender) {
						return false;
					}
				});

	}

	public void createComments() {
		// Both hooks return false in this base, so no popup appears unless a subclass enables
		// them.
		if (hasInitComments() && hasComments()) {
			createCommentsPopUp();
			commentsPopUp.setAllowEmptyText(allowEmptyComments());
			commentsPopUp.show();
		}
	}

	public void editComments() {
		if (hasComments()) {
			createCommentsPopUp();
			commentsPopUp.setAllowEmptyText(allowEmptyComments());
			// Prefills the editor with the current label text for TEXT shapes and with the comment
			// otherwise.
			commentsPopUp
					.setEditText(measurementType() == MeasurementType.TEXT ? text
							: commentText);
			commentsPopUp.show();
		}
	}

	public int getStrokePaintColor() {
		return strokePaint.getColor();
	}

	public int getStrokePaintAlpha() {
		return strokePaint.getAlpha();
	}

	public MeasurementType measurementType() {
		// Base type; the returned value selects branches in toJSON, fromJSON, the comment popup,
		// measurementValue and getUnit.
		return MeasurementType.SELECTION;
	}

	public boolean isPointContained(int pointX, int pointY) {
		return getBounds().contains(pointX, pointY);
	}

	protected boolean isTextBoundContainedPoint(int pointX, int pointY) {
		// When label bounds are hidden, labels never count as hit.
		if (isShowLabelBound()) {
			return measurementValueBound.contains(pointX, pointY)
					|| commentTextBound.contains(pointX, pointY);
		} else {
			return false;
		}
	}

	public void setLineEffect(PathEffect effect) {
		strokePaint.setPathEffect(effect);
	}

	public boolean isShapeSelected() {
		return _isSelected;
	}

	public String getID() {
		return this.ID;
	}

	public void setID(String value) {
		ID = value;

	}

	public void setShapeSelected(boolean isSelected) {
		// The stroke effect is swapped only on an actual change, so repeated calls with the same
		// value create no new dash effect.
		if (_isSelected != isSelected)
			setStrokeEffect(isSelected);
		_isSelected = isSelected;
	}

	protected void setStrokeEffect(boolean isSelected) {
		if (!isSelected)
			setLineEffect(null);
		else
			setLineEffect(new DashPathEffect(new float[] { MeasurementUtils.DashLineSolidLength, MeasurementUtils.DashLineEmptyLength, MeasurementUtils.DashLineSolidLength, MeasurementUtils.DashLineEmptyLength }, 0));
	}

	public void setIsMoving(boolean isMoving) {
		_isMoving = isMoving;
	}

	protected void setIsTextBoundMoving(boolean isMoving) {
		this._isTextBoundMoving = isMoving;
	}

	public boolean getIsMoving() {
		return _isMoving;
	}

	protected boolean getIsTextBoundMoving() {
		return _isTextBoundMoving;
	}

	protected boolean getIsCommentBoundMoving() {
		return _isCommentBoundMoving;
	}

	protected void setIsCommentBoundMoving(boolean isMoving) {
		this._isCommentBoundMoving = isMoving;
	}

	public boolean is_isShowSize() {
		return _isShowSize;
	}

	public void set_isShowSize(boolean show_lenth) {
		_isShowSize = show_lenth;
	}

	public void set_measurementValueBoundX(int x) {
		this._measurementValueBoundX = x;
	}

	public void setCommentTextBoundX(int x) {
		this._commentTextBoundX = x;
	}

	public void setCommentTextBoundY(int y) {
		this._commentTextBoundY = y;
	}

	public void setCommentTextBoundMoved(boolean isMoved) {
		this._isCommentTextBoundMoved = isMoved;
	}

	public void set_measurementValueBoundY(int y) {
		this._measurementValueBoundY = y;
	}

	public boolean is_isShowArea() {
		return _isShowArea;
	}

	public void set_isShowArea(boolean show_area) {
		_isShowArea = show_area;
	}

	public void resizeOrMove(int downX, int downY, int moveX, int moveY,
			Rect imageBound) {
		// Only labels move here. Once a label drag starts, its moving flag keeps the drag on that
		// label even after the pointer leaves its rect; the value label is checked first, and
		// reset() clears both flags.
		if (measurementValueBound.contains(moveX, moveY) || getIsTextBoundMoving()) {
			setIsTextBoundMoving(true);
			if (getIsTextBoundMoving()) {
				_isMeasurementValueBoundMoved = true;
				moveTextBound(downX, downY, moveX, moveY, imageBound,
						measurementValueBound, true, false);
				return;
			}
		}
		if (commentTextBound.contains(moveX, moveY) || getIsCommentBoundMoving()) {
			setIsCommentBoundMoving(true);
			if (getIsCommentBoundMoving()) {
				setCommentTextBoundMoved(true);
				moveTextBound(downX, downY, moveX, moveY, imageBound,
						commentTextBound, false, true);
			}

		}

	}

	int getCentralTextBoundX(Rect boundingRect) {
		// Midpoint of the rect horizontally: left 40 and right 100 give 70.
		int iWidth = Math.abs(boundingRect.right - boundingRect.left);
		return boundingRect.left + (iWidth / 2);
	}

	int getCentralTextBoundY(Rect boundingRect) {
		int iHeight = Math.abs(boundingRect.bottom - boundingRect.top);
		return boundingRect.top + (iHeight / 2);
	}

	protected void moveTextBound(int downX, int downY, int moveX, int moveY,
			Rect imageBound, Rect textBoundRect, boolean isMeasurementValueTextbound, boolean isCommentTextBound) {
		// Delta since the last handled move, or since the touch-down when no move has been
		// recorded (lastDownX is 0).
		int dx = moveX - ((lastDownX == 0) ? downX : lastDownX);
		int dy = moveY - ((lastDownY == 0) ? downY : lastDownY);

		// The label rect is shifted in place, so the center box built next uses its new position.
		offsetTextBound(dx, dy, isMeasurementValueTextbound, isCommentTextBound, imageBound);
		// A 20 by 20 square around the label center; the label needs correcting only when this
		// square is not fully inside the image.
		int minTextBoundX = getCentralTextBoundX(textBoundRect) - 10;
		int maxTextBoundX = getCentralTextBoundX(textBoundRect) + 10;
		int minTextBoundY = getCentralTextBoundY(textBoundRect) - 10;
		int maxTextBoundY = getCentralTextBoundY(textBoundRect) + 10;

		Rect textBound = new Rect(minTextBoundX, minTextBoundY, maxTextBoundX,
				maxTextBoundY);
		Rect tempBound = new Rect(textBoundRect.left, textBoundRect.top,
				textBoundRect.right, textBoundRect.bottom);

		dx = 0;
		dy = 0;

		// Push the label back when its center area leaves the image
		if (!imageBound.contains(textBound)) {

			// Each edge outside the image gives the distance back inside: image left 0 and label
			// left -30 give dx 30. When both edges on an axis are out, the larger correction wins.
			if (tempBound.left < imageBound.left) {
				int deltaTemp = imageBound.left - tempBound.left;
				if (Math.abs(deltaTemp) > Math.abs(dx))
					dx = deltaTemp;
			}
			if (tempBound.right > imageBound.right) {
				int deltaTemp = imageBound.right - tempBound.right;
				if (Math.abs(deltaTemp) > Math.abs(dx))
					dx = deltaTemp;
			}

			if (tempBound.top < imageBound.top) {
				int deltaTemp = imageBound.top - tempBound.top;
				if (Math.abs(deltaTemp) > Math.abs(dy))
					dy = deltaTemp;
			}
			if (tempBound.bottom > imageBound.bottom) {
				int deltaTemp = imageBound.bottom - tempBound.bottom;
				if (Math.abs(deltaTemp) > Math.abs(dy))
					dy = deltaTemp;
			}

		}

		// Applies the push-back, which is 0 on both axes when the center square is inside the
		// image.
		offsetTextBound(dx, dy, isMeasurementValueTextbound, isCommentTextBound, imageBound);

		// The next delta is measured from the corrected position, so the push-back is not undone
		// by the following move.
		lastDownX = moveX + dx;
		lastDownY = moveY + dy;

	}

	protected void offsetTextBound(int dx, int dy,
			boolean isMeasurementValueTextBound, boolean isCommentTextBound, Rect imageBound) {
		if (isMeasurementValueTextBound) {
			// The stored location gets the shifted position before the rect is clamped, so it can
			// differ from the clamped rect until setMeasurementValueBound rebuilds the rect from
			// it.
			setMeasurementValueBoundLocation(measurementValueBound.left + dx,
					measurementValueBound.top + dy);
			measurementValueBound.offset(dx, dy);
			offsetBound(dx, dy, measurementValueBound, imageBound);

		}


		if (isCommentTextBound) {
			setCommentTextBoundLocation(commentTextBound.left + dx,
					commentTextBound.top + dy);
			commentTextBound.offset(dx, dy);
			offsetBound(dx, dy, commentTextBound, imageBound);

		}


	}

	void offsetBound(int dx, int dy, Rect bound, Rect imageBound) {
		// Clamping applies only on an axis that moved. Left and top edges snap to the image edge;
		// right and bottom shift back, so with image right 500, bound right 520 and dx 5 the bound
		// moves by -20. A bound wider than the image ends aligned to the right edge.
		if (bound.left < imageBound.left && dx != 0) {
			bound.offsetTo(imageBound.left, bound.top);
		}
		if (bound.top < imageBound.top && dy != 0) {
			bound.offsetTo(bound.left, imageBound.top);
		}
		if (bound.right > imageBound.right && dx != 0) {
			bound.offset(imageBound.right - bound.right, 0);
		}
		if (bound.bottom > imageBound.bottom && dy != 0) {
			bound.offset(0, imageBound.bottom - bound.bottom);
		}

	}

	protected void move(int downX, int downY, int moveX, int moveY,
			Rect imageBound) {
		// Same delta rule as moveTextBound, but it moves the whole shape and both labels through
		// offsetShape.
		int dx = moveX - ((lastDownX != 0) ? lastDownX : downX);
		int dy = moveY - ((lastDownY != 0) ? lastDownY : downY);

		offsetShape(dx, dy, imageBound);

		dx = 0;
		dy = 0;

		ArrayList<Point> highlights = getHighlightPoints();
		// Corrections come from the highlight points. The base list is empty, so the base class
		// applies no push-back; a point 15 px past the right edge gives dx -15.
		for (Point p : highlights) {
			if (!imageBound.contains(p.x, p.y)) {
				if (p.x < imageBound.left) {
					int deltaTemp = imageBound.left - p.x;
					if (Math.abs(deltaTemp) > Math.abs(dx))
						dx = deltaTemp;
				}
				if (p.x > imageBound.right) {
					int deltaTemp = imageBound.right - p.x;
					if (Math.abs(deltaTemp) > Math.abs(dx))
						dx = deltaTemp;
				}

				if (p.y < imageBound.top) {
					int deltaTemp = imageBound.top - p.y;
					if (Math.abs(deltaTemp) > Math.abs(dy))
						dy = deltaTemp;
				}
				if (p.y > imageBound.bottom) {
					int deltaTemp = imageBound.bottom - p.y;
					if (Math.abs(deltaTemp) > Math.abs(dy))
						dy = deltaTemp;
				}

			}
		}

		offsetShape(dx, dy, imageBound);

		// Stores the corrected position as the next reference, as moveTextBound does.
		lastDownX = moveX + dx;
		lastDownY = moveY + dy;
	}

	public void offsetShape(int dx, int dy, Rect imageBound) {
		// Offsets the rect returned by getBounds and then both labels by the same delta.
		getBounds().offset(dx, dy);
		offsetTextBound(dx, dy, true, true, imageBound);
	}

	public void reset() {
		// Must run between gestures: the static last-position pair is shared by all instances, and
		// leaving it set would make the next drag's first delta start from the previous gesture's
		// end.
		_isMoving = false;
		_isTextBoundMoving = false;
		_isCommentBoundMoving = false;
		lastDownX = 0;
		lastDownY = 0;
	}

	public void resizeShape(int downX, int downY, int moveX, int moveY,
			Rect outerBound) {
		// Only the moving corner is clamped to outerBound; the corners are used as given, so
		// dragging up or left gives left > right or top > bottom.
		if (moveX < outerBound.left)
			moveX = outerBound.left;
		if (moveX > outerBound.right)
			moveX = outerBound.right;
		if (moveY < outerBound.top)
			moveY = outerBound.top;
		if (moveY > outerBound.bottom)
			moveY = outerBound.bottom;

		setBounds(downX, downY, moveX, moveY);
	}

	public boolean isDeselected() {
		return _isDeselected;
	}

	public void setIsDeselected(boolean isDeselected) {
		_isDeselected = isDeselected;
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The passed paint is ignored; fill is drawn first and stroke second, so the outline sits
		// on top of the fill.
		shape.draw(canvas, fillPaint);
		shape.draw(canvas, strokePaint);
	}

	protected void drawAssistMeasurement(Canvas canvas) {
		// Shape-only mode draws neither handles nor labels. Handles appear only when the shape is
		// selected, not being moved, and highlights are required.
		if (!isShapeOnly()) {
			if (isShapeSelected() && !this.getIsMoving()
					&& isShowHighlightRequired()) {
				ArrayList<CustomShapeDrawable> highlightPoint = getHighlightPointRectangle();
				for (CustomShapeDrawable d : highlightPoint)
					d.draw(canvas);
			}

			String measurementVal = measurementValue();
			String commentVal = getCommentText();

			// Each label rect is recomputed inside drawTextBound before painting, so the hit-test
			// rects follow the latest text and shape position.
			drawTextBound(measurementValueBound, measurementVal, canvas, true);
			drawTextBound(commentTextBound, commentVal, canvas, false);

		}
	}

	public void CalibrateAnnotations(Point orgImgPoint, Point resizeImgPoint) {
		// Bounds are re-expressed around the image centers: with an original of 1000x800 and a
		// resize to 500x400 the ratio is 0.5, so left 600 becomes 250 + (600 - 500) * 0.5 = 300.
		ratioForSaving = newToOriginalRatio(orgImgPoint, resizeImgPoint);
		int top = this.getBounds().top;
		int bottom = this.getBounds().bottom;
		int left = this.getBounds().left;
		int right = this.getBounds().right;
		setBounds(
				(int) ((resizeImgPoint.x + 0.0)
						/ 2
						+ (left - (orgImgPoint.x + 0.0) / 2.0)
						* ratioForSaving),
				(int) ((resizeImgPoint.y + 0.0)
						/ 2
						+ (top - (orgImgPoint.y + 0.0)
								/ 2.0)
						* ratioForSaving),
				(int) ((resizeImgPoint.x + 0.0)
						/ 2
						+ (right - (orgImgPoint.x + 0.0) / 2.0)
						* ratioForSaving),
				(int) ((resizeImgPoint.y + 0.0)
						/ 2
						+ (bottom - (orgImgPoint.y + 0.0)
								/ 2.0)
						* ratioForSaving));
	}

	double calibrateMagForSaving() {
		double retVal = this.getMagnification();

		// In capture mode magnification is divided by the resize ratio: magnification 10 with
		// ratio 0.5 is saved as 20.
		if (MeasurementUtils.isCaptureMode)
			retVal = retVal / ratioForSaving;
		return retVal;
	}

	public void CalibrationTextSize(Point orgImgPoint, Point resizeImgPoint) {
		double ratio = newToOriginalRatio(orgImgPoint, resizeImgPoint);
		float textsize = this.textPaint.getTextSize();
		// Text is scaled by the same min ratio as the bounds: size 20 at ratio 0.5 becomes 10.
		textPaint.setTextSize((float) (textsize * ratio));
	}

	protected double newToOriginalRatio(Point orgImgPoint, Point resizeImgPoint) {
		// Uses the smaller of the two axis ratios: 1000x800 resized to 500x500 gives min(0.5,
		// 0.625) = 0.5. The arithmetic is in doubles, so a zero original dimension gives infinity
		// or NaN rather than an exception.
		double ratio = Math.min(
				((resizeImgPoint.x + 0.0) / (orgImgPoint.x + 0.0)),
				((resizeImgPoint.y + 0.0) / (orgImgPoint.y + 0.0)));

		return ratio;
	}

	double newToOriginalRatioX(Point orgImgPoint, Point resizeImgPoint) {
		double ratio = (((resizeImgPoint.x + 0.0) / (orgImgPoint.x + 0.0)));

		return ratio;
	}

	double newToOriginalRatioY(Point orgImgPoint, Point resizeImgPoint) {
		double ratio = (((resizeImgPoint.y + 0.0) / (orgImgPoint.y + 0.0)));

		return ratio;
	}

	public void setTextSize(float size) {
		this.textPaint.setTextSize(size);
	}

	public float getTextSize() {
		return this.textPaint.getTextSize();
	}

	@Override
	public void draw(Canvas canvas) {
		// A full draw is the shape through ShapeDrawable, which calls onDraw, followed by handles
		// and labels; drawShape draws the shape alone.
		drawShapeDrawable(canvas);
	}

	protected void drawShapeDrawable(Canvas canvas) {
		super.draw(canvas);
		drawAssistMeasurement(canvas);
	}

	protected void drawShape(Canvas canvas) {
		super.draw(canvas);
	}

	protected Rect getValidBound(int x1, int y1, int x2, int y2) {
		// Orders the corners so left <= right and top <= bottom: (50,80,10,20) gives
		// Rect(10,20,50,80).
		int left = Math.min(x1, x2);
		int right = Math.max(x1, x2);
		int top = Math.min(y1, y2);
		int bottom = Math.max(y1, y2);
		return new Rect(left, top, right, bottom);
	}

	void drawTextBound(Rect textBoundRect, String textRepresent,
			Canvas canvas, boolean isMeasurementValueRextBound) {
		// A null text draws nothing, and neither rect is recomputed.
		if ((textRepresent == null || textRepresent == ""))
			return;
		ArrayList<String> lstTxt = convertStringToArray(textRepresent);

		// The flag chooses which label rect is rebuilt; the rect argument is only used for
		// painting.
		if (isMeasurementValueRextBound)

			setMeasurementValueBound(lstTxt);
		else
			setCommentTextBound(lstTxt);
		if (isShowLabelBound())
			canvas.drawRect(textBoundRect, textBoundPaint);

		// Line i has its baseline at top plus text size times (i + 1): with size 15, lines sit at
		// top+15, top+30 and so on.
		for (int i = 0, size = lstTxt.size(); i < size; i++) {
			if (isShowLabelBound())
				canvas.drawText(lstTxt.get(i), textBoundRect.left, textBoundRect.top
						+ getSingleLineTextHeight() * (i + 1), textPaint);
			else {
				// Without a background box the text starts half the label width left of its
				// location, so it is centered on that point.
				int iWidth = Math.abs(textBoundRect.right - textBoundRect.left);
				canvas.drawText(lstTxt.get(i), textBoundRect.left - iWidth/2, textBoundRect.top
						+ getSingleLineTextHeight() * (i + 1), textPaint);
			}
		}
	}

	protected ArrayList<Point> getHighlightPoints() {
		// No handles in the base class, so move applies no clamping and drawAssistMeasurement
		// draws no circles.
		return new ArrayList<Point>();
	}

	protected boolean isShapeOnly() {
		return _isShapeOnly;
	}

	protected void setIsShapeOnly(boolean _isShapeOnly) {
		this._isShapeOnly = _isShapeOnly;
	}

	public String getArea() {
		return "";
	}

	public String getSize() {
		return "";
	}

	protected String measurementValue() {
		// TEXT shapes show their own text; other types combine getSize and getArea according to
		// the two flags.
		if (measurementType() == MeasurementType.TEXT) {
			return (text != null) ? text : "";
		}

		if (_isShowArea && _isShowSize) {
			// With both flags on and both values present the label has two lines, size then area;
			// with both flags off the result is "".
			if ((getSize() != "") && (getArea() != "")) {
				return getSize() + "\n" + getArea();
			} else if ((getSize() != "") && (getArea() == ""))
				return getSize();
			else if ((getSize() == "") && (getArea() != ""))
				return getArea();
		} else if (!_isShowArea && _isShowSize) {
			return getSize();
		} else if (_isShowArea && !_isShowSize) {
			return getArea();
		}
		return "";
	}

	public ArrayList<CustomShapeDrawable> getHighlightPointRectangle() {
		ArrayList<CustomShapeDrawable> highlightAreas = new ArrayList<CustomShapeDrawable>();
		ArrayList<Point> highlightMainPolint = getHighlightPoints();
		if (highlightMainPolint != null && highlightMainPolint.size() > 0) {
			for (Point p : highlightMainPolint) {
				// Each handle is a square of side twice HighlightCircleRadius centered on its
				// point, holding a new CircleDrawable built on every call.
				int l = p.x - MeasurementUtils.HighlightCircleRadius;
				int r = p.x + MeasurementUtils.HighlightCircleRadius;
				int t = p.y - MeasurementUtils.HighlightCircleRadius;
				int b = p.y + MeasurementUtils.HighlightCircleRadius;
				CustomShapeDrawable highlight = new CircleDrawable(Color.BLACK,
						75, Color.WHITE, 255, 2);
				highlight.setBounds(l, t, r, b);

				highlightAreas.add(highlight);
			}
		}
		return highlightAreas;
	}

	public Point shapeCentral() {
		return new Point(getCentralX(), getCentralY());
	}

	protected Point shapeEndPoint() {
		// The base end point is the origin, so the default comment location is (10,10).
		return new Point(0, 0);
	}

	/**
	 * The midpoint: left 100 and width 40 give 120. getCentralY works the same way on the
	 * vertical axis.
	 */
	protected int getCentralX() {
		Rect bounds = this.getBounds();
		return bounds.left + bounds.width() / 2;
	}

	protected int getTextWidth(String text, Paint textPaint) {
		// measureText returns a float, which is truncated to whole pixels.
		return (int) textPaint.measureText(text);
	}

	protected int getCentralY() {
		Rect bounds = this.getBounds();
		return bounds.top + bounds.height() / 2;
	}

	protected String getLongestString(ArrayList<String> strs) {
		int currentLen = 0;
		int indexLongest = 0;
		// Longest means most characters, not widest in pixels; ">=" makes the last of equal-length
		// lines win, and an empty list gives "".
		for (int i = 0, size = strs.size(); i < size; i++) {
			String cur = strs.get(i);
			if (cur.length() >= currentLen) {
				currentLen = cur.length();
				indexLongest = i;
			}
		}
		return (strs.size() > 0) ? strs.get(indexLongest) : "";
	}

	public void setMeasurementValueBound(ArrayList<String> mesurementStrs) {
		String longestStr = getLongestString(mesurementStrs);

		int txtWidth = getTextWidth(longestStr, textPaint);
		// Height is text size times line count, and 10 px of padding is added below.
		int txtHeight = getTextHeight(mesurementStrs);

		if (!_isMeasurementValueBoundMoved) {
			setMeasurementValueBoundLocation(shapeCentral().x, shapeCentral().y);
		}

		measurementValueBound.set(getMeasurementValueBoundX(),
				getMeasurementValueBoundY(), getMeasurementValueBoundX()
						+ txtWidth, getMeasurementValueBoundY() + txtHeight + 10);
	}

	public void setCommentTextBound(ArrayList<String> commentTexts) {
		String longestStr = getLongestString(commentTexts);

		int txtWidth = getTextWidth(longestStr, textPaint);
		int txtHeight = getTextHeight(commentTexts);

		if (!_isCommentTextBoundMoved) {
			// An unmoved comment sits 10 px right of and below shapeEndPoint.
			setCommentTextBoundLocation(shapeEndPoint().x + 10, shapeEndPoint().y + 10);
		}

		commentTextBound.set(getCommentTextBoundX(),
				getCommentTextBoundY(), getCommentTextBoundX()
						+ txtWidth, getCommentTextBoundY() + txtHeight + 10);
	}

	public void setMeasurementValueBoundLocation(int x, int y) {
		_measurementValueBoundX = x;
		_measurementValueBoundY = y;
	}

	public void setCommentTextBoundLocation(int x, int y) {
		_commentTextBoundX = x;
		_commentTextBoundY = y;
	}

	protected int getMeasurementValueBoundX() {
		return _measurementValueBoundX;
	}

	protected int getCommentTextBoundX() {
		int result = _commentTextBoundX;
		// A stored 0 counts as unset and falls back to the end point plus 10, so a comment placed
		// exactly at x 0 or y 0 is moved there.
		return result == 0 ? shapeEndPoint().x + 10 : result;

	}

	protected int getCommentTextBoundY() {
		int result = _commentTextBoundY;
		return result == 0 ? shapeEndPoint().y + 10 : result;
	}

	protected int getMeasurementValueBoundY() {
		return _measurementValueBoundY;
	}

	protected boolean getIsMeasurementValueBoundMoved() {
		return _isMeasurementValueBoundMoved;
	}

	protected boolean getIsCommentTextBoundMoved() {
		return _isCommentTextBoundMoved;
	}

	protected int getTextHeight(ArrayList<String> strs) {
		// The cast applies before the multiply: size 15.5 with two lines gives 15 * 2 = 30.
		return (int) textPaint.getTextSize() * strs.size();
	}

	protected int getSingleLineTextHeight() {
		return (int) textPaint.getTextSize();
	}

	protected ArrayList<String> convertStringToArray(String text) {
		ArrayList<String> resultStrs = new ArrayList<String>();
		addToArray(resultStrs, text);
		return resultStrs;
	}

	public void setText(String visibleText) {
		this.text = visibleText;
		// The rect is rebuilt immediately so hit-testing matches the new text before the next
		// draw.
		setMeasurementValueBound(convertStringToArray(visibleText));
	}

	public String getText() {
		return this.text;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
		setCommentTextBound(convertStringToArray(commentText));
	}

	public String getCommentText() {
		return this.commentText;
	}

	// Splits the text at line breaks, adding an empty entry after each non-empty line
	protected void addToArray(ArrayList<String> strArrs, String texts) {
		if (texts == null)
			return;
		// Traces: "a\nb" gives [a, "", b]; "a\n" gives [a, ""]; "\nb" gives ["", b]; "a\nb\nc"
		// gives [a, "", b, "", c]. Null adds nothing. Each empty entry draws as a blank line and
		// adds to the label height.
		int index = texts.indexOf("\n");
		if (index < 0) {
			strArrs.add(texts);
			return;
		}
		String sub = texts.substring(0, index);
		strArrs.add(sub);
		if (!sub.isEmpty())
			strArrs.add("");

		if (texts.length() > index + 1) {
			String postSub = texts.substring(index + 1);
			if (!postSub.contains("\n")) {
				strArrs.add(postSub);
			} else
				addToArray(strArrs, postSub);
		}
	}

	protected void setIsTextBoundMoved(boolean isMoved) {
		// Sets the same flag that toJSON-era loads and readProperty restore for the measurement
		// value label.
		_isMeasurementValueBoundMoved = isMoved;

	}

	public void setMagnification(double mag) {
		_magnification = mag;
	}

	public double getRealMagnification() {
		// Returns the stored value regardless of mode, unlike getMagnification.
		return _magnification;
	}

	public String getRealLength() {
		return _length;
	}

	public void setLength(String l) {
		_length = l;
	}

	public String getRealUnit() {
		return _unit;
	}

	public String getLength() {
		// Gallery mode and an uncalibrated context both return the scale bar length. In capture
		// mode with no calibration selected the stored length is returned, in LIVE or not.
		// Otherwise the current calibration's length is used.
		if (MeasurementUtils.applicationMode == ApplicationMode.GALLERY)
			return MeasurementUtils.ScaleBarLength;
		// The no-calibration test here comes from DeviceUtils, while getMagnification and getUnit
		// derive it from the calibration option or isCaptureNoCalibration.
		boolean isNoCaliCaptureMode = DeviceUtils.getInstance().isNoCalibrationOptionSelected();

		if (!MeasurementUtils.measurementContext.hasCalibration()) {
			return MeasurementUtils.ScaleBarLength;
		}
		if (MeasurementUtils.isCaptureMode)
			if (isNoCaliCaptureMode)
				if (MeasurementUtils.applicationMode == ApplicationMode.LIVE)
					return _length;
				else
					return _length;
			else
				return MeasurementUtils.measurementContext
						.getCurrentCalibration().getLength();
		else
			return MeasurementUtils.measurementContext.getCurrentCalibration()
					.getLength();
	}

	public double getMagnification() {
		if (MeasurementUtils.applicationMode == ApplicationMode.GALLERY)
			return MeasurementUtils.ScaleBarMagnification;

		boolean isNoCaliCaptureMode = false;
		isNoCaliCaptureMode = MeasurementUtils.measurementContext
				.getCalibrationOption().equals(CalibrationOption.NO_CALIBRATION)
				|| MeasurementUtils.isCaptureNoCalibration;

		if (!MeasurementUtils.measurementContext.hasCalibration())
			return MeasurementUtils.DefaultScaleBarMagnification;

		// Capture mode without calibration returns the default scale bar magnification in LIVE and
		// the stored value otherwise; every other calibrated case uses the context's current
		// magnification.
		if (MeasurementUtils.isCaptureMode)
			if (isNoCaliCaptureMode)
				if (MeasurementUtils.applicationMode == ApplicationMode.LIVE) {
					return MeasurementUtils.DefaultScaleBarMagnification;
				} else {
					return _magnification;
				}
			else
				return MeasurementUtils.measurementContext
						.currentMagnification();
		else
			return MeasurementUtils.measurementContext.currentMagnification();

	}

	public boolean hasCalibration() {
		// True only when a calibration option other than NO_CALIBRATION is chosen and the context
		// actually holds a calibration.
		boolean isCalibrationOptionSet = !MeasurementUtils.measurementContext
				.getCalibrationOption().equals(CalibrationOption.NO_CALIBRATION);
		boolean contextHasCalibration = MeasurementUtils.measurementContext
				.hasCalibration();
		return (isCalibrationOptionSet && contextHasCalibration);
	}

	public void setUnit(String u) {
		_unit = u;
	}

	public void setIsGalleryImageTextResized(boolean d) {
		this._isImageResizedText = d;
	}

	public boolean getIsGalleryImageTextResized() {
		return this._isImageResizedText;
	}

	public void setIsGalleryImageResized(boolean d) {
		this._isImageResized = d;
	}

	public boolean getIsGalleryImageResized() {
		return this._isImageResized;
	}

	public String getUnit() {
		// Every branch prefixes a space. In capture mode without calibration, scale bars report "
		// px" and other shapes report their stored unit.
		if (MeasurementUtils.applicationMode == ApplicationMode.GALLERY)
			return " " + MeasurementUtils.ScaleBarUnit;
		boolean result = MeasurementUtils.measurementContext
				.getCalibrationOption().equals(CalibrationOption.NO_CALIBRATION)
				|| MeasurementUtils.isCaptureNoCalibration;

		if (!MeasurementUtils.measurementContext.hasCalibration())
			return " " + MeasurementUtils.DefaultScaleBarUnit;

		if (MeasurementUtils.isCaptureMode)
			if (result)
				if (this.measurementType() == MeasurementType.SCALEBAR)
					return " " + "px";
				else
					return " " + _unit;
			else
				return " " + MeasurementUtils.measurementContext
						.getCurrentCalibration().getUnit();
		else
			return " " + MeasurementUtils.measurementContext
					.getCurrentCalibration().getUnit();

	}

	public void setInDrawing(boolean isInDrawing) {
		_isInDrawing = isInDrawing;
	}

	public boolean isIndrawing() {
		return _isInDrawing;
	}

	public boolean allowEmptyComments() {
		// Hook defaults that subclasses can replace: empty comments are allowed, comment editing
		// is off, and highlights and label boxes are shown.
		return true;
	}

	protected boolean hasComments() {
		return false;
	}

	protected boolean hasInitComments() {
		return false;
	}

	public boolean isIntersect(int startX, int startY, int endX, int endY) {
		return false;
	}

	public boolean isShowHighlightRequired() {
		return true;
	}

	protected boolean isShowLabelBound() {
		return true;
	}

	protected double ratioInImage(int lengthInImage,
			int lengthReferenceToMouseDown) {
		// Double division, so 50 over 200 gives 0.25, and a zero reference length gives infinity
		// or NaN instead of throwing.
		return ((lengthInImage + 0.0) / (lengthReferenceToMouseDown + 0.0));
	}

}
