package com.ixsaza.leicaair.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.ixsaza.common.view.ExtendedViewPager;
import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ImageFileUtils;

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

import static com.ixsaza.leicaair.gallery.GalleryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen viewer, reached by tapping a thumbnail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFullScreenActivityTest {
    static final String A = ImageFileUtils.DEFAULT_ALBUM;

    /** Opens the gallery and taps the thumbnail at the position. */
    static ImageFullScreenActivity view(int position) throws Exception {
        GalleryActivity gallery = openGallery();
        GridView grid = grid(gallery);
        shadowOf(gallery).getNextStartedActivity();
        while (shadowOf(gallery).getNextStartedActivity() != null) {
            // the permission request
        }
        tapItem(grid, position);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        ImageFullScreenActivity viewer = start(ImageFullScreenActivity.class, intent);
        waitFor(() -> viewer.getImageView() != null && viewer.getImageView().getDrawable() != null);
        return viewer;
    }

    static long down;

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
        new FileOutputStream(video).close();
        ImageFullScreenActivity viewer = view(0);
        assertEquals("IMG_1.jpg", ShadowToast.getTextOfLatestToast());
        ExtendedViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        boolean shown = viewer.getSupportActionBar().isShowing();
        CapturedImageView image = viewer.getImageView();
        touch(image, MotionEvent.ACTION_DOWN, 640, 400);
        touch(image, MotionEvent.ACTION_UP, 640, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotEquals(shown, viewer.getSupportActionBar().isShowing());

        drag(pager, 1100, 400, 200, 400);
        drag(pager, 1100, 400, 200, 400);
        assertEquals(2, pager.getCurrentItem());
        PlayerView player = viewer.imageFullScreenFragment().getPlayerView();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(Uri.fromFile(video).getPath(),
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri.getPath());

        drag(pager, 200, 400, 1100, 400);
        assertEquals(1, pager.getCurrentItem());
        image = viewer.getImageView();
        assertFalse(image.isZoom());
        for (int i = 0; i < 2; i++) {
            touch(image, MotionEvent.ACTION_DOWN, 640, 400);
            touch(image, MotionEvent.ACTION_UP, 640, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(image.isZoom());
    }
}
