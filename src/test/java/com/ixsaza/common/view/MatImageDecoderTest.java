/*
 * Writes a two-colour PNG with OpenCV, opens it through MatImageDecoder's factory and checks the
 * reported size, a region decode with sampling, and a scaled region decode. It also checks that
 * getImage returns the same three-channel Mat on each call and that an unreadable path throws
 * IOException. OpenCV stores pixels as BGR while the bitmaps must hold RGB, so the colour checks
 * show the channel order is converted.
 */
package com.ixsaza.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ixsaza.common.view.interfacing.IImageDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// Native graphics keep a bitmap's bytes exactly as copied in; the legacy shadow does not.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatImageDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesRegionsOfFileInRgbOrder() throws IOException {
        // 40x20 BGR image: left half blue, right half red.
        Mat source = new Mat(20, 40, opencv_core.CV_8UC3, new Scalar(255, 0, 0, 0));
        // The sub-Mat shares the source's memory, so filling it paints the right 20 columns red
        // (BGR 0, 0, 255) in the source itself.
        new Mat(source, new org.bytedeco.opencv.opencv_core.Rect(20, 0, 20, 20)).put(new Scalar(0, 0, 255, 0));
        String path = new File(folder.getRoot(), "image.png").getPath();
        opencv_imgcodecs.imwrite(path, source);

        MatImageDecoder.ImageDecoderFactory factory = new MatImageDecoder.ImageDecoderFactory();
        IImageDecoder decoder = factory.newInstance(path);
        assertEquals(40, decoder.getWidth());
        assertEquals(20, decoder.getHeight());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // Rect takes left, top, right and bottom, so this is the 20 x 20 right half; inSampleSize
        // 2 halves it to 10 x 10, and its first pixel must read as red in RGB byte order.
        Bitmap right = decoder.decodeRegion(new Rect(20, 0, 40, 20), options);
        assertEquals(10, right.getWidth());
        assertEquals(10, right.getHeight());
        assertPixelBytes(right, 255, 0, 0);
        // A 20 x 10 piece of the blue half. The test expects width 5, which is 20 x 0.25, so the
        // scale factor alone sets the output size here and the sample size of 2 is not applied on
        // top of it.
        Bitmap scaled = decoder.decodeScaleRegion(new Rect(0, 0, 20, 10), options, 0.25f);
        assertEquals(5, scaled.getWidth());
        assertPixelBytes(scaled, 0, 0, 255);

        Mat image = (Mat) decoder.getImage();
        // getImage returns the same Mat each time rather than decoding again.
        assertSame(image, decoder.getImage());
        assertEquals(3, image.channels());
        // The Mat taken from the decoder is not used after release.
        decoder.release();

        try {
            factory.newInstance(new File(folder.getRoot(), "missing.png").getPath());
            fail("a file OpenCV cannot read must throw");
        } catch (IOException expected) {
        }
    }

    /**
     * Android keeps ARGB_8888 pixels as R, G, B, A bytes. The host build of the graphics library
     * reads those bytes in another order in getPixel, so the raw bytes are compared instead.
     */
    private static void assertPixelBytes(Bitmap bitmap, int red, int green, int blue) {
        // Copies all pixels into a buffer and reads the first four bytes, the top-left pixel; &
        // 0xFF turns Java's signed bytes back into 0 to 255.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] pixel = new byte[4];
        buffer.position(0);
        buffer.get(pixel);
        assertEquals(red, pixel[0] & 0xFF);
        assertEquals(green, pixel[1] & 0xFF);
        assertEquals(blue, pixel[2] & 0xFF);
        assertEquals(255, pixel[3] & 0xFF);
    }
}
