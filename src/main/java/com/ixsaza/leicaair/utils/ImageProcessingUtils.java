/*
 * Wraps OpenCV Mat operations for loading, saving, cropping, resizing, rotating and flipping
 * images, converting between Mat and Android Bitmap, and applying colour adjustments driven by
 * integer gains. For gain, brightness, contrast, sharpness and saturation a gain of 128 is
 * neutral, and gamma's exponent is 1 at 128. Both resize helpers that return a Bitmap go through
 * resizeMat, which swaps the red and blue channels, before matToBitmap copies the pixels into an
 * ARGB_8888 bitmap. bitmapToMat copies pixels the other way into a 4-channel Mat. Raw bytes are
 * wrapped in a one-row Mat by loadFromData before imdecode turns them into an image.
 */
package com.ixsaza.leicaair.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.CvHistogram;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Size;

public class ImageProcessingUtils {

    public static Mat loadImage(String strFilePath){
        return opencv_imgcodecs.imread(strFilePath);
    }

    public static void saveImage(String strFilePath,Mat matSrc){
        opencv_imgcodecs.imwrite(strFilePath,matSrc);
    }

    /**
     * The result is an ROI header over the source pixels, so writing into the crop changes the
     * source. The Android Rect's edges are turned into a width and a height.
     */
    public static Mat cropImage(Mat matSrc, Rect cropRect){
        return  new Mat(matSrc, new  org.bytedeco.opencv.opencv_core.Rect(cropRect.left,cropRect.top, cropRect.width(), cropRect.height()));
    }

    /**
     * Divides both dimensions by the same integer scale, truncating: 2080×1560 at scale 4 gives
     * 520×390. A scale of 0 throws ArithmeticException.
     */
    public static Bitmap resizeImage(Mat matSrc,int iZoomScale){
        int iAdjustedHeight = matSrc.rows() /  iZoomScale;
        int iAdjustedWidth = matSrc.cols() /  iZoomScale;
        return  resizeImage(matSrc,iAdjustedWidth,iAdjustedHeight);
    }

    /**
     * Uses the same integer scaling as the Bitmap variant but returns the resized Mat, whose red
     * and blue channels resizeMat has already swapped.
     */
    public static Mat resizeMat(Mat matSrc,int iZoomScale){
        int iAdjustedHeight = matSrc.rows() /  iZoomScale;
        int iAdjustedWidth = matSrc.cols() /  iZoomScale;
        return  resizeMat(matSrc,iAdjustedWidth,iAdjustedHeight);
    }

    /**
     * The bitmap is allocated at the target size first so that matToBitmap's byte copy matches it.
     * The intermediate Mat is released once its pixels are copied.
     */
    public static Bitmap resizeImage(Mat matSrc, int iExpectedWidth, int iExpectedHeight){
        Bitmap resultImage =  Bitmap.createBitmap(iExpectedWidth, iExpectedHeight, Bitmap.Config.ARGB_8888);

        //1.resize
        Mat resizeMat = resizeMat(matSrc,iExpectedWidth,iExpectedHeight);
        //2.convert to Bitmap
        matToBitmap(resizeMat, resultImage);
        resizeMat.release();
        return resultImage;
    }

    public static Bitmap matToBitmap(Mat matSrc){
        Bitmap bitmapTemp = Bitmap.createBitmap(matSrc.cols(), matSrc.rows(), Bitmap.Config.ARGB_8888);
        matToBitmap(matSrc, bitmapTemp);
        return bitmapTemp;
    }

    public static Mat BitmapToMat(Bitmap bitmap){
        Mat matTemp = new Mat();
        bitmapToMat(bitmap, matTemp);
        return matTemp;
    }

    /**
     * Resizes with OpenCV's default bilinear interpolation, then swaps channels 0 and 2 in place,
     * so a BGR image such as imread returns comes out in RGB order.
     */
    public static Mat resizeMat(Mat matSrc,int iExpectedWidth, int iExpectedHeight){
        // void resize(InputArray src, OutputArray dst, Size size, double fx = 0, double fy = 0, int interpolation = INTER_LINEAR);
        Size dsize = new Size(iExpectedWidth, iExpectedHeight);
        Mat resizeMat = new Mat(dsize, matSrc.type());
        opencv_imgproc.resize(matSrc, resizeMat, dsize);
        rgb2bgr(resizeMat,resizeMat);//To solve color error in Bitmap
        return resizeMat;
    }


    /**
     * Adds the offset (gain-128)*2 to every channel, and convertTo saturates 8-bit values: gain
     * 160 adds 64, and gain 0 subtracts 256, which clamps everything to 0.
     */
    public static void gain(Mat matSrc,Mat matDest,int iDstGain ){
        matSrc.convertTo(matDest, -1, 1.0, (iDstGain-128)*2);
    }

