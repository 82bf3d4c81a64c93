package com.ixsaza.leicaair.live;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** The image-edit panel against a kind-2 camera: auto exposure, a parameter dragged, saved per calibration, reset. */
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

    @Test
    public void exposureGainSavedPerCalibrationAndReset() throws Exception {
        camera = new StandIn(2);
        app = startApp();
        activity = app.get();
        openDrawer(activity);
        addByHand(activity, "Bench", HOST + ":" + camera.port);
        waitFor("server listed", 10000, () -> server("Stand-in Camera") != null);
        click(activity, R.id.cameraServerList, "Stand-in Camera");
        click(activity, R.id.cameraList, "Stand-in Camera");
        waitFor("stand-in frames", 15000, () -> frames() > 3 && frameWidth() == 320);
        // The id_prod "ICC50 W" picks the ICC50 calibrations; the user's choice is @10X.
        waitFor("ICC50 calibrations", 5000, () -> DeviceUtils.getInstance().getCalibrationFile().equals(DeviceUtils.ICC50Calibration_File_Name)
                && MeasurementUtils.measurementContext.getCalibrationSettingsList().stream().anyMatch(c -> c.getName().equals("@10X")));
        for (CalibrationSettings c : MeasurementUtils.measurementContext.getCalibrationSettingsList()) c.setIsSelected(c.getName().equals("@10X"));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.findItem(R.id.imageedit).expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.CompoundButton ae = activity.findViewById(R.id.action_imagedit_ae);
        do {
            ae.performClick();
            waitFor("auto exposure follows its button", 5000, () -> get("ae").equals("{\"ae\":" + (ae.isChecked() ? 1 : 0) + "}"));
        } while (ae.isChecked());

        // The screen shows the live view once, as a device renders it.
        View live = (View) DeviceUtils.getInstance().getLiveImageViewer();
        live.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(live.getWidth(), live.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        drag(activity.findViewById(R.id.camera_preview), 4, 200);
        waitFor("gain lowered", 5000, () -> !get("gain").equals("{\"gain\":20}"));
        File saved = new File(ImageFileUtils.getCalibratedCameraSettingsFilePath("Stand-in Camera", "@10X"));
        waitFor("gain saved for @10X", 5000, () -> read(saved).contains("<gain>1") && !read(saved).contains("<gain>200<"));

        activity.findViewById(R.id.action_imagedit_reset).performClick();
        waitFor("factory settings", 5000, () -> get("gain").equals("{\"gain\":20}") && get("ae").equals("{\"ae\":1}"));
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
