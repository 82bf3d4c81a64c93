/*
 * Records four 64x48 frames through VideoRecordingHelper into an mp4, checks the progress times
 * reported to the activity, reads the file back with FFmpegFrameGrabber, and checks the cases in
 * which initVideoRecorder opens nothing. The activity is set as the context of a bare DeviceUtils
 * singleton before each test and cleared after it; the test expects the progress reports to arrive
 * there. The calls follow an order: enable, init with the frame size, record frames, then disable
 * to stop.
 */
package com.ixsaza.leicaair.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.VideoRecording.VideoRecorderFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps each progress time in the order it arrives; the measurement hooks do nothing and it
     * has no measurement view.
     */
    static class ProgressActivity extends LeicaAirActivityBase {
        List<Long> progress = new ArrayList<>();

        @Override
        public void onVideoRecordingProgressUpdated(long time) {
            progress.add(time);
        }

        @Override
        public IMeasurementView getMeasurementView() {
            return null;
        }

        @Override
        protected void createTool(MeasurementType measurementType, View.OnTouchListener touchListener) {
        }

        @Override
        protected void destroyTool() {
        }
    }

    /**
     * Built with new rather than through Robolectric, so no lifecycle method runs; it serves only
     * as a context and as a sink for progress.
     */
    ProgressActivity activity = new ProgressActivity();

    @Before
    public void registerActivity() throws Exception {
        // The full getInstance(Context) starts discovery and camera servers, so only the activity
        // is registered here.
        Constructor<DeviceUtils> constructor = DeviceUtils.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DeviceUtils._instance = constructor.newInstance();
        DeviceUtils._instance._context = activity;
    }

    @After
    public void unregisterActivity() {
        // Clearing the static singleton keeps this bare instance out of later tests in the same
        // JVM.
        DeviceUtils._instance = null;
    }

    @Test
    public void recordingWritesMp4AndReportsProgressInMicroseconds() throws Exception {
        assertTrue(VideoRecorderFactory.supportVideoRecording());
        String path = new File(tmp.getRoot(), "VID_test.mp4").getPath();
        VideoRecordingHelper helper = new VideoRecordingHelper();
        helper.setCaptureVideo(true);
        // Recording has to be enabled before initVideoRecorder, or it opens nothing, as the second
        // half of the test shows.
        helper.enableVideoRecording(true);
        helper.initVideoRecorder(path, 64, 48);
        assertTrue(helper.isCapturingVideo());

        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 4; i++) {
            // The four frames differ in red (0, 60, 120 and 180), so each one the encoder gets is
            // a different image.
            frame.eraseColor(Color.rgb(60 * i, 100, 200));
            helper.recordVideoFrame(frame);
        }
        // Switching recording off also stops the capture, so both flags then read false.
        helper.enableVideoRecording(false);
        assertFalse(helper.isCapturingVideo());
        assertFalse(helper.isVideoRecordingEnabled());

        // Four frames at 30 frames per second cover at least 133333 microseconds.
        assertEquals(4, activity.progress.size());
        assertTrue(activity.progress.get(3) >= 133333);

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.start();
        assertEquals(64, grabber.getImageWidth());
        assertEquals(48, grabber.getImageHeight());
        int frames = 0;
        // grabImage gives null at the end of the stream, so this loop counts every video frame
        // that was written.
        while (grabber.grabImage() != null) {
            frames++;
        }
        grabber.close();
        assertEquals(4, frames);

        // After a stop the next live frame opens nothing, and a file that cannot be opened
        // switches recording off.
        helper.initVideoRecorder(path, 64, 48);
        assertFalse(helper.isCapturingVideo());
        helper.enableVideoRecording(true);
        // The test never creates the folder missing, so the file can't be opened at this path.
        helper.initVideoRecorder(new File(tmp.getRoot(), "missing/VID.mp4").getPath(), 64, 48);
        assertFalse(helper.isCapturingVideo());
        assertFalse(helper.isVideoRecordingEnabled());
    }
}