    /**
     * Fills histo with the mean intensity of each channel, computed from 256-bin histograms as the
     * sum of value×count divided by the pixel count. Channel 2 goes to histo[0] and channel 0 to
     * histo[2], so a BGR image yields R, G, B means. histo needs at least three slots.
     */
    public static void CalHistogram(Mat img, double histo[]){
        final int HISTO_BINS = 256;
        // The upper bound is exclusive, so 256 bins over 0..256 count every value 0..255.
        float[][] range = {{0, HISTO_BINS}};
        int[] bins = {HISTO_BINS};

        CvHistogram histo0 = opencv_imgproc.cvCreateHist(1, bins, opencv_core.CV_HIST_ARRAY, range, 1);
        CvHistogram histo1 = opencv_imgproc.cvCreateHist(1, bins, opencv_core.CV_HIST_ARRAY, range, 1);
        CvHistogram histo2 = opencv_imgproc.cvCreateHist(1, bins, opencv_core.CV_HIST_ARRAY, range, 1);

        MatVector vector = new MatVector();
        opencv_core.split(img, vector);

        opencv_imgproc.cvCalcHist(opencv_core.cvIplImage(vector.get(0)), histo2, 0, null);
        opencv_imgproc.cvCalcHist(opencv_core.cvIplImage(vector.get(1)), histo1, 0, null);
        opencv_imgproc.cvCalcHist(opencv_core.cvIplImage(vector.get(2)), histo0, 0, null);

        histo[2] = histo[1] = histo[0] = 0;
        // Bin 0 can be skipped because the value 0 adds nothing to the sum.
        for(int i = 1; i < HISTO_BINS; i++){
            double t0 = opencv_core.cvGetReal1D(histo0.bins(), i);
            if(t0 >= 0){
                histo[0] += i * t0;
            }
            t0 = opencv_core.cvGetReal1D(histo1.bins(), i);
            if(t0 >= 0){
                histo[1] += i * t0;
            }
            t0 = opencv_core.cvGetReal1D(histo2.bins(), i);
            if(t0 >= 0){
                histo[2] += i * t0;
            }

        }
        // An empty image makes this zero, and the double division then yields NaN.
        int pixelCount = img.cols() * img.rows();
        histo[0] /= pixelCount;
        histo[1] /= pixelCount;
        histo[2] /= pixelCount;
    }

    /**
     * The channel indices follow OpenCV's BGR order.
     */
    public static void brightness(Mat matSrc, Mat matDst, int iRGain, int iGGain, int iBGain){
        final int nChannelR =2;
        final int nChannelG =1;
        final int nChannelB =0;

        // Equal gains need no split, because one offset over all channels has the same effect.
        if(iBGain == iGGain && iGGain == iRGain){
            gain(matSrc, matDst, iBGain);
            return;
        }

        MatVector channelMats = new MatVector();
        opencv_core.split(matSrc, channelMats);

        Mat temp = channelMats.get(nChannelB);
        gain(temp,temp,iBGain);

        temp = channelMats.get(nChannelG);
        gain(temp,temp,iGGain);

        temp = channelMats.get(nChannelR);
        gain(temp,temp,iRGain);

        opencv_core.merge(channelMats, matDst);
    }

    /**
     * Scales every value by gain/128 with saturation: gain 64 halves values, and gain 256 doubles
     * them, so 100 becomes 200.
     */
    public static void contrast(Mat matSrc,Mat matDst,int iGain){
        matSrc.convertTo(matDst, -1, iGain/128.0, 0);
    }

    /**
     * Works as an unsharp mask, output = dGain×source + (1−dGain)×blur: gain 192 gives 1.5×source
     * − 0.5×blur.
     */
    public static void sharpness(Mat matSrc,Mat matDst,int iGain){
        int iNeutralPoint=128;
        // At 128 the output equals the source; above it the blur gets a negative weight, which
        // sharpens, and below it the image is blurred.
        double dGain = iGain/(double)iNeutralPoint;

        Mat blurred = new Mat();
        // A zero kernel size lets OpenCV derive the kernel from sigma 3.
        opencv_imgproc.GaussianBlur(matSrc, blurred, new Size(0, 0), 3);

        opencv_core.addWeighted(matSrc, dGain, blurred, 1-dGain, 0, matDst);

        blurred.release();

    }

    /**
     * Builds a 256-entry lookup table with exponent 128/gain and maps every channel through it.
     * Gain 256 gives exponent 0.5, which lifts 64 to 127 because the cast truncates 127.75. Gain 0
     * returns before dividing and leaves matDst untouched.
     */
    public static void gamma(Mat matSrc,Mat matDst,int iGain){
        if(0==iGain)
        {
            return;
        }
        double dGain=1.0/(iGain/128.0);
        Mat lut = new Mat(1, 256, opencv_core.CV_8UC1);

        BytePointer LutPtr = lut.ptr(0, 0);
        for(int id_lut = 0;id_lut<256;id_lut++)
        {
            // Results above 127 become negative Java bytes, but they keep the unsigned bit pattern
            // that OpenCV reads.
            LutPtr.put(id_lut,(byte) (255.0 * Math.pow(id_lut / 255.0, dGain)));
        }
        lut.put(LutPtr);

        opencv_core.LUT(matSrc,lut,matDst);
    }

