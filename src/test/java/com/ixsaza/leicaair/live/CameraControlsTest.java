package com.ixsaza.leicaair.live;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.MeasurementJobs;
import com.ixsaza.leicaair.measurement.MeasurementScreens;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** The image-edit panel against the stand-in: auto exposure, a parameter dragged, saved and restored per calibration, white balance, reset. */
public class CameraControlsTest extends CameraHost {

    void drag(View view, float dx, float dy) throws Exception {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in of the kind added by hand, its camera shown and the image-edit panel open. */
    void showControls(int kind, String cameraName) throws Exception {
        addStandIn(kind);
        click(activity, R.id.cameraServerList, "Stand-in Camera");
        waitFor("its cameras", 10000, () -> row(activity, R.id.cameraList, cameraName) != null);
        click(activity, R.id.cameraList, cameraName);
        waitFor("stand-in frames", 15000, () -> frames() > 3 && frameWidth() == 320);
        openImageEdit();
        // The screen shows the live view once, as a device renders it.
        shot((View) DeviceUtils.getInstance().getLiveImageViewer());
    }

    @Test
    public void exposureGainSavedAndRestoredPerCalibrationAndReset() throws Exception {
        showControls(2, "Stand-in Camera");
        // The id_prod "ICC50 W" picks the ICC50 calibrations; the user's choice is @10X.
        waitFor("ICC50 calibrations", 5000, () -> DeviceUtils.getInstance().getCalibrationFile().equals(DeviceUtils.ICC50Calibration_File_Name)
                && MeasurementUtils.measurementContext.getCalibrationSettingsList().stream().anyMatch(c -> c.getName().equals("@10X")));
        for (CalibrationSettings c : MeasurementUtils.measurementContext.getCalibrationSettingsList()) c.setIsSelected(c.getName().equals("@10X"));
        android.widget.CompoundButton ae = activity.findViewById(R.id.action_imagedit_ae);
        do {
            ae.performClick();
            waitFor("auto exposure follows its button", 5000, () -> get("ae").equals("{\"ae\":" + (ae.isChecked() ? 1 : 0) + "}"));
        } while (ae.isChecked());

        drag(activity.findViewById(R.id.camera_preview), 4, 200);
        waitFor("gain lowered", 5000, () -> !get("gain").equals("{\"gain\":20}"));
        File saved = new File(ImageFileUtils.getCalibratedCameraSettingsFilePath("Stand-in Camera", "@10X"));
        waitFor("gain saved for @10X", 5000, () -> read(saved).contains("<gain>1") && !read(saved).contains("<gain>200<"));

        String lowered = get("gain");
        activity.findViewById(R.id.action_imagedit_reset).performClick();
        waitFor("factory settings", 5000, () -> get("gain").equals("{\"gain\":20}") && get("ae").equals("{\"ae\":1}"));

        // Setting @10X again in the calibration table brings back the gain saved for it.
        MeasurementScreens.expand(activity, R.id.calibrationSetUp);
        View table = popup();
        int row = MeasurementUtils.measurementContext.getCalibrationSettingsList().indexOf(
                MeasurementUtils.measurementContext.getCalibrationSettingsList().stream().filter(c -> c.getName().equals("@10X")).findFirst().get());
        MeasurementJobs.row(table, row).performClick();
        table.findViewById(R.id.setCalibration).performClick();
        waitFor("gain restored for @10X", 5000, () -> get("gain").equals(lowered));
    }

    /** Auto white balance reads the gains, lets the camera settle them, then turns itself off. */
    @Test
    public void autoWhiteBalanceSettlesTheGainsAndTurnsOff() throws Exception {
        showControls(2, "Stand-in Camera");
        camera.put("red", 400);
        android.widget.CompoundButton awb = activity.findViewById(R.id.action_imagedit_awb_all);
        awb.performClick();
        waitFor("auto white balance on", 5000, () -> get("awb").equals("{\"awb\":1}"));
        waitFor("gains settled and auto white balance off", 20000, () -> get("awb").equals("{\"awb\":0}") && !awb.isChecked());
        int red = Integer.parseInt(get("red").replaceAll("\\D", ""));
        org.junit.Assert.assertTrue("red " + red, Math.abs(red - 1024) <= 10);
    }

    /** A region dragged on the live view in white-balance mode sets the camera's red, green and blue gains. */
    @Test
    public void whiteBalanceFromARegion() throws Exception {
        showControls(2, "Stand-in Camera");
        activity.findViewById(R.id.action_imagedit_awb_roi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drag(activity.findViewById(R.id.camera_preview), 60, 40);
        waitFor("gains from the region", 10000, () -> !(get("red") + get("green") + get("blue")).equals("{\"red\":1024}{\"green\":1024}{\"blue\":1024}"));
    }

    /** Reset on a DMshare camera is its own PUT reset, which brings back the camera's defaults. */
    @Test
    public void dmshareResetBringsBackItsDefaults() throws Exception {
        showControls(1, "Cam A");
        get("ae?v=0");
        activity.findViewById(R.id.action_imagedit_reset).performClick();
        waitFor("defaults back", 5000, () -> get("camstate").contains("\"ae\":true"));
    }

    String get(String tag) {
        return camera.get(tag);
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
