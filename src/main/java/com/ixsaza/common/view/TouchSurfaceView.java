/*
 * A SurfaceView version of the touch-zoom view that draws everything itself: onDraw translates and
 * scales the canvas by the TouchViewHelper's state, draws the helper's bitmap at the origin, then
 * draws overlays and the magnifier in that same space. The image rectangle is published to
 * MeasurementUtils.measurementContext only when a usable bitmap exists. Image setters update the
 * helper under the view's monitor, the same one onDraw holds, and then call postInvalidate, which
 * Android allows off the UI thread. The magnifier is suppressed in CALIBRATION_BAR mode while the
 * calibration modify bar is hidden.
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
import android.view.SurfaceView;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.MeasurementStatus;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

public class TouchSurfaceView extends SurfaceView implements IImageView {
    protected TouchViewHelper touchViewHelper;
    Matrix magMatrix;
    Canvas magCanvas;
    Paint shaderPaint;
    Bitmap bmp;
    /**
     * Shares magMatrix, shaderPaint and magCanvas with this view; it draws the bitmap that onDraw
     * last stored in bmp.
     */
    MagnifierHelper magnifierHelper;
    public TouchSurfaceView(Context context) {
        this(context, null);
    }

    public TouchSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchViewHelper=new TouchViewHelper(context,this);
        magMatrix = new Matrix();
        shaderPaint = new Paint();
        magCanvas = new Canvas();
        magnifierHelper=new MagnifierHelper(this,touchViewHelper,magMatrix,shaderPaint,magCanvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldMeasuredWidth = getMeasuredWidth();
        int oldMeasuredHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a real size change resets zoom and pan; the first measure compares against 0x0.
        if (oldMeasuredWidth != getMeasuredWidth() || oldMeasuredHeight != getMeasuredHeight()) {
            touchViewHelper.resetToInitialState();
        }
    }

    @Override
    public TouchViewHelper getTouchViewHelper() {
        return touchViewHelper;
    }

    @Override
    public void drawMagnifier(Canvas canvas) {
        // The magnifier is skipped only when the mode is CALIBRATION_BAR and the modify bar is
        // hidden; in any other mode, or while the bar shows, it is drawn.
        if (DrawingModel.getInstance().getIsShowCalibrationModifyBar() || MeasurementStatus.CurrentMode != MeasurementType.CALIBRATION_BAR) {
            magnifierHelper.drawMagnifier(canvas,bmp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
            canvas.save();
            float translateX = touchViewHelper.getTranslationX();
            float translateY = touchViewHelper.getTranslationY();
            canvas.translate(translateX, translateY);
            float scale = touchViewHelper.getCurrentZoom();
            canvas.scale(scale, scale);
            // Refreshed on every draw so drawMagnifier sees the current bitmap.
            bmp= touchViewHelper.getBitmap();
            boolean isBitmapValid=bmp!=null&&!bmp.isRecycled();
            if(isBitmapValid) {
                // Drawn at the origin of the transformed canvas, so bitmap pixel x appears at
                // translateX + x*scale.
                canvas.drawBitmap(bmp, 0, 0, null);
                // getScaledWidth adjusts for bitmap versus canvas density before the zoom is
                // applied. Example at equal density: width 800, scale 0.5, translateX 20 gives
                // left 20, right 420.
                setDisplayImageSize(translateX,translateY,bmp.getScaledWidth(canvas),bmp.getScaledHeight(canvas),scale);
            }
            if (!DeviceUtils.getInstance().getAirClassManager().isBlank()) {
                onDrawItems(canvas);
                // The magnifier also needs a valid bitmap; overlays do not.
                if(touchViewHelper.isMagnifying()&&isBitmapValid) {
                    drawMagnifier(canvas);
                }
            }
            canvas.restore();
        }
    }

    @Override
    public void onDrawItems(Canvas canvas) {
    }
    /**
     * Same rectangle rule as the image view: negative offsets clamp to 0 and far edges are clamped
     * offset plus truncated scaled size. If no valid bitmap exists, it is not called and the last
     * rectangle stays.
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
        MeasurementUtils.measurementContext.setImageRect(rect);
    }


    public void setImageMatrix(Matrix matrix) {
        // The helper's return value is ignored and no redraw is requested; the matrix shows on the
        // next draw.
        touchViewHelper.setImageMatrix(matrix);
    }

    @Override
    public Matrix getImageMatrix() {
        return touchViewHelper.getImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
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

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        touchViewHelper.clearAnimation();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Uses the monitor onDraw holds, so the helper's image cannot change while a draw is in
        // progress.
        synchronized (this) {
            touchViewHelper.setImageDrawable(drawable);
        }
        // Posted outside the lock, after the helper has the new image.
        postInvalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        synchronized (this) {
            touchViewHelper.setImageBitmap(bitmap);
        }
        postInvalidate();
    }

    public void setOnTouchImageViewListener(TouchViewHelper.OnTouchImageViewListener listener) {
        touchViewHelper.setOnTouchImageViewListener(listener);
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
    public void updateProgressIndicator(final int iconRes, final float value) {
        touchViewHelper.updateProgressIndicator(iconRes, value);
    }

    @Override
    public void updateProgressIndicator(final int iconRes,
                                        final int min, final int max, final int value, final String text) {
        touchViewHelper.updateProgressIndicator(iconRes, min, max, value, text);
    }
    @Override
    public boolean canScrollHorizontally(int direction) {
        return touchViewHelper.canScrollHorizontally(direction);
    }
}
