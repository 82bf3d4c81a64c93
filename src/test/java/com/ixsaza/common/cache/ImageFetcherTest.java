/*
 * Checks that when one ImageView gets two image requests in a row, the view ends up showing the
 * second image, decoded for the requested 100 x 100 size, even though the first request finishes
 * later. The test writes two JPEG files, starts both loads on the same view, then runs queued
 * main-thread work until a bitmap appears. It runs that work again after a pause, so the stale
 * result has had its chance to land before the checks.
 */
package com.ixsaza.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reusedViewShowsLastRequestAtItsOwnSize() throws Exception {
        // the stale request decodes a larger file, so it ends last
        String wide = writeImage("wide.jpg", 3200, 1600);
        String square = writeImage("square.jpg", 400, 400);
        ImageFetcher fetcher = new ImageFetcher(RuntimeEnvironment.getApplication());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // a grid view recycled for another image before the first load ends
        fetcher.loadBitmap(wide, view, 100, 100);
        fetcher.loadBitmap(square, view, 100, 100);
        // The fetcher is expected to report the width passed to the latest loadBitmap call.
        assertEquals(100, fetcher.getImageWidth());

        // Polls for up to about 2 seconds (100 rounds of 20 ms), running the main looper each
        // round, because the decode finishes on another thread and its result reaches the view
        // only through posted work.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // let the stale request end too
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 400 x 400 sampled by 4; the wide image would give 200 x 100
        assertEquals(100, shown.getWidth());
        assertEquals(100, shown.getHeight());
    }

    /**
     * Writes a blank bitmap of the given size as a JPEG at quality 90 into the temporary folder
     * and returns its absolute path; only the file's dimensions matter to the test.
     */
    private String writeImage(String name, int width, int height) throws Exception {
        File file = new File(folder.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }
}
