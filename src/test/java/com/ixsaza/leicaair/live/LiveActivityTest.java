/*
 * Robolectric tests of the live screen against the demo cameras. The launcher start runs the
 * privacy dialog, and each test then taps views and waits on clocked time. click idles the main
 * looper after a tap. waitFor polls a condition on LiveHost.runClocked. nextFrame waits for the
 * frame counter to move before taking a picture of the preview. Settings live in the DeviceUtils
 * singleton, which the app keeps for the process, so tests that change video mode, list mode, fps,
 * lite mode, the server or the live formats set them back before they end.
 */
package com.ixsaza.leicaair.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.gallery.GalleryActivity;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Landscape 1280x800 dp at mdpi gives the views real sizes, and native graphics gives bitmaps real
 * pixels, so sameAs and getPixel compare what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveActivityTest {
    /**
     * Kept so stop() can end the lifecycle and recreationRestoresTheLiveFormat can rebuild the
     * activity.
     */
    ActivityController<? extends android.app.Activity> controller;
    LiveActivity activity;

    /** Starts the app as the launcher does; the user agrees to the privacy policy and closes the drawer. */
    @Before
    public void start() throws Exception {
        controller = LiveHost.startLauncher();
        activity = (LiveActivity) controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // false closes the drawer without animation, so no animation frames have to run before a
        // test starts.
        drawer().closeDrawer(GravityCompat.START, false);
        // The capture item exists only once the toolbar menu is inflated, so tests can tap it
        // after this.
        waitFor(() -> activity.findViewById(R.id.captureImage) != null);
        // Makes sure frames are arriving before any test starts.
        nextFrame();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** A drag on the preview, as a finger would make it: down, steps of (dx, dy), up. */
    void drag(int steps, int dx, int dy) {
        // The preview view; touches on it drive the active image tool.
        View v = (View) activity.getMeasurementView();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Move events 20 ms apart, each one step further; drag(5, 2, -20) ends 10 px right of and
        // 100 px above the centre.
        for (int i = 1; i <= steps; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
        // All events share down time t, so the view sees one gesture that ends where the last move
        // did.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 20, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy, 0));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int param(int id) {
        // Reads the parameter for a tool id from the selected server; the reset test expects 128
        // for each image tool.
        return DeviceUtils.getInstance().getCameraServer().getCameraParameter(id).value;
    }

    File[] album() {
        // Only regular files under the image root count; a missing directory gives an empty array
        // instead of null.
        File[] files = new File(ImageFileUtils.imageRoot()).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    boolean albumHas(String ending) {
        // An empty file does not count, so a capture counts only once it holds data.
        for (File f : album())
            if (f.getName().endsWith(ending) && f.length() > 0)
                return true;
        return false;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 20 ms clocked time, that is 60 s; the final check fails the test
        // if the condition never held.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
            LiveHost.runClocked(20);
        assertTrue(condition.getAsBoolean());
    }

    Bitmap preview() {
        return LiveHost.shot((View) activity.getMeasurementView());
    }

    /** The upper part of the preview, above the time stamp the demo camera writes on each frame. */
    static boolean sameImage(Bitmap a, Bitmap b) {
        // Keeps the top four fifths of the height of a, for example 640 of 800 rows; b must be at
        // least that tall.
        int h = a.getHeight() * 4 / 5;
        return Bitmap.createBitmap(a, 0, 0, a.getWidth(), h).sameAs(Bitmap.createBitmap(b, 0, 0, b.getWidth(), h));
    }

    Bitmap nextFrame() throws InterruptedException {
        int n = DeviceUtils.getInstance().getRefreshCounter().getFrameCounter();
        // Waits for the counter to pass n + 1, so at least two frames arrive after the call; a
        // counter that drops below n has been reset and also ends the wait.
        waitFor(() -> DeviceUtils.getInstance().getRefreshCounter().getFrameCounter() > n + 1
                || DeviceUtils.getInstance().getRefreshCounter().getFrameCounter() < n);
        // After a reset the counter must reach 2 before the preview is shot.
        waitFor(() -> DeviceUtils.getInstance().getRefreshCounter().getFrameCounter() > 1);
        return preview();
    }

    @Test
    public void liveViewShowsThePanningDemoImageAndTheStaticOne() throws Exception {
        assertEquals("AirLab - (Demo Cameras)", activity.getSupportActionBar().getTitle());
        Bitmap first = nextFrame();
        // Half a second of clocked time gives the panning image room to move between the two
        // frames.
        LiveHost.runClocked(500);
        assertTrue("the dynamic image pans", !sameImage(first, nextFrame()));

        GridView cameras = activity.findViewById(R.id.cameraList);
        // Position 1 is the second demo camera, whose image stays still.
        cameras.performItemClick(cameras.getChildAt(1), 1, 1);
        waitFor(() -> DeviceUtils.getInstance().getCameraServer().getActiveCamera() == 1);
        Bitmap still = nextFrame();
        LiveHost.runClocked(500);
        assertTrue("the static image stays", sameImage(still, nextFrame()));
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);   // back to the camera the app starts on
        waitFor(() -> DeviceUtils.getInstance().getCameraServer().getActiveCamera() == 0);
    }

    @Test
    public void drawerListsTheDemoCamerasSwitchesToListModeShowsFpsAndTheSystemOptions() throws Exception {
        drawer().openDrawer(GravityCompat.START, false);
        GridView servers = activity.findViewById(R.id.cameraServerList), cameras = activity.findViewById(R.id.cameraList);
        // One demo server, with two cameras.
        assertEquals(1, servers.getAdapter().getCount());
        assertEquals(2, cameras.getAdapter().getCount());

        click(R.id.btnCameraListView);
        assertTrue(!DeviceUtils.getInstance().isCameraListImageMode());

        click(R.id.isShowFps);
        TextView fps = activity.findViewById(R.id.fps_indicator);
        // The pattern needs a non-zero leading digit, so the label must show a real frame rate,
        // not 0.
        waitFor(() -> fps.isShown() && fps.getText().toString().matches("[1-9][0-9.]* fps"));

        click(R.id.btnOperationMode);
        // The options open as a PopupWindow, which the application shadow hands back as the latest
        // one.
        PopupWindow options = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(options.isShowing());
        assertEquals("1.0", ((TextView) options.getContentView().findViewById(R.id.txtVersion)).getText().toString());
        options.getContentView().findViewById(R.id.isEnableCameraControl).performClick();
        // After the click, lite mode must be the opposite of the camera-control checkbox.
        assertEquals(!((android.widget.Checkable) options.getContentView().findViewById(R.id.isEnableCameraControl)).isChecked(),
                DeviceUtils.getInstance().isLiteMode());
        // Back to the settings the app keeps for the process.
        options.getContentView().findViewById(R.id.isEnableCameraControl).performClick();
        // Closes the options, turns fps off again and returns to image mode.
        options.dismiss();
        click(R.id.isShowFps);
        click(R.id.btnCameraImageView);
    }

    @Test
    public void imageEditPanelAdjustsRotatesFlipsResetsAndShowsTheCaptureFormats() throws Exception {
        click(R.id.imageedit);
        Bitmap before = nextFrame();
        int[] tools = {R.id.action_imagedit_brightness, R.id.action_imagedit_contrast, R.id.action_imagedit_gamma,
                R.id.action_imagedit_saturation, R.id.action_imagedit_sharpness};
        for (int tool : tools) {
            click(tool);
            // Five steps of (2, -20) move the finger 100 px up, which must raise each tool above
            // 128.
            drag(5, 2, -20);
            assertTrue(param(tool) > 128);
        }
        assertTrue("the edits show", !sameImage(before, nextFrame()));

        click(R.id.action_imagedit_rotate);
        assertEquals(90, DeviceUtils.getInstance().getLiveRotateAngle());
        click(R.id.action_imagedit_flipVert);
        assertTrue(DeviceUtils.getInstance().isLiveFlipVert());
        // The second flip undoes the first, and three more rotations add up to four, 360 degrees,
        // so the view is back where it began before the reset.
        click(R.id.action_imagedit_flipVert);
        for (int i = 0; i < 3; i++)
            click(R.id.action_imagedit_rotate);
        // Reset must bring each of the five tools back to 128.
        click(R.id.action_imagedit_reset);
        for (int tool : tools)
            assertEquals(128, param(tool));

        click(R.id.action_stillformat);
        PopupWindow formats = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(formats.isShowing());
        assertTrue(((android.widget.ListView) formats.getContentView().findViewById(R.id.format_list)).getAdapter().getCount() > 0);
    }

    @Test
    public void captureWritesTheImageAndItsSidecarsToTheAlbum() throws Exception {
        click(R.id.captureImage);
        // Waits for both the jpg and the toast, since the toast names the saved file.
        waitFor(() -> albumHas(".jpg") && ShadowToast.shownToastCount() > 0);
        // The first file listed is taken as the capture's name, and the latest toast must mention
        // it.
        String jpg = album()[0].getName();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(jpg));
        // The metadata and measurement files are found from the jpg's name and must both hold
        // data.
        assertTrue(new File(ImageFileUtils.getImageMetaDataFilePath(jpg)).length() > 0);
        assertTrue(new File(ImageFileUtils.getMeasurementFilePath(jpg)).length() > 0);
    }

    @Test
    public void shareSendsTheLiveImageThroughTheFileProvider() throws Exception {
        click(R.id.action_share);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the image's
        // uri in EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // read() returns -1 at end of stream, so >= 0 means the provider serves at least one byte.
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);
    }

    @Test
    public void videoModeRecordsAnMp4WithTheClockOnScreen() throws Exception {
        click(R.id.toggle_video_capture);
        click(R.id.captureImage);
        TextView clock = activity.findViewById(R.id.progress_indicator);
        // The clock must read between one and nine seconds (00:00:0X.mmm), which shows the
        // recording is running.
        waitFor(() -> clock.isShown() && clock.getText().toString().matches("00:00:0[1-9]\\.\\d{3}"));
        // A second tap stops recording, and the mp4 then appears in the album.
        click(R.id.captureImage);
        waitFor(() -> albumHas(".mp4"));
        click(R.id.toggle_video_capture);   // back to photo mode, which the app keeps for the process
    }

    /** Video mode, recording until the recorder runs. */
    void startRecording() throws InterruptedException {
        click(R.id.toggle_video_capture);
        click(R.id.captureImage);
        // Returns only once the recorder reports it is capturing.
        waitFor(() -> DeviceUtils.getInstance().getVideoRecorder().isCapturingVideo());
    }

    /** The recording has stopped and the capture button shows record again. */
    void assertStoppedShowingRecord() {
        assertFalse(DeviceUtils.getInstance().getVideoRecorder().isCapturingVideo());
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The drawable shadow reports the resource the menu icon came from, which must be the
        // record icon.
        assertEquals(R.drawable.ic_action_recording, shadowOf(toolbar.getMenu().findItem(R.id.captureImage).getIcon()).getCreatedFromResId());
    }

    /** The gallery button while recording: the recording stops, the capture button shows record, the frames stay alive. */
    @Test
    public void galleryButtonWhileRecordingStopsItAndLeavesTheShownFrameAlive() throws Exception {
        startRecording();
        // The bitmap on screen while recording, kept to check it is still alive after the gallery
        // opens.
        Bitmap shown = DeviceUtils.getInstance().getLiveImageViewer().getTouchViewHelper().getBitmap();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Fires the gallery menu item as a tap on the toolbar would.
        toolbar.getMenu().performIdentifierAction(R.id.action_gallery, 0);
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertStoppedShowingRecord();
        assertFalse(shown.isRecycled());
        click(R.id.toggle_video_capture);   // back to photo mode, which the app keeps for the process
    }

    /** The adjust panel while recording: the recording stops and the capture button shows record again. */
    @Test
    public void adjustPanelWhileRecordingStopsItAndShowsRecord() throws Exception {
        startRecording();
        click(R.id.imageedit);
        assertStoppedShowingRecord();
        click(R.id.toggle_video_capture);   // back to photo mode, which the app keeps for the process
    }

    @Test
    public void recreationRestoresTheLiveFormat() throws Exception {
        // A camera that lists its live formats; the active one is the 1280-wide stream on screen.
        ArrayList<ICameraServer.CameraFormatItem> formats = DeviceUtils.getInstance().getCameraServer().getLiveFormatList();
        // Two formats are added for the rebuilt activity to find.
        formats.add(new ICameraServer.CameraFormatItem("640x480", 640, 480));
        formats.add(new ICameraServer.CameraFormatItem("1280x720", 1280, 720));
        // Destroys and rebuilds the activity; the new instance has to be taken from the controller
        // again.
        controller.recreate();
        activity = (LiveActivity) controller.get();
        assertEquals(1280, LiveActivity.restoredLiveFormatWidth);
        // Empties the list again so later tests start without these formats.
        formats.clear();
    }

    /** Taps share, with a watchdog that frees a click that would otherwise never return. */
    void assertShareReturnsAtOnce() throws Exception {
        Thread watchdog = new Thread(() -> {
            try {
                // If the click blocks, after 10 s the watchdog sets mShareImageSaved, which frees
                // the click.
                Thread.sleep(10000);
                activity.mShareImageSaved = true;   // frees a click that would otherwise never return
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        click(R.id.action_share);
        // A click that returned within 10 s finds the watchdog still sleeping; the interrupt then
        // stops it before it sets the flag.
        assertTrue("the click returned at once", watchdog.isAlive());
        watchdog.interrupt();
    }

    @Test
    public void shareWithoutACameraServerReturns() throws Exception {
        // -1 leaves no server selected; the server at index 0 is selected again afterwards.
        DeviceUtils.getInstance().setCameraServer(-1);
        assertShareReturnsAtOnce();
        DeviceUtils.getInstance().setCameraServer(0);
    }

    @Test
    public void shareWhileTheCameraSendsNoFrameReturns() throws Exception {
        DeviceUtils.getInstance().getCameraServer().stopPreview();
        assertShareReturnsAtOnce();
        DeviceUtils.getInstance().getCameraServer().startPreview();
    }

    @Test
    public void whiteBalanceFromAGreyRegionKeepsItGrey() throws Exception {
        click(R.id.imageedit);
        click(R.id.action_imagedit_saturation);
        // 130 steps of (1, 4), 520 px down, drive saturation to 0.
        drag(130, 1, 4);   // down to saturation 0: a grey image
        assertEquals(0, param(R.id.action_imagedit_saturation));
        click(R.id.action_imagedit_awb_roi);
        // Five steps of (20, 20) mark a region 100 px wide and tall from the centre for white
        // balance.
        drag(5, 20, 20);
        nextFrame();
        View v = (View) activity.getMeasurementView();
        // The first frame lets the white balance apply; the pixel 50 px right of and below the
        // centre lies inside the marked region.
        int c = nextFrame().getPixel(v.getWidth() / 2 + 50, v.getHeight() / 2 + 50);
        // Resetting before the assertion means a failing check still leaves the image settings at
        // their defaults.
        click(R.id.action_imagedit_reset);
        // Red and blue must each be within 12 of green for the image to still count as grey; the
        // hex colour is the failure message.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.blue(c) - Color.green(c)) < 12);
    }

    @Test
    public void drawerTintsOnlyTheCheckedCameraAndRefreshesCameraThumbnails() throws Exception {
        drawer().openDrawer(GravityCompat.START, false);
        GridView cameras = activity.findViewById(R.id.cameraList);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the row that is not checked: row 1 when item 0 is checked, otherwise row 0.
        int unchecked = cameras.isItemChecked(0) ? 1 : 0;
        ColorFilter tint = ((ImageView) cameras.getChildAt(unchecked).findViewById(R.id.checkicon)).getColorFilter();
        // getColor is called by reflection; a transparent colour means the icon of an unchecked
        // camera is not tinted.
        assertEquals(Color.TRANSPARENT, (int) (Integer) PorterDuffColorFilter.class.getMethod("getColor").invoke(tint));

        // A one-element array lets the observer, an inner class, set the flag the lambda below
        // reads.
        boolean[] refreshed = {false};
        cameras.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        // Passes once the camera adapter reports a change, which a thumbnail refresh causes.
        waitFor(() -> refreshed[0]);
    }
}
