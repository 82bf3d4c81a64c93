/*
 * Drives TouchViewHelper with hand-made touch events on a 1000 x 800 view that shows a 2000 x 1000
 * image, checking the image matrix after each gesture. It covers double-tap zoom in and out,
 * dragging clamped at the image edges, horizontal scroll checks, a single tap becoming a click
 * while double taps do not, and a repeated bitmap size keeping the zoom while a new size refits.
 * Event times come from a clock the test moves on by hand, so taps fall inside or outside the
 * double-tap window as needed.
 */
package com.ixsaza.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchViewHelperTest {
    private View view;
    private TouchViewHelper helper;
    private int clicks;
    private int moves;
    /**
     * Stamp for the next event; doubleTap moves it on by 200 ms.
     */
    private long time;

    @Before
    public void setUp() {
        view = new View(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 800);
        view.setOnClickListener(v -> clicks++);
        helper = new TouchViewHelper(view.getContext(), view);
        helper.setOnTouchImageViewListener(() -> moves++);
        // 2000x1000 in 1000x800 fits at 0.5, centred vertically: 500 high, 150 from the top.
        helper.setBitmapSize(2000, 1000);
        // Events are stamped from the current uptime so they line up with the looper's clock.
        time = SystemClock.uptimeMillis();
    }

    @Test
    public void doubleTapZoomsAndPanStaysInBounds() {
        assertMatrix(0.5f, 0f, 150f);
        assertFalse(helper.isZoom());
        assertFalse(helper.canScrollHorizontally(-1));
        assertFalse(helper.canScrollHorizontally(1));

        doubleTap(500, 400);
        // 3x the fit scale around the tap: the image pixel under (500, 400) stays there.
        assertMatrix(1.5f, -1000f, -350f);
        assertTrue(helper.isZoom());
        assertTrue(helper.canScrollHorizontally(-1));
        assertTrue(helper.canScrollHorizontally(1));

        int movesBefore = moves;
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        // A drag by (-200, -100) moves the translation by the same amounts, from (-1000, -350) to
        // (-1200, -450), and notifies the listener.
        assertMatrix(1.5f, -1200f, -450f);
        assertTrue(moves > movesBefore);
        // Far past the right edge: the image's right edge stops at the view's right edge (3000 - 1000).
        touch(MotionEvent.ACTION_MOVE, -5000, -5000);
        touch(MotionEvent.ACTION_UP, -5000, -5000);
        // At zoom 1.5 the image is 3000 x 1500, so the lowest translations are 1000 - 3000 = -2000
        // and 800 - 1500 = -700.
        assertMatrix(1.5f, -2000f, -700f);
        assertTrue(helper.canScrollHorizontally(-1));
        // With the right edge reached, the view can still scroll left (-1) but no longer right
        // (1).
        assertFalse(helper.canScrollHorizontally(1));

        // Moves the clock on a second so this double tap starts a new gesture, apart from the
        // drag.
        time += 1000;
        doubleTap(500, 400);
        // A double tap while zoomed returns to the fitted matrix.
        assertMatrix(0.5f, 0f, 150f);
        assertFalse(helper.isZoom());
        // Advancing the looper lets any delayed single-tap handling run, and none of it may turn
        // into a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("double taps are not clicks", 0, clicks);
    }

    @Test
    public void singleTapClicksAndSameSizeFrameKeepsZoom() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // The click is counted only after the looper has been advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, clicks);

        // Restarts the stamps from the clock, which idling moved on a second, so this double tap
        // is not paired with the earlier single tap.
        time = SystemClock.uptimeMillis();
        doubleTap(500, 400);
        // The same bitmap size again keeps the current zoom and pan.
        helper.setBitmapSize(2000, 1000);
        assertMatrix(1.5f, -1000f, -350f);
        // A new size refits: 1000 x 1000 into 1000 x 800 scales by min(1.0, 0.8) = 0.8, giving a
        // width of 800 centred at (1000 - 800) / 2 = 100, with ty 0.
        helper.setBitmapSize(1000, 1000);
        assertMatrix(0.8f, 100f, 0f);
    }

    /**
     * Two taps at one point: 50 ms presses 100 ms apart, all within 200 ms.
     */
    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        time += 50;
        touch(MotionEvent.ACTION_UP, x, y);
        time += 100;
        touch(MotionEvent.ACTION_DOWN, x, y);
        time += 50;
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current stamp, with no modifier keys; the event is
        // recycled after use because obtained events come from a pool.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        helper.onTouchEvent(event);
        event.recycle();
    }

    /**
     * The raw matrix values and the helper's getters must agree, and a skew of zero means the
     * image is only scaled and moved.
     */
    private void assertMatrix(float zoom, float translationX, float translationY) {
        float[] values = new float[9];
        Matrix matrix = helper.getImageMatrix();
        matrix.getValues(values);
        assertEquals(zoom, values[Matrix.MSCALE_X], 1e-4f);
        assertEquals(zoom, values[Matrix.MSCALE_Y], 1e-4f);
        assertEquals(translationX, values[Matrix.MTRANS_X], 1e-3f);
        assertEquals(translationY, values[Matrix.MTRANS_Y], 1e-3f);
        assertEquals(0f, values[Matrix.MSKEW_X], 0f);
        assertEquals(zoom, helper.getCurrentZoom(), 1e-4f);
        assertEquals(translationX, helper.getTranslationX(), 1e-3f);
        assertEquals(translationY, helper.getTranslationY(), 1e-3f);
    }
}
