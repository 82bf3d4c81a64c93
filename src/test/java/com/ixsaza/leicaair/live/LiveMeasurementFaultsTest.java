/*
 * Robolectric tests that drive the live screen's measurement and calibration panels in a landscape
 * 1280x800 configuration. Each test opens the screen with live(), runs a short sequence of panel
 * actions and reads the popup that results through popup(). Some tests then check a view in that
 * popup; others check the shared measurement state in MeasurementUtils.measurementContext or
 * MeasurementStatus. The calibration-mode test also registers and selects a camera server through
 * the DeviceUtils singleton.
 */
package com.ixsaza.leicaair.live;

import static com.ixsaza.leicaair.LiveHost.popup;
import static com.ixsaza.leicaair.measurement.MeasurementScreens.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.unknowncamera.UnknownCameraServer;
import com.ixsaza.leicaair.measurement.MeasurementStatus;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Mended faults of the measurement and calibration panels, seen on the live screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMeasurementFaultsTest {

    @Test
    public void calibrationButtonOpensTheTableAgainAfterTheMeasurementPanel() throws Exception {
        LeicaAirActivityBase activity = live();
        // The calibration button is looked up while its panel is expanded, and the reference is
        // kept for use after another panel has been opened.
        View button = expand(activity, R.id.calibrationSetUp).findViewById(R.id.action_edit_calibration);
        // Expanding the measurement panel between finding the button and clicking it is the step
        // under test. The button found earlier must still open the calibration table.
        expand(activity, R.id.measurement);
        button.performClick();
        // The table is recognised by its add button. A null result here means the click opened no
        // calibration table.
        assertNotNull(popup().findViewById(R.id.addCalibration));
    }

    @Test
    public void colourPickerReopensWithTheTextColour() throws Exception {
        LeicaAirActivityBase activity = live();
        expand(activity, R.id.measurement);
        // No shape selected: the colours are those of the next shapes.
        activity.processCommand(R.drawable.ic_action_edit);
        popup().findViewById(R.id.toggleText).performClick();
        popup().findViewById(R.id.viewSelectWhiteColor).performClick();

        // The picker is reopened. Toggling to line and then back to text must show the white
        // chosen earlier as the old colour, not the line colour.
        activity.processCommand(R.drawable.ic_action_edit);
        View picker = popup();
        picker.findViewById(R.id.toggleLine).performClick();
        picker.findViewById(R.id.toggleText).performClick();
        // The old-colour swatch is read through its background, which is assumed to be a
        // ColorDrawable.
        assertEquals(Color.WHITE, ((ColorDrawable) picker.findViewById(R.id.ambilwarna_oldColor).getBackground()).getColor());
    }

    @Test
    public void displayOptionsWorkWithAScaleBarColourOutsideTheirFour() throws Exception {
        LeicaAirActivityBase activity = live();
        expand(activity, R.id.measurement);
        // The colour is set straight on the shared display option, before the options popup opens,
        // so the popup starts from a value it did not set itself.
        MeasurementUtils.measurementContext.getDisplayOption().setScaleBarColor(Color.BLUE);
        activity.processCommand(R.drawable.ic_action_display_option);
        popup().findViewById(R.id.isShowLineSize).performClick();
        // The size toggle must still reach the shared option and leave line sizes hidden.
        assertFalse(MeasurementUtils.measurementContext.getDisplayOption().getIsLineShowSize());
    }

    @Test
    public void calibrationChooserHintsWhenThereIsNoCalibration() throws Exception {
        LeicaAirActivityBase activity = live();
        ((CameraPreview) view(activity)).chooseCalibration(activity.findViewById(R.id.action_live), null);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.noCalibration).getVisibility());
    }

    @Test
    public void calibrationStaysOffForAnUnknownCamera() throws Exception {
        LeicaAirActivityBase activity = live();
        DeviceUtils devices = DeviceUtils.getInstance();
        // The unknown server points at loopback, so nothing real answers it.
        UnknownCameraServer unknown = new UnknownCameraServer(new CameraServerInfo("Lab", "127.0.0.1", "8085", "/", true));
        devices.addCameraServer(unknown);
        // The server is selected by its position in the DeviceUtils list.
        devices.setCameraServer(devices.getCameraServerList().indexOf(unknown));
        // The wait lets the selection take effect before isUnknownCamera is read.
        settle(300);
        assertTrue(devices.isUnknownCamera());
        expand(activity, R.id.calibrationSetUp);
        // Expanding the calibration panel for an unknown camera must not switch the mode to the
        // calibration bar.
        assertNotEquals(MeasurementType.CALIBRATION_BAR, MeasurementStatus.CurrentMode);
    }
}
