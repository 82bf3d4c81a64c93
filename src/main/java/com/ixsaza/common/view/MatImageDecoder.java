package com.ixsaza.common.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ixsaza.common.view.interfacing.IImageDecoder;
import com.ixsaza.common.view.interfacing.IImageDecoderFactory;

import java.io.IOException;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * Decodes regions of an image held in an OpenCV Mat in BGR order (gray and BGRA work too). Mat
 * results keep the source's channel order; Bitmap results are ARGB_8888. The decoder owns the Mat
 * and frees it in release().
 */
public class MatImageDecoder implements IImageDecoder {

    public static class ImageDecoderFactory implements IImageDecoderFactory {
        @Override
        public IImageDecoder newInstance(String filePath) throws IOException {
            Mat image = opencv_imgcodecs.imread(filePath);
            if (image.empty()) {
                throw new IOException("Cannot decode image " + filePath);
            }
            return new MatImageDecoder(image);
        }

        @Override
        public IImageDecoder newInstance(Mat mat) throws IOException {
            if (mat.empty()) {
                throw new IOException("Cannot decode an empty image");
            }
            return new MatImageDecoder(mat);
        }
    }

    private final Mat _image;

    private MatImageDecoder(Mat image) {
        _image = image;
    }

    /**
     * The region at 1/inSampleSize of its size, for example a 512x512 rect with inSampleSize 4
     * gives 128x128.
     */
    @Override
    public Mat decodeRegionMat(Rect regionRect, BitmapFactory.Options decodingOptions) {
        // As with BitmapFactory, a sample size below 1 means 1.
        int sampleSize = Math.max(1, decodingOptions.inSampleSize);
        return decodeScaleRegionMat(regionRect, decodingOptions, 1f / sampleSize);
    }

    /**
     * The region resized by scale. The scale alone sets the size; inSampleSize is not applied.
     */
    @Override
    public Mat decodeScaleRegionMat(Rect regionRect, BitmapFactory.Options decodingOptions, float scale) {
        Mat region = new Mat(_image, new org.bytedeco.opencv.opencv_core.Rect(regionRect.left, regionRect.top,
                regionRect.width(), regionRect.height()));
        Mat result = new Mat();
        if (scale == 1f) {
            region.copyTo(result);
        } else {
            Size size = new Size(Math.max(1, Math.round(regionRect.width() * scale)),
                    Math.max(1, Math.round(regionRect.height() * scale)));
            opencv_imgproc.resize(region, result, size, 0, 0, opencv_imgproc.INTER_AREA);
        }
        region.release();
        return result;
    }

    @Override
    public Bitmap decodeRegion(Rect regionRect, BitmapFactory.Options decodingOptions) {
        return toBitmap(decodeRegionMat(regionRect, decodingOptions));
    }

    @Override
    public Bitmap decodeScaleRegion(Rect regionRect, BitmapFactory.Options decodingOptions, float scale) {
        return toBitmap(decodeScaleRegionMat(regionRect, decodingOptions, scale));
    }

    /**
     * Converts to RGBA, the byte order of an ARGB_8888 bitmap, and releases mat.
     */
    private static Bitmap toBitmap(Mat mat) {
        int code;
        if (mat.channels() == 1) {
            code = opencv_imgproc.COLOR_GRAY2RGBA;
        } else if (mat.channels() == 4) {
            code = opencv_imgproc.COLOR_BGRA2RGBA;
        } else {
            code = opencv_imgproc.COLOR_BGR2RGBA;
        }
        Mat rgba = new Mat();
        opencv_imgproc.cvtColor(mat, rgba, code);
        mat.release();
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rgba.createBuffer());
        rgba.release();
        return bitmap;
    }

    @Override
    public int getHeight() {
        return _image.rows();
    }

    @Override
    public int getWidth() {
        return _image.cols();
    }

    /**
     * The backing Mat itself, unchanged.
     */
    @Override
    public Object getImage() {
        return _image;
    }

    @Override
    public void release() {
        _image.release();
    }
}
