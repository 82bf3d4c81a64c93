/*
 * An ImageView locked to the matrix scale type that hands touch handling, zoom, image matrix and
 * progress-indicator state to a TouchViewHelper. On each draw it copies the helper's matrix into
 * the ImageView, then draws overlay items and a magnifier in a canvas translated and scaled by the
 * helper's state, so overlays use bitmap pixel coordinates. The magnifier's matrix, paint and
 * canvas are created once and shared with a MagnifierHelper. onDraw stores the helper's bitmap in
 * bmp before drawMagnifier reads it. Every draw also publishes the on-screen image rectangle to
 * MeasurementUtils.measurementContext, and a change in measured size resets the helper.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementUtils;

public class TouchImageView extends ImageView implements IImageView {
    /**
     * Holds the zoom and pan state; nearly every IImageView call is forwarded to it.
     */
    protected TouchViewHelper touchViewHelper;
    Matrix magMatrix;
    Canvas magCanvas;
    Paint shaderPaint;
    /**
     * Assigned in onDraw just before drawMagnifier, which passes it to magnifierHelper; a call
     * outside onDraw uses the bitmap from the last magnifying draw, or null.
     */
    Bitmap bmp;
    MagnifierHelper magnifierHelper;

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchViewHelper = new TouchViewHelper(context, this);
        magMatrix = new Matrix();
        shaderPaint = new Paint();
        magCanvas = new Canvas();
        // The helper gets these same matrix, paint and canvas instances, so they are shared with
        // this view.
        magnifierHelper=new MagnifierHelper(this,touchViewHelper,magMatrix,shaderPaint,magCanvas);
        // Goes to super directly; the matrix scale type is what lets the helper's image matrix
        // position the drawable.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldMeasuredWidth = getMeasuredWidth();
        int oldMeasuredHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Resets only when the size really changes, so repeated measure passes at the same size
        // keep the zoom. The first measure compares against 0x0, so any non-zero size triggers a
        // reset.
        if (oldMeasuredWidth != getMeasuredWidth() || oldMeasuredHeight != getMeasuredHeight()) {
            touchViewHelper.resetToInitialState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Holds the view's own monitor for the whole pass, so other code synchronizing on this
        // view waits until drawing ends.
        synchronized (this) {
            // Calls super so the helper's matrix reaches ImageView without passing through this
            // class's override, which would hand the helper its own matrix and could invalidate
            // again from inside onDraw.
            super.setImageMatrix(touchViewHelper.getImageMatrix());
            super.onDraw(canvas);
            canvas.save();
            float translateX = touchViewHelper.getTranslationX();
            float translateY = touchViewHelper.getTranslationY();
            // After translate then scale, a bitmap point x lands at tx + x*s on screen; for
            // example tx=100, s=2, x=10 gives 120.
            canvas.translate(translateX, translateY);

            float scale = touchViewHelper.getCurrentZoom();
            canvas.scale(scale, scale);
            setDisplayImageSize(translateX,translateY,touchViewHelper.bitmapWidth(),touchViewHelper.bitmapHeight(),scale);
            // Overlays and the magnifier are drawn only when isBlank() returns false.
            if (!DeviceUtils.getInstance().getAirClassManager().isBlank()) {
                onDrawItems(canvas);
                if (touchViewHelper.isMagnifying()) {
                    bmp = touchViewHelper.getBitmap();
                    // Drawing a recycled bitmap throws, so null and recycled bitmaps are skipped.
                    if (bmp != null && !bmp.isRecycled()) {
                        drawMagnifier(canvas);
                    }
                }
            }

            // Pairs with save() above so the translation and scale do not leak into later drawing.
            canvas.restore();
        }

    }
    /**
     * Builds the visible image rectangle: negative offsets clamp to 0 and the far edges add the
     * scaled size to the clamped offset. Example: offsetX=-50, width 400, scale 1.5 gives left 0,
     * right 600; offsetY=30, height 200, scale 1.5 gives top 30, bottom 330. Casts truncate toward
     * zero.
     */
    void setDisplayImageSize(float imageOffsetX, float imageOffsetY, int intrinsicWidth,int intrinsicHeight, float scale){
        int left=0;
        int top=0;
        if(imageOffsetX<0){
            left=0;
        }else{
            left=(int)imageOffsetX;
        }
        if(imageOffsetY<0){
            top=0;
        }else{
            top=(int)imageOffsetY;
        }
        int orgImageWidth=(int)(intrinsicWidth*scale)+left;
        int orgImageHeight=(int)(intrinsicHeight*scale)+top;
        Rect rect=new Rect(left,top,orgImageWidth,orgImageHeight);
        // Written to a shared static context and overwritten on every draw.
        MeasurementUtils.measurementContext.setImageRect(rect);
    }
    @Override
    public void setImageMatrix(Matrix matrix) {
        // Redraws only when the helper reports that the matrix was taken.
        if(touchViewHelper.setImageMatrix(matrix))
            invalidate();
    }

    @Override
    public Matrix getImageMatrix() {
        return touchViewHelper.getImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       // The helper's return value decides whether this view keeps receiving the rest of the
       // gesture.
       return touchViewHelper.onTouchEvent(event);
    }

    @Override
    public boolean isZoom() {
        return touchViewHelper.isZoom();
    }

    @Override
    public float getCurrentZoom() {
        return touchViewHelper.getCurrentZoom();
    }

    public void setOnTouchImageViewListener(TouchViewHelper.OnTouchImageViewListener listener) {
        touchViewHelper.setOnTouchImageViewListener(listener);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        touchViewHelper.clearAnimation();
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        // ImageView gets the drawable first, then the helper updates its own image state.
        super.setImageDrawable(drawable);
        touchViewHelper.setImageDrawable(drawable);
    }

    public void setBitmapSize(int width, int height) {
        touchViewHelper.setBitmapSize(width, height);

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        touchViewHelper.setImageBitmap(bitmap);

    }

    public int getImageWidth() {
        return touchViewHelper.bitmapWidth();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any value other than MATRIX throws IllegalArgumentException.
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        } else {
            throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
        }
    }

    @Override
    public void setProgressIndicator(ImageProcessingIndicator indicator) {
        touchViewHelper.setProgressIndicator(indicator);
    }

    @Override
    public ImageProcessingIndicator getProgressIndicator() {
        return touchViewHelper.getProgressIndicator();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return touchViewHelper.canScrollHorizontally(direction);
    }

    @Override
    public void onDrawItems(Canvas canvas) {
    }
    @Override
    public void updateProgressIndicator(final int iconRes, final float value) {
        touchViewHelper.updateProgressIndicator(iconRes, value);
    }

    @Override
    public void updateProgressIndicator(final int iconRes,
                                        final int min, final int max, final int value, final String text) {
        touchViewHelper.updateProgressIndicator(iconRes, min, max, value, text);
    }
    @Override
    public void drawMagnifier(Canvas canvas) {
        magnifierHelper.drawMagnifier(canvas,bmp);
    }

    @Override
    public TouchViewHelper getTouchViewHelper() {
        return touchViewHelper;
    }

    public void setProgressIndicatorEnabled(boolean  enabled) {
        touchViewHelper.setProgressIndicatorEnabled(enabled);
    }

}
