package com.ixsaza.common.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws a round loupe that shows the image enlarged around the helper's magnifier point. The
 * loupe sits above the finger, or below it when there is no room above, and keeps its size on
 * screen whatever the zoom.
 */
public class MagnifierHelper {
    private static final float MAGNIFICATION = 2f;
    private static final float RADIUS_DP = 60f;
    private static final float BORDER_DP = 2f;

    private final View _view;
    private final TouchViewHelper _helper;
    private final Matrix _magMatrix;
    private final Paint _shaderPaint;
    private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap _shaderBitmap;

    /**
     * magMatrix and shaderPaint are used for the loupe's content. magCanvas is not needed: the
     * loupe is drawn straight onto the view's canvas.
     */
    public MagnifierHelper(View view, TouchViewHelper helper, Matrix magMatrix, Paint shaderPaint, Canvas magCanvas) {
        _view = view;
        _helper = helper;
        _magMatrix = magMatrix;
        _shaderPaint = shaderPaint;
        _shaderPaint.setAntiAlias(true);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setColor(Color.WHITE);
    }

    /**
     * canvas must already be translated and scaled to image pixels, as in the views' onDraw. bmp
     * is the displayed image; when its size differs from the image size it is stretched to it.
     */
    public void drawMagnifier(Canvas canvas, Bitmap bmp) {
        float zoom = _helper.getCurrentZoom();
        float density = _view.getResources().getDisplayMetrics().density;
        // Sizes in image pixels that come out as fixed sizes on screen.
        float radius = RADIUS_DP * density / zoom;
        PointF point = _helper.getMagnifierPoint();
        float centerX = point.x;
        float centerY = point.y - 2 * radius;
        float visibleTop = -_helper.getTranslationY() / zoom;
        if (centerY - radius < visibleTop) {
            centerY = point.y + 2 * radius;
        }

        if (bmp != _shaderBitmap) {
            _shaderBitmap = bmp;
            _shaderPaint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // Bitmap pixel -> image pixel -> enlarged around point, with point landing on the centre.
        float bitmapToImage = _helper.bitmapWidth() / (float) bmp.getWidth();
        _magMatrix.setScale(bitmapToImage * MAGNIFICATION, bitmapToImage * MAGNIFICATION);
        _magMatrix.postTranslate(centerX - point.x * MAGNIFICATION, centerY - point.y * MAGNIFICATION);
        _shaderPaint.getShader().setLocalMatrix(_magMatrix);
        canvas.drawCircle(centerX, centerY, radius, _shaderPaint);

        _borderPaint.setStrokeWidth(BORDER_DP * density / zoom);
        canvas.drawCircle(centerX, centerY, radius, _borderPaint);
        float cross = radius / 4;
        canvas.drawLine(centerX - cross, centerY, centerX + cross, centerY, _borderPaint);
        canvas.drawLine(centerX, centerY - cross, centerX, centerY + cross, _borderPaint);
    }
}
