package com.ixsaza.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

/**
 * Zoom and pan of an image inside a view. The image matrix is a uniform scale followed by a
 * translation: image pixel (x, y) is shown at (x * zoom + translationX, y * zoom + translationY).
 * The zoom never goes below the fit scale (the whole image visible, centred), and an image larger
 * than the view always covers it, while a smaller one stays centred on that axis.
 * Also holds the magnifier state and drives the view's progress indicator.
 */
public class TouchViewHelper {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    /** Largest zoom, as a multiple of the fit scale. */
    private static final float MAX_ZOOM = 8f;
    /** Zoom reached by a double tap on a fitted image, as a multiple of the fit scale. */
    private static final float DOUBLE_TAP_ZOOM = 3f;
    private static final long INDICATOR_HIDE_DELAY = 2000;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final View _view;
    private final Matrix _matrix = new Matrix();
    private final float[] _matrixValues = new float[9];
    private float _zoom = 1f;
    private float _fitZoom = 1f;
    private float _translationX;
    private float _translationY;
    private int _imageWidth;
    private int _imageHeight;
    private Bitmap _bitmap;

    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;
    private final OverScroller _scroller;
    private int _state = NONE;
    private float _lastX;
    private float _lastY;
    private OnTouchImageViewListener _listener;

    private boolean _magnifying;
    private final PointF _magnifierPoint = new PointF();

    private ImageProcessingIndicator _progressIndicator;
    private boolean _progressIndicatorEnabled = true;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _hideIndicator = new Runnable() {
        @Override
        public void run() {
            hideIndicator();
        }
    };

