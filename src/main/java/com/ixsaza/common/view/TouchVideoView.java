/*
 * A VideoView that handles touch and zoom through a TouchViewHelper and draws DrawingManager
 * overlays over each frame in a canvas translated and scaled by the helper's state. start and
 * pause call the base playback method first and then notify an optional PlayPauseListener. No
 * magnifier is drawn, and the image setters only update the helper under the view's monitor and
 * post a redraw.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;

/**
 * 兼容播放暂停按钮的状态变化
 */
public class TouchVideoView extends VideoView implements IImageView {
    /**
     * Holds zoom and pan state; touch, matrix, zoom and progress calls go to it.
     */
    protected TouchViewHelper _touchViewHelper;
    /**
     * Built with this view and the DrawingModel singleton; its draw call is the only overlay this
     * view renders.
     */
    DrawingManager drawingManager;
    /**
     * Null until setPlayPauseListener is called; start and pause check for null before notifying.
     */
    private PlayPauseListener mListener;
    public TouchVideoView(Context context) {
        this(context, null);
    }

    public TouchVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _touchViewHelper=new TouchViewHelper(context,this);
        drawingManager = new DrawingManager(this, DrawingModel.getInstance(), context);
    }
    public void setPlayPauseListener(PlayPauseListener listener) {
        // Keeps one listener; a later call replaces it, and null stops notifications.
        mListener = listener;
    }
    @Override
    public void pause() {
        // The listener is told only after the base pause returns.
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }

    @Override
    public void start() {
        // The listener is told only after the base start returns.
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }
    @Override
    public void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
            canvas.save();
            // Overlays are drawn on every pass, with no bitmap or class-manager check, at screen
            // point translation + x*scale.
            canvas.translate(_touchViewHelper.getTranslationX(), _touchViewHelper.getTranslationY());
            float scale = _touchViewHelper.getCurrentZoom();
            canvas.scale(scale, scale);
            onDrawItems(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onDrawItems(Canvas canvas) {
        // Receives the canvas already transformed by onDraw, so drawing uses unzoomed coordinates.
        drawingManager.draw(canvas);
    }



    public void setImageMatrix(Matrix matrix) {
        _touchViewHelper.setImageMatrix(matrix);
    }

    @Override
    public Matrix getImageMatrix() {
        return _touchViewHelper.getImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _touchViewHelper.onTouchEvent(event);
    }

    @Override
    public boolean isZoom() {
        return _touchViewHelper.isZoom();
    }

    @Override
    public float getCurrentZoom() {
        return _touchViewHelper.getCurrentZoom();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        _touchViewHelper.clearAnimation();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        synchronized (this) {
            // Takes the monitor that onDraw holds, so the helper's image does not change mid-draw.
            _touchViewHelper.setImageDrawable(drawable);
        }
        postInvalidate();
    }

    public int getImageWidth() {
        return _touchViewHelper.bitmapWidth();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        synchronized (this) {
            _touchViewHelper.setImageBitmap(bitmap);
        }
        postInvalidate();
    }

    public void setOnTouchImageViewListener(TouchViewHelper.OnTouchImageViewListener listener) {
        _touchViewHelper.setOnTouchImageViewListener(listener);
    }

    @Override
    public void setProgressIndicator(ImageProcessingIndicator indicator) {
        _touchViewHelper.setProgressIndicator(indicator);
    }

    @Override
    public ImageProcessingIndicator getProgressIndicator() {
        return _touchViewHelper.getProgressIndicator();
    }

    @Override
    public void updateProgressIndicator(final int iconRes, final float value) {
        _touchViewHelper.updateProgressIndicator(iconRes, value);
    }

    @Override
    public void updateProgressIndicator(final int iconRes,
                                        final int min, final int max, final int value, final String text) {
        _touchViewHelper.updateProgressIndicator(iconRes, min, max, value, text);
    }

    @Override
    public void drawMagnifier(Canvas canvas) {

    }

    @Override
    public TouchViewHelper getTouchViewHelper() {
        return _touchViewHelper;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return _touchViewHelper.canScrollHorizontally(direction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldMeasuredWidth = getMeasuredWidth();
        int oldMeasuredHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reset happens only on a real size change; the first measure compares against 0x0.
        if (oldMeasuredWidth != getMeasuredWidth() || oldMeasuredHeight != getMeasuredHeight()) {
            _touchViewHelper.resetToInitialState();
        }
    }

    /**
     * Called after playback starts or pauses through this view's start and pause.
     */
    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }
}
