/*
 * Abstracts decoding rectangular regions of an image, at native size or scaled, into Android
 * Bitmaps or OpenCV Mats, along with the full image's dimensions, its underlying image object and
 * releasing its resources.
 */
package com.ixsaza.common.view.interfacing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.bytedeco.opencv.opencv_core.Mat;

public interface IImageDecoder {
    public Bitmap decodeRegion(Rect regionRect, BitmapFactory.Options decodingOptions);
    public Mat decodeRegionMat(Rect regionRect, BitmapFactory.Options decodingOptions);
    public Mat decodeScaleRegionMat(Rect regionRect, BitmapFactory.Options decodingOptions, float scale);
    public Bitmap decodeScaleRegion(Rect regionRect, BitmapFactory.Options decodingOptions, float scale);
    public int getHeight();
    public int getWidth();
    public Object getImage();
    public void release();
}
