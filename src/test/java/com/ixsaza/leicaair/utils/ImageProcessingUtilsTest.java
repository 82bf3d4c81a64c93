/*
 * Checks two OpenCV helpers of ImageProcessingUtils on hand-built one-row Mats whose expected
 * results are worked out by hand.
 */
package com.ixsaza.leicaair.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.Test;

public class ImageProcessingUtilsTest {

    @Test
    public void calHistogramGivesChannelMeansInReverseOrder() {
        // Two RGBA pixels, as BitmapToMat gives them: (10, 100, 200) and (30, 50, 255).
        byte[] pixels = {10, 100, (byte) 200, (byte) 255, 30, 50, (byte) 255, (byte) 255};
        Mat img = new Mat(1, 2, opencv_core.CV_8UC4);
        img.data().put(pixels);
        double[] vals = new double[3];

        // The channel means are (10+30)/2 = 20, (100+50)/2 = 75 and (200+255)/2 = 227.5; vals
        // receives them last channel first, and alpha gets no slot.
        ImageProcessingUtils.CalHistogram(img, vals);

        assertArrayEquals(new double[]{227.5, 75, 20}, vals, 1e-9);
    }

    @Test
    public void sharpnessLeavesTheImageAt128AndSharpensAbove() {
        // One row with a step edge: 50 on the left, 200 on the right.
        Mat src = new Mat(1, 16, opencv_core.CV_8UC1);
        byte[] row = new byte[16];
        for (int i = 0; i < 16; i++)
            row[i] = (byte) (i < 8 ? 50 : 200);
        src.data().put(row);
        Mat dst = new Mat();

        // A factor of 128 has to give back the step unchanged, byte for byte.
        ImageProcessingUtils.sharpness(src, dst, 128);
        byte[] out = new byte[16];
        dst.data().get(out);
        assertArrayEquals(row, out);

        ImageProcessingUtils.sharpness(src, dst, 256);
        dst.data().get(out);
        // Java bytes are signed (200 is stored as -56), so & 0xff reads them as 0 to 255. Above
        // 128 the edge overshoots on both sides: darker than 50 on the left and brighter than 200
        // on the right.
        assertTrue((out[7] & 0xff) < 50 && (out[8] & 0xff) > 200);
    }
}
