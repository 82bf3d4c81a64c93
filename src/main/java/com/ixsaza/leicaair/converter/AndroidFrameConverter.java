/*
 * Converts camera and image data between Android bitmaps and JavaCV frames, reusing one cached
 * frame and one cached bitmap as long as size, stride and channel count stay the same. The
 * byte-array path turns a luma plane followed by an interleaved V/U plane (NV21 layout) into a
 * 3-channel BGR frame, and the bitmap path copies raw pixels into a frame. Going back to a bitmap,
 * 1- and 3-channel frames are first expanded into the shared RGBA scratch buffer by gray2rgba or
 * bgr2rgba, while other frames are copied directly. Returned frames and bitmaps are reused
 * objects, so the next call overwrites what an earlier caller received.
 */
package com.ixsaza.leicaair.converter;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameConverter;

public class AndroidFrameConverter extends FrameConverter<Bitmap> {

    /**
     * Expects yuvImage to hold width*height luma bytes followed by a half-resolution chroma plane
     * of width bytes per two rows; the cached frame is replaced only when size or channel count
     * differ.
     */
    public Frame convert(byte[] yuvImage, int width, int height) {
        if (frame == null || frame.imageWidth != width || frame.imageHeight != height
                || frame.imageChannels != 3) {
            if (frame != null) {
                frame.close();
            }
            frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        }
        ByteBuffer rgbaImage = (ByteBuffer) frame.image[0];

        int stride = frame.imageStride;
        // Luma takes the first width*height bytes, so the chroma plane starts at this offset.
        int offset = width * height;

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) { // Loop through all pixels, despite UV values.
                int y = (yuvImage[i * width + j] & 0xff);

                // Interleaved chroma plane: V first, then U
                int i_uv = ((i / 2) * width) + offset + ((j / 2) * 2);
                // For a 4x4 image the chroma plane starts at byte 16, so pixel (row 3, column 3)
                // reads V at 16 + 1*4 + 1*2 = 22 and U at 23; each V/U pair is shared by a 2x2
                // block of pixels.
                int v = (yuvImage[i_uv] & 0xff);
                int u = (yuvImage[i_uv + 1] & 0xff);

                int r, g, b;

                // YUV Conversion 1
                y = y - 16;
                u = u - 128;
                v = v - 128;
                // Luma below the black level of 16 is clamped to zero so it cannot produce
                // negative values.
                if (y < 0)
                    y = 0;

                // Fixed-point BT.601 conversion with coefficients scaled by 1024 (1192 ≈ 1.164,
                // 1634 ≈ 1.596, 833 ≈ 0.813, 400 ≈ 0.391, 2066 ≈ 2.018), so the per-pixel loop
                // uses only integer math.
                r = (1192 * y + 1634 * v);
                g = (1192 * y - 833 * v - 400 * u);
                b = (1192 * y + 2066 * u);

                // Clamping to 262143 (2^18 - 1) keeps each channel within 0..255 after the 10-bit
                // shift below; for example y = 235 with neutral chroma gives 1192 * 219 = 261048,
                // which shifts to 254.
                r = Math.min(262143, Math.max(0, r));
                g = Math.min(262143, Math.max(0, g));
                b = Math.min(262143, Math.max(0, b));

                // Rows are addressed with the frame's stride rather than width*3 so any row
                // padding is skipped.
                int index = i * stride + j * 3;
                // Channels are written in B, G, R order, the 3-channel layout that convert(Frame)
                // later hands to bgr2rgba.
                rgbaImage.put(index, (byte)((b >> 10) & 0xff));
                rgbaImage.put(index + 1, (byte)((g >> 10) & 0xff));
                rgbaImage.put(index + 2, (byte)((r >> 10) & 0xff));

            }
        }
        return frame;
    }

    /**
     * Returns a new Frame, allocated only if necessary, converted from the Bitmap given.
     *
     * @param bitmap Bitmap representation of an image
     * @return a new Frame representation of the image
     */
    @Override
    public Frame convert(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The channel count here is really bytes per pixel of the bitmap config: 1 for ALPHA_8, 2
        // for ARGB_4444 and RGB_565, 4 for ARGB_8888; any other config leaves it at 0.
        int channels = 0;
        switch (bitmap.getConfig()) {
            case ALPHA_8:
                channels = 1;
                break;
            case ARGB_4444:
            case RGB_565:
                channels = 2;
                break;
            case ARGB_8888:
                channels = 4;
                break;
            default:
                break;
        }
        // The row stride is compared too, because the frame is allocated with the bitmap's row
        // bytes so copyPixelsToBuffer can write rows without repacking.
        if (frame == null || frame.imageWidth != bitmap.getWidth()
                || frame.imageStride != bitmap.getRowBytes()
                || frame.imageHeight != bitmap.getHeight() || frame.imageChannels != channels) {
            if (frame != null) {
                frame.close();
            }
            frame = new Frame(bitmap.getWidth(), bitmap.getHeight(), Frame.DEPTH_UBYTE, channels,
                    bitmap.getRowBytes());
        }
        // Rewinding to position 0 makes the copy start at the frame's first byte even if an
        // earlier reader moved the position.
        bitmap.copyPixelsToBuffer(frame.image[0].position(0));
        return frame;
    }

    /**
     * Cached bitmap returned by convert(Frame), recreated only when size or config changes.
     */
    Bitmap bitmap;
    /**
     * Scratch RGBA buffer shared by gray2rgba and bgr2rgba; it only grows, and convert(Frame)
     * copies from it after either helper fills it.
     */
    ByteBuffer buffer;
    /**
     * One reusable row of grey bytes, sized to the grey stride.
     */
    byte[] row;

    /**
     * Expands each grey byte g into the pixel g, g, g, 255; the buffer comes from
     * ByteBuffer.allocate and is big-endian, so the int (g<<24)|(g<<16)|(g<<8)|0xff lands in
     * memory as R, G, B, A.
     */
    ByteBuffer gray2rgba(ByteBuffer gray, int w, int h, int strideGray, int strideRGBA) {
        ByteBuffer rgba = buffer;
        if (rgba == null || rgba.capacity() < h * strideRGBA) {
            rgba = buffer = ByteBuffer.allocate(h * strideRGBA);
        }

        if (row == null || row.length != strideGray) {
            row = new byte[strideGray];
        }

        for (int y = 0; y < h; y++) {
            ((Buffer) gray).position(y * strideGray);
            gray.get(row);
            for (int x = 0; x < w; x++) {
                int g = 0xff & row[x];
                int C = (g << 24) | (g << 16) | (g << 8) | 0xff;
                rgba.putInt(y * strideRGBA + x * 4, C);
            }
        }
        return rgba;
    }

    ByteBuffer bgr2rgba(ByteBuffer bgr, int w, int h, int strideBGR, int strideRGBA) {
        // In the little-endian view getInt returns the three pixel bytes as b | g<<8 | r<<16 with
        // the following byte on top, which the shift below discards.
        if (!bgr.order().equals(ByteOrder.LITTLE_ENDIAN)) {
            bgr = bgr.order(ByteOrder.LITTLE_ENDIAN);
        }

        ByteBuffer rgba = buffer;
        if (rgba == null || rgba.capacity() < h * strideRGBA) {
            rgba = buffer = ByteBuffer.allocate(h * strideRGBA);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int C;
                // Every pixel except the very last reads four bytes at once; the last is read byte
                // by byte so no fourth byte past the final pixel is touched.
                if (x < w - 1 || y < h - 1) {
                    C = bgr.getInt(y * strideBGR + x * 3); // bgr
                } else {
                   // last pixel
                    int b = bgr.get(y * strideBGR + x * 3) & 0xff;
                    int g = bgr.get(y * strideBGR + x * 3 + 1) & 0xff;
                    int r = bgr.get(y * strideBGR + x * 3 + 2) & 0xff;

                    // Combine RGB values into a single color integer
                    C = (r << 16) | (g << 8) | b;
                }

                // Example: bytes 0x10, 0x20, 0x30 followed by 0x40 read as 0x40302010, shift to
                // 0x30201000, OR to 0x302010ff, and are stored big-endian as R=0x30, G=0x20,
                // B=0x10, A=0xff.
                rgba.putInt(y * strideRGBA + x * 4, (C << 8) | 0xff); // rgba

            }
        }
        return rgba;
    }

    /**
     * Returns a new Bitmap, reallocated only if necessary, to copy the pixels from the Frame given.
     *
     * @param frame an Frame image
     * @return a new Bitmap copy of the image
     */
    @Override
    public Bitmap convert(Frame frame) {
        if (frame == null || frame.image == null) {
            return null;
        }
        // Grey frames map to ARGB_8888 because gray2rgba expands them to four bytes per pixel
        // before copying; 2-channel frames map to RGB_565 and are copied byte for byte.
        Bitmap.Config config = null;
        switch (frame.imageChannels) {
            case 1:
                config = Bitmap.Config.ARGB_8888;
                break;
            case 2:
                config = Bitmap.Config.RGB_565;
                break;
            case 3:
            case 4:
                config = Bitmap.Config.ARGB_8888;
                break;
        }
        if (bitmap == null || bitmap.getWidth() != frame.imageWidth
                || bitmap.getHeight() != frame.imageHeight
                || bitmap.getConfig() != config) {
            bitmap = Bitmap.createBitmap(frame.imageWidth, frame.imageHeight, config);
        }
        ByteBuffer imageBuffer = (ByteBuffer) frame.image[0];
        int w = frame.imageWidth;
        int h = frame.imageHeight;
        int strideOld = frame.imageStride;
        // The bitmap's row bytes serve as the RGBA stride, so the scratch buffer matches the
        // layout copyPixelsFromBuffer expects.
        int strideNew = bitmap.getRowBytes();
        if (frame.imageChannels == 1) {
            gray2rgba(imageBuffer, w, h, strideOld, strideNew);
            bitmap.copyPixelsFromBuffer(((Buffer) buffer).position(0));
        } else if (frame.imageChannels == 3) {
            bgr2rgba(imageBuffer, w, h, strideOld, strideNew);
            bitmap.copyPixelsFromBuffer(((Buffer) buffer).position(0));
        } else {
            // Two- and four-channel frames are copied unchanged, so their bytes must already match
            // the bitmap's pixel layout.
            bitmap.copyPixelsFromBuffer(((Buffer) imageBuffer).position(0));
        }
        return bitmap;
    }
}
