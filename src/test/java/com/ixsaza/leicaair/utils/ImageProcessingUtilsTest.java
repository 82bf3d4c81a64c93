package com.ixsaza.leicaair.utils;

import static org.junit.Assert.assertArrayEquals;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.Test;

public class ImageProcessingUtilsTest {

    @Test
    public void calHistogramGivesChannelMeansInReverseOrder() {
        // Two RGBA pixels, as BitmapToMat gives them: (10, 100, 200) and (30, 50, 0).
        byte[] pixels = {10, 100, (byte) 200, (byte) 255, 30, 50, 0, (byte) 255};
        Mat img = new Mat(1, 2, opencv_core.CV_8UC4);
        img.data().put(pixels);
        double[] vals = new double[3];

        ImageProcessingUtils.CalHistogram(img, vals);

        assertArrayEquals(new double[]{100, 75, 20}, vals, 1e-9);
    }
}