    /**
     * Applies gain's offset to channel 1, the saturation channel in HSV, and leaves hue and value
     * alone. matDst serves as the HSV work buffer.
     */
    public static void saturation(Mat matSrc,Mat matDst,int iGain){
        // RGB -> HSV
        opencv_imgproc.cvtColor(matSrc,matDst,41);
        MatVector channelMats = new MatVector();

        opencv_core.split(matDst, channelMats);

        Mat temp = channelMats.get(1);
        gain(temp, temp, iGain);

        opencv_core.merge(channelMats,matDst);

        // HSV -> RGB
        opencv_imgproc.cvtColor(matDst,matDst,55);

    }


    /**
     * Reads the raw resource in 4 KB chunks into memory, wraps the bytes as a one-row Mat and
     * decodes them with IMREAD_UNCHANGED, so an alpha channel is kept. available() only sizes the
     * initial buffer.
     */
    public static Mat loadResource(Resources rs, int resourceId) throws IOException {
        InputStream is = rs.openRawResource(resourceId);
        ByteArrayOutputStream os = new ByteArrayOutputStream(is.available());

        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        is.close();


        Mat cvMat_buff = loadFromData(os.toByteArray());
        Mat cvMat = opencv_imgcodecs.imdecode(cvMat_buff,  opencv_imgcodecs.IMREAD_UNCHANGED);

        cvMat_buff.release();
        return cvMat;
    }

    /**
     * OpenCV's flip code -1 flips both axes, 0 flips top-to-bottom and 1 flips left-to-right. When
     * both flags are false, matDst is not written.
     */
    public static void flip(Mat matSrc,Mat matDst,boolean bVertical,boolean bHorizontal){
        if(bVertical&&bHorizontal){
            opencv_core.flip(matSrc,matDst,-1);
        }else if(bVertical){
            opencv_core.flip(matSrc,matDst,0);
        }else if(bHorizontal){
            opencv_core.flip(matSrc,matDst,1);
        }
    }

    /**
     * Rotates 90° clockwise by turning the counterclockwise result upside down.
     */
    public static Mat rotate90(Mat mat){
        Mat dst=rotate270(mat);
        rotate180(dst,dst);
        return dst;
    }

    public static void rotate180(Mat mat,Mat dst){
        opencv_core.flip(mat,dst,-1);
    }

    /**
     * Transposing and then flipping top-to-bottom turns the image 90° counterclockwise: 3 rows by
     * 4 columns become 4 rows by 3 columns.
     */
    public static Mat rotate270(Mat mat){
        Mat dst = new Mat(mat.cols(),mat.rows(), mat.type());
        opencv_core.transpose(mat,dst);
        opencv_core.flip(dst,dst,0);
        return dst;
    }

    /**
     * The bitmap must already match the Mat's width and height, since its pixels are copied byte
     * for byte from the Mat's buffer. A source without 4 channels is first expanded from RGB to
     * RGBA in a temporary, and only that temporary is released.
     */
    public static void matToBitmap(Mat matSrc ,Bitmap bitmapDst){
        boolean needsConvert = matSrc.channels() != 4;
        if (needsConvert) {
            Mat matConverted = new Mat(bitmapDst.getWidth(), bitmapDst.getHeight(), opencv_core.CV_8UC4);
            opencv_imgproc.cvtColor(matSrc, matConverted, opencv_imgproc.COLOR_RGB2RGBA);
            matSrc = matConverted;
        }

        bitmapDst.copyPixelsFromBuffer(matSrc.createBuffer());

        if (needsConvert) {
            matSrc.release();
        }

    }

    public static void rgb2bgr(Mat matInp,Mat matOut){
        colorConvert(matInp,matOut,opencv_imgproc.COLOR_RGB2BGR);
    }

    public static void colorConvert(Mat matInp,Mat matOut,int iConvertColorCode){
        opencv_imgproc.cvtColor(matInp,matOut,iConvertColorCode);
    }

    public static Mat rgb2bgr(Mat matInp){
        Mat matOut = new Mat();
        rgb2bgr(matInp, matOut);
        return matOut;
    }

    /**
     * create reallocates only when the size or type differs, and then the bitmap's bytes are
     * copied straight into the Mat's buffer.
     */
    public static void bitmapToMat(Bitmap bitmap , Mat mat){
        mat.create(bitmap.getHeight(), bitmap.getWidth(), opencv_core.CV_8UC4);
        bitmap.copyPixelsToBuffer(mat.createBuffer());
    }

    /**
     * Reuses mat when one is given, reshaping it to one row of data.length bytes before copying
     * the bytes in. A null mat gets a new allocation.
     */
    public static  Mat loadFromData(Mat mat, byte[] data) {
        if (mat == null) {
            mat = new Mat(new Size(data.length, 1), opencv_core.CV_8UC1);
        } else {
            mat.create(new Size(data.length, 1), opencv_core.CV_8UC1);
        }
        mat.data().put(data);
        return mat;
    }

    public static Mat loadFromData(byte[] data) {
        return loadFromData(null, data);
    }
}
