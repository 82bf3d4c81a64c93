/*
 * Robolectric tests of the full-screen viewer opened from a gallery thumbnail. Each test writes
 * pictures into the default album and opens one through view(position). It then sends touches and
 * toolbar clicks, and checks the pager position, the zoom and translation of the image matrix, the
 * video player, and the pixels and size of the file written back to disk. touch and drag share the
 * static down time, so every event of one gesture carries the same down time. JUnit runs endLive
 * after each test, whether the test passed or failed.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.ui.PlayerView;

import com.ixsaza.common.view.ExtendedViewPager;
import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.MeasurementScreens;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import static com.ixsaza.leicaair.LiveHost.popup;
import static com.ixsaza.leicaair.gallery.GalleryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen viewer, reached by tapping a thumbnail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFullScreenActivityTest {
    /**
     * The album every test here writes its pictures into and reads them back from.
     */
    static final String A = ImageFileUtils.DEFAULT_ALBUM;

    @After
    public void endLive() {
        end();
    }

    /** Opens the gallery and taps the thumbnail at the position. */
    static ImageFullScreenActivity view(int position) throws Exception {
        GalleryActivity gallery = openGallery();
        GridView grid = grid(gallery);
        // Drained before the tap, so the next started activity read below is the one the tap
        // started.
        drainStarted(gallery);
        tapItem(grid, position);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        ImageFullScreenActivity viewer = start(ImageFullScreenActivity.class, intent);
        // Returns only once the shown page has a drawable, so callers can touch the image or read
        // its matrix at once.
        waitFor(() -> viewer.getImageView() != null && viewer.getImageView().getDrawable() != null);
        return viewer;
    }

    /**
     * Uptime of the last ACTION_DOWN. Later moves and the up reuse it, so a gesture must begin
     * with a down or its events carry the time of an older gesture.
     */
    static long down;

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /**
     * Sends one event stamped with the current uptime, recycles it, then advances the main looper
     * 20 ms so that messages the view posted, such as tap timeouts, can run between events.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            down = now;
        }
        MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Moves in five equal steps. From x 1100 to 200, for example, the moves go to 920, 740, 560,
     * 380 and 200 before the up at 200.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    @Test
    public void pageZoomTapAndPlay() throws Exception {
        jpeg(A, "IMG_1.jpg", 640, 480, Color.BLUE);
        jpeg(A, "IMG_2.jpg", 640, 480, Color.GREEN);
        File video = new File(album(A), "VID_3.mp4");
        // An empty file named .mp4 is enough to give the pager a third, video item.
        new FileOutputStream(video).close();
        ImageFullScreenActivity viewer = view(0);
        assertEquals("IMG_1.jpg", ShadowToast.getTextOfLatestToast());
        ExtendedViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        boolean shown = viewer.getSupportActionBar().isShowing();
        CapturedImageView image = viewer.getImageView();
        touch(image, MotionEvent.ACTION_DOWN, 640, 400);
        touch(image, MotionEvent.ACTION_UP, 640, 400);
        // Idling 400 ms lets the double-tap window pass, so the single tap takes effect and
        // toggles the action bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotEquals(shown, viewer.getSupportActionBar().isShowing());

        // Each right-to-left swipe of 900 px turns one page, so two swipes go from item 0 to item
        // 2, the video.
        drag(pager, 1100, 400, 200, 400);
        drag(pager, 1100, 400, 200, 400);
        assertEquals(2, pager.getCurrentItem());
        PlayerView player = viewer.imageFullScreenFragment().getPlayerView();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(Uri.fromFile(video).getPath(),
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri.getPath());

        drag(pager, 200, 400, 1100, 400);
        assertEquals(1, pager.getCurrentItem());
        // Fetched again after the swipe back, since page 1 shows its own image view.
        image = viewer.getImageView();
        assertFalse(image.isZoom());
        // Two taps 100 ms apart count as a double tap, which zooms the image in.
        for (int i = 0; i < 2; i++) {
            touch(image, MotionEvent.ACTION_DOWN, 640, 400);
            touch(image, MotionEvent.ACTION_UP, 640, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(image.isZoom());
        float[] before = new float[9];
        float[] after = new float[9];
        image.getImageMatrix().getValues(before);
        // A 100 px drag on the zoomed image pans its matrix by more than 50 px and must leave the
        // pager on page 1.
        drag(image, 640, 400, 540, 400);
        image.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X] - 50);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Reads only the header, so no pixels are decoded; returns width then height.
     */
    static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /**
     * The tool buttons live inside the action view of the imageedit menu item, so the panel must
     * be expanded first (clickMenu at the start of the edit test).
     */
    static void tool(ImageFullScreenActivity viewer, int id) {
        View tools = viewer.<Toolbar>findViewById(R.id.my_toolbar).getMenu().findItem(R.id.imageedit).getActionView();
        tools.findViewById(id).performClick();
        settle();
    }

    /** The image-edit tools write their result to the file. */
    @Test
    public void editRotateFlipResetAdjustCrop() throws Exception {
        // A dark blue 640 by 480 picture with a red top-left quadrant of 320 by 240, saved at
        // quality 100 so the colours survive compression.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(0, 0, 100));
        new Canvas(b).drawRect(0, 0, 320, 240, paint(Color.rgb(200, 0, 0)));
        String path = new File(album(A), "IMG_1.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ImageFullScreenActivity viewer = view(0);
        clickMenu(viewer, R.id.imageedit);

        tool(viewer, R.id.action_imagedit_rotate);
        // A 90 degree clockwise turn swaps the size and moves the red quadrant, rows 0 to 239 and
        // columns 0 to 319, to columns 240 to 479 and rows 0 to 319, so pixel (400, 50) is red.
        assertArrayEquals(new int[]{480, 640}, size(path));
        assertTrue(Color.red(pixel(path, 400, 50)) > 150);
        assertTrue(new File(path.replace(".jpg", "") + DeviceUtils.ImageRotationFileName).exists());
        assertEquals(90, viewer.getCurrentRotationAngle());

        tool(viewer, R.id.action_imagedit_reset);
        // Reset brings back the original width, height and angle.
        assertArrayEquals(new int[]{640, 480}, size(path));
        assertEquals(0, viewer.getCurrentRotationAngle());
        // Flipped about the horizontal axis.
        tool(viewer, R.id.action_imagedit_flipHor);
        // The red rows 0 to 239 move to rows 240 to 479, so (50, 430) is red and (50, 50) shows
        // the blue background.
        assertTrue(Color.red(pixel(path, 50, 430)) > 150);
        assertTrue(Color.red(pixel(path, 50, 50)) < 50);
        tool(viewer, R.id.action_imagedit_reset);

        // Brightness up by a drag to the right; the file is written when the next tool is chosen.
        tool(viewer, R.id.action_imagedit_brightness);
        CapturedImageView image = viewer.getImageView();
        MeasurementScreens.frame(viewer);
        drag(image, 300, 400, 400, 410);
        int[] modes = {R.id.action_imagedit_contrast, R.id.action_imagedit_gamma, R.id.action_imagedit_saturation,
                R.id.action_imagedit_crop};
        // Choosing the next tool writes the brightened file. Pixel (600, 400) lies in the blue
        // background, whose green was 0, so green above 20 shows the brightening.
        tool(viewer, modes[0]);
        int last = pixel(path, 600, 400);
        assertTrue(Color.green(last) > 20);
        // Contrast, gamma and saturation by the same drag.
        for (int i = 1; i < modes.length; i++) {
            drag(image, 300, 400, 400, 410);
            tool(viewer, modes[i]);
            // The left operand reads the old value before the assignment, so each round compares
            // the previous sample with the new one and keeps the new one for the next round.
            assertNotEquals(last, last = pixel(path, 600, 400));
        }

        // In crop mode the drag marks the region to keep. The file shrinks on both sides but keeps
        // more than 100 px each way.
        drag(image, 400, 300, 900, 600);
        int[] cropped = size(path);
        assertTrue(cropped[0] < 640 && cropped[0] > 100 && cropped[1] < 480 && cropped[1] > 100);
    }

    @Test
    public void infoAndShareOfTheCurrentImage() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.GREEN);
        // The drawing stored with the image; the share below must carry it in the pixels.
        rectangle(A, "IMG_1.jpg", "4,4,40,40");
        ImageFullScreenActivity viewer = view(0);

        clickMenu(viewer, R.id.image_info);
        assertEquals("IMG_1.jpg", ((TextView) popup().findViewById(R.id.title)).getText().toString());

        // clickMenu returns the chooser. The SEND intent is wrapped in its EXTRA_INTENT, and the
        // file is read back through its EXTRA_STREAM.
        Intent chooser = clickMenu(viewer, R.id.action_share);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = viewer.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // Red at x 4 comes from the drawing, while x 55 lies outside it and keeps the green
            // fill.
            assertTrue(Color.red(shared.getPixel(4, 20)) > 200 && Color.green(shared.getPixel(4, 20)) < 100);
            assertTrue(Color.green(shared.getPixel(55, 20)) > 200);
        }
    }
}
