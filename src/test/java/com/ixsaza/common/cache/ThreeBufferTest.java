/*
 * Uses ThreeBuffer as a hand-off between one writer thread and one reader. The writer fills the
 * stream it holds and passes it on with setNewDataReady, and the reader takes the latest finished
 * stream with getNewImage, which gives null when nothing new is ready. The test checks that frames
 * are never torn or repeated, then covers the byte-array overload and reset.
 */
package com.ixsaza.common.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ThreeBufferTest {

    @Test
    public void readerGetsWholeNewestFramesWhileWriterRuns() throws Exception {
        final ThreeBuffer buffer = new ThreeBuffer();
        final int frames = 3000;
        assertNull(buffer.getNewImage());

        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each setNewDataReady returns the stream to fill next, so the writer always
                // writes into the stream it was given last.
                ByteArrayOutputStream out = buffer.getImageBuffer();
                for (int i = 1; i <= frames; i++) {
                    // a frame is its number written 100 times
                    for (int k = 0; k < 100; k++) {
                        out.write(ByteBuffer.allocate(4).putInt(i).array(), 0, 4);
                    }
                    out = buffer.setNewDataReady();
                }
            }
        });
        writer.start();

        int last = 0;
        // Spins until frame 3000 has been seen. Frames may be skipped because only the newest is
        // handed over: if frames 5 and 6 finish between two reads, the reader goes from 4 straight
        // to 6, so the numbers only need to rise.
        while (last < frames) {
            ByteArrayOutputStream frame = buffer.getNewImage();
            if (frame == null) {
                continue;
            }
            ByteBuffer data = ByteBuffer.wrap(frame.toByteArray());
            // 100 ints of 4 bytes each make 400 bytes; any other size, or mixed numbers below,
            // would mean a frame was read while still being written.
            assertEquals(400, data.remaining());
            int number = data.getInt(0);
            for (int k = 0; k < 100; k++) {
                assertEquals(number, data.getInt(k * 4));
            }
            assertTrue("frames arrive newest first, never again", number > last);
            last = number;
        }
        writer.join();
        assertNull("the newest frame was taken", buffer.getNewImage());

        // The byte-array overload publishes a ready frame directly, and reset drops a frame that
        // has not been taken yet.
        buffer.setNewDataReady(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, buffer.getNewImage().toByteArray());
        buffer.setNewDataReady(new byte[]{4});
        buffer.reset();
        assertNull(buffer.getNewImage());
    }
}