    private final Runnable _fling = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                _translationX = _scroller.getCurrX();
                _translationY = _scroller.getCurrY();
                applyChange();
                _view.postOnAnimation(this);
            }
        }
    };

    public TouchViewHelper(Context context, View view) {
        _view = view;
        _scroller = new OverScroller(context);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                _state = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // A double tap zooms here, so double-tap-and-drag must not also scale.
        _scaleDetector.setQuickScaleEnabled(false);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return _view.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                stopFling();
                if (isZoom()) {
                    zoomBy(_fitZoom / _zoom, e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (_state == DRAG && hasImage()) {
                    startFling(velocityX, velocityY);
                }
                return true;
            }
        });
    }

    /**
     * Fits the image into the view, centred, and clears zoom and pan.
     */
    public void resetToInitialState() {
        _fitZoom = computeFitZoom();
        _zoom = _fitZoom;
        _translationX = 0;
        _translationY = 0;
        applyChange();
    }

    private float computeFitZoom() {
        int viewWidth = viewWidth();
        int viewHeight = viewHeight();
        if (!hasImage() || viewWidth <= 0 || viewHeight <= 0) {
            return 1f;
        }
        return Math.min(viewWidth / (float) _imageWidth, viewHeight / (float) _imageHeight);
    }

    private int viewWidth() {
        // Measured size first: resetToInitialState runs from onMeasure, before layout sets the
        // width.
        int width = _view.getMeasuredWidth();
        return width > 0 ? width : _view.getWidth();
    }

    private int viewHeight() {
        int height = _view.getMeasuredHeight();
        return height > 0 ? height : _view.getHeight();
    }

    private boolean hasImage() {
        return _imageWidth > 0 && _imageHeight > 0;
    }

    /**
     * The image-to-view matrix. The same object is returned every time and updated in place.
     */
    public Matrix getImageMatrix() {
        return _matrix;
    }

    /**
     * Adopts the scale (MSCALE_X) and translation of matrix. Returns whether they changed.
     */
    public boolean setImageMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        _zoom = values[Matrix.MSCALE_X];
        _translationX = values[Matrix.MTRANS_X];
        _translationY = values[Matrix.MTRANS_Y];
        return commit();
    }

    public float getTranslationX() {
        return _translationX;
    }

    public float getTranslationY() {
        return _translationY;
    }

    /**
     * The scale from image pixels to view pixels.
     */
    public float getCurrentZoom() {
        return _zoom;
    }

    public boolean isZoom() {
        return Math.abs(_zoom - _fitZoom) > _fitZoom * 0.001f;
    }

    public int bitmapWidth() {
        return _imageWidth;
    }

    public int bitmapHeight() {
        return _imageHeight;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * The image size comes from the drawable's intrinsic size, and its bitmap is kept when it is a
     * BitmapDrawable.
     */
    public void setImageDrawable(Drawable drawable) {
        _bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (drawable == null) {
            setImageSize(0, 0);
        } else {
            setImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        _bitmap = bitmap;
        if (bitmap == null) {
            setImageSize(0, 0);
        } else {
            setImageSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setBitmapSize(int width, int height) {
        setImageSize(width, height);
    }

    /**
     * Refits only when the size changes, so live frames of the same size keep zoom and pan.
     */
    private void setImageSize(int width, int height) {
        if (width != _imageWidth || height != _imageHeight) {
            _imageWidth = width;
            _imageHeight = height;
            resetToInitialState();
        }
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        _listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopFling();
                _lastX = x;
                _lastY = y;
                _state = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Keeps a pager parent from taking a pinch over as a page drag.
                _view.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (_state == DRAG && event.getPointerCount() == 1 && hasImage()) {
                    _translationX += x - _lastX;
                    _translationY += y - _lastY;
                    applyChange();
                }
                _lastX = x;
                _lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a pinch the remaining finger does not pan until the next down.
                _state = NONE;
                break;
        }
        return true;
    }

    /**
     * Zooms by factor around the view point (focusX, focusY), which stays over the same image
     * pixel unless the bounds move the image.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (!hasImage()) {
            return;
        }
        float zoom = Math.max(_fitZoom, Math.min(_fitZoom * MAX_ZOOM, _zoom * factor));
        float applied = zoom / _zoom;
        _translationX = focusX - (focusX - _translationX) * applied;
        _translationY = focusY - (focusY - _translationY) * applied;
        _zoom = zoom;
        applyChange();
    }

    private void startFling(float velocityX, float velocityY) {
        stopFling();
        float contentWidth = _imageWidth * _zoom;
        float contentHeight = _imageHeight * _zoom;
        int x = Math.round(_translationX);
        int y = Math.round(_translationY);
        int minX = contentWidth > viewWidth() ? Math.round(viewWidth() - contentWidth) : x;
        int maxX = contentWidth > viewWidth() ? 0 : x;
        int minY = contentHeight > viewHeight() ? Math.round(viewHeight() - contentHeight) : y;
        int maxY = contentHeight > viewHeight() ? 0 : y;
        _scroller.fling(x, y, Math.round(velocityX), Math.round(velocityY), minX, maxX, minY, maxY);
        _view.postOnAnimation(_fling);
    }

    private void stopFling() {
        _scroller.forceFinished(true);
        _view.removeCallbacks(_fling);
    }

    public void clearAnimation() {
        stopFling();
    }

    private void applyChange() {
        keepInBounds();
        commit();
    }

    private void keepInBounds() {
        if (!hasImage()) {
            return;
        }
        _translationX = bound(_translationX, viewWidth(), _imageWidth * _zoom);
        _translationY = bound(_translationY, viewHeight(), _imageHeight * _zoom);
    }

    private static float bound(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2;
        }
        return Math.max(viewSize - contentSize, Math.min(0, translation));
    }

    /**
     * Writes zoom and translation into the matrix. On a change it redraws (from any thread) and
     * tells the listener. Returns whether anything changed.
     */
    private boolean commit() {
        if (!updateMatrix()) {
            return false;
        }
        _view.postInvalidate();
        if (_listener != null) {
            _listener.onMove();
        }
        return true;
    }

    private boolean updateMatrix() {
        _matrix.getValues(_matrixValues);
        if (_matrixValues[Matrix.MSCALE_X] == _zoom && _matrixValues[Matrix.MSCALE_Y] == _zoom
                && _matrixValues[Matrix.MTRANS_X] == _translationX && _matrixValues[Matrix.MTRANS_Y] == _translationY) {
            return false;
        }
        _matrix.setScale(_zoom, _zoom);
        _matrix.postTranslate(_translationX, _translationY);
        return true;
    }

    /**
     * True when the image is zoomed and can still pan in that direction: negative to reveal more
     * on the left, positive to reveal more on the right.
     */
    public boolean canScrollHorizontally(int direction) {
        if (!isZoom()) {
            return false;
        }
        if (direction < 0) {
            return _translationX < -0.5f;
        }
        return _translationX + _imageWidth * _zoom > viewWidth() + 0.5f;
    }

    /**
     * x and y are image pixels. Down and move show the magnifier at that point, kept inside
     * topLeft..bottomRight (image pixels); up and cancel hide it.
     */
    public void processingForMagnifying(MotionEvent event, int x, int y, Point topLeft, Point bottomRight) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                _magnifying = true;
                _magnifierPoint.set(Math.max(topLeft.x, Math.min(bottomRight.x, x)),
                        Math.max(topLeft.y, Math.min(bottomRight.y, y)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _magnifying = false;
                break;
        }
        _view.invalidate();
    }

    public boolean isMagnifying() {
        return _magnifying;
    }

    /**
     * The magnifier point in image pixels.
     */
    PointF getMagnifierPoint() {
        return _magnifierPoint;
    }

    public void disableMagnifier() {
        _magnifying = false;
        _view.invalidate();
    }

    public void setProgressIndicator(ImageProcessingIndicator indicator) {
        _progressIndicator = indicator;
    }

    public ImageProcessingIndicator getProgressIndicator() {
        return _progressIndicator;
    }

    /**
     * When disabled, the indicator is hidden and updates are ignored.
     */
    public void setProgressIndicatorEnabled(boolean enabled) {
        _progressIndicatorEnabled = enabled;
        if (!enabled) {
            _handler.removeCallbacks(_hideIndicator);
            hideIndicator();
        }
    }

    /**
     * Shows the icon, the value as text ("1.50") and the bar at value / 2, so 1.0 sits in the
     * middle of the 0 to 2 range of the edit factors.
     */
    public void updateProgressIndicator(int iconRes, float value) {
        showIndicator(iconRes, value / 2f, true, String.format("%.2f", value));
    }

    /**
     * Shows the icon, the text and the bar at value within min..max. When min equals max there is
     * no range, and only the icon and the text are shown.
     */
    public void updateProgressIndicator(int iconRes, int min, int max, int value, String text) {
        boolean hasRange = min != max;
        showIndicator(iconRes, hasRange ? (value - min) / (float) (max - min) : 0f, hasRange, text);
    }

    /**
     * May be called from any thread; the views change on the main thread, and everything hides
     * again INDICATOR_HIDE_DELAY after the last update.
     */
    private void showIndicator(final int iconRes, final float progress, final boolean showBar, final String text) {
        final ImageProcessingIndicator indicator = _progressIndicator;
        if (indicator == null || !_progressIndicatorEnabled) {
            return;
        }
        // Read now: callers set useProgressBar1 just for the one call.
        final boolean useProgressBar1 = indicator.useProgressBar1;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_progressIndicatorEnabled) {
                    return;
                }
                if (useProgressBar1) {
                    showIndicatorGroup(indicator.progressIconTop, indicator.progressIndicator1, indicator.progressBar1,
                            indicator.progressIconBottom, iconRes, progress, showBar, text);
                } else {
                    showIndicatorGroup(indicator.progressIconLeft, indicator.progressIndicator, indicator.progressBar,
                            indicator.progressIconRight, iconRes, progress, showBar, text);
                }
                // The second bar shows, with its last value, along with any update while it is
                // enabled, and never while it is not.
                if (!indicator.isProgressBar1Enabled || !useProgressBar1) {
                    setVisibility(indicator.isProgressBar1Enabled ? View.VISIBLE : View.INVISIBLE,
                            indicator.progressIconTop, indicator.progressIndicator1, indicator.progressBar1,
                            indicator.progressIconBottom);
                }
                _handler.removeCallbacks(_hideIndicator);
                _handler.postDelayed(_hideIndicator, INDICATOR_HIDE_DELAY);
            }
        });
    }

    private static void showIndicatorGroup(ImageView icon, TextView label, ProgressBarView bar, ImageView endIcon,
                                           int iconRes, float progress, boolean showBar, String text) {
        if (icon != null) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        if (label != null) {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        }
        if (bar != null) {
            bar.setProgress(progress);
        }
        setVisibility(showBar ? View.VISIBLE : View.INVISIBLE, bar, endIcon);
    }

    private void hideIndicator() {
        ImageProcessingIndicator indicator = _progressIndicator;
        if (indicator == null) {
            return;
        }
        setVisibility(View.INVISIBLE, indicator.progressIconLeft, indicator.progressIndicator, indicator.progressBar,
                indicator.progressIconRight, indicator.progressIconTop, indicator.progressIndicator1,
                indicator.progressBar1, indicator.progressIconBottom);
    }

    private static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
