/*
 * Draws a picture loaded from an internal image file inside a rectangle shape, reusing the
 * rectangle's bounds and highlight handles with the area and size labels turned off. The image
 * path is persisted in XML together with the selection state and in JSON under "im". Changing the
 * path drops the cached bitmap, and getBitmap decodes and rescales it lazily on the next draw.
 */
package com.ixsaza.leicaair.measurement.Shapes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ImageDrawable extends RectangleDrawable {

    /**
     * Cached decoded bitmap; null until getBitmap runs with a non-empty path, and cleared whenever
     * the path changes.
     */
    Bitmap _bitmap;
    static String TAG_IS_SELECTED =  "isSelected";
    static String TAG_IMAGE_PATH =  "image_path";
    String _imagePath;

    public ImageDrawable(){
        setIsShapeOnly(false);
    }

    public ImageDrawable(int width, int height,
                         int storkeWidth, SelectedFont textFont, int _textBackgroundPaintColorAlpha, int textColor,
                         int _textBackgroundPaintColor, Rect rect) {
        super(0, 0, width, height, storkeWidth, textFont, textColor, _textBackgroundPaintColor, _textBackgroundPaintColorAlpha, false, false);
        // The width and height given to the superclass are replaced here by the passed rect.
        this.setBounds(rect);
        this._imagePath = "";
        set_isShowArea(false);
        set_isShowSize(false);
        setIsShapeOnly(false);
    }

    @Override
    public void writeProperty(XmlSerializer serializer) throws IOException {
        super.writeProperty(serializer);
        addTag(serializer, TAG_IS_SELECTED, writeProperty(isShapeSelected()));
        addTag(serializer, TAG_IMAGE_PATH, _imagePath);
    }

    @Override
    public MeasurementType measurementType() {
        return MeasurementType.IMAGE;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put("im", getImagePath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        setImagePath(JSONUtils.getString(jsonObject, "im", ""));
    }

    @Override
    public void readProperty(String name, String value) {
        // The superclass reads every property first; only the selection flag and image path are
        // handled here.
        super.readProperty(name, value);
        if(TAG_IS_SELECTED.equals(name))
            setShapeSelected(Boolean.parseBoolean(value));
        else if(TAG_IMAGE_PATH.equals(name)){
            setImagePath(value);
        }
    }

    @Override
    public void drawShapeDrawable(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if(bitmap != null) {
            // The whole bitmap is stretched into the bounds, whatever its aspect ratio.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), getBounds(), new Paint());
            //draw highlight points
            if (isShapeSelected() && !getIsMoving() && isShowHighlightRequired()) {
                ArrayList<CustomShapeDrawable> highlightPoints = getHighlightPointRectangle();
                for (CustomShapeDrawable item : highlightPoints) {
                    item.draw(canvas);
                }
            }

            // The rectangle's own drawing runs only after the bitmap and handles, and nothing at
            // all is drawn while the bitmap is null.
            super.drawShape(canvas);
            this.drawAssistMeasurement(canvas);
        }
    }

    public String getImagePath() {
        return _imagePath;
    }

    public Bitmap getBitmap() {
        // Decoding happens once per path; a failed decode leaves the field null, so it is retried
        // on every call.
        if(!StringUtils.isEmpty(_imagePath) && _bitmap == null){
            _bitmap = BitmapFactory.decodeFile(ImageFileUtils.getInternalImageFilePath(_imagePath));
            if(_bitmap != null){
                int width = _bitmap.getWidth();
                // The image is rescaled to 1024 px wide keeping its aspect ratio: 2048 by 1536
                // gives a ratio of 2.0 and a 1024 by 768 bitmap.
                double ratio = (width + 0.0) / 1024;
                int newHeight = (int)(_bitmap.getHeight() / ratio);
                _bitmap = Bitmap.createScaledBitmap(_bitmap, 1024, newHeight, false);
            }
        }
        return _bitmap;
    }

    public void setImagePath(String _imagePath) {
        // This is a reference comparison, so an equal but distinct string still replaces the path
        // and drops the cached bitmap.
        if(this._imagePath == _imagePath)
            return;
        this._imagePath = _imagePath;
        this._bitmap = null;
    }
}
