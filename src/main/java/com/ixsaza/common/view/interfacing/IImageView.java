/*
 * Describes what image-handling code needs from a zoomable image view. That covers its context,
 * touch helper, zoom state and image matrix, and setting its image. It also covers managing a
 * progress indicator, drawing overlay items and a magnifier onto a canvas, and setting listeners
 * and a tag.
 */
package com.ixsaza.common.view.interfacing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ixsaza.common.view.ImageProcessingIndicator;
import com.ixsaza.common.view.TouchViewHelper;

public interface IImageView {
    public Context getContext();
    public TouchViewHelper getTouchViewHelper();
    public float getCurrentZoom();
    public boolean isZoom();
    public void setImageBitmap(Bitmap bitmap);
    public void setImageDrawable(Drawable drawable);
    public Matrix getImageMatrix();
    public int getWidth();
    public int getHeight();
    public void setProgressIndicator(ImageProcessingIndicator imageProcessingIndicator);
    public ImageProcessingIndicator getProgressIndicator();
    public void updateProgressIndicator(int iconRes, float value);
    public void updateProgressIndicator(int iconRes, int min, int max, int value, String text);
    public void onDrawItems(Canvas canvas);
    public void drawMagnifier(Canvas canvas);
    /**
     * These three match View's own signatures, so a View subclass implementing the interface
     * satisfies them by inheritance.
     */
    void setOnTouchListener(View.OnTouchListener listener);
    void setOnClickListener(View.OnClickListener listener);
    void setTag(Object object);
}
