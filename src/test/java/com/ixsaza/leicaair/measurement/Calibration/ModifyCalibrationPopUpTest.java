/*
 * Tests the modify-calibration popup opened from a CalibrationPopUp over two saved calibrations.
 * The test sets popup fields directly and presses OK twice. The first press uses another
 * calibration's name and must be refused, leaving the modify status MODIFYING. The second press
 * uses a new name and a unit chosen from the unit popup. It must store the name, length, unit and
 * a magnification derived from the calibration bar length, mark the button "Complete" and write
 * the result to the temporary calibration file.
 */
package com.ixsaza.leicaair.measurement.Calibration;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.MeasurementTestHost;
import com.ixsaza.leicaair.measurement.serialization.SingleCalibrationSettingSerializer;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModifyCalibrationPopUpTest {

    @Test
    public void okTakesTheMagnificationFromTheCalibrationLineAndCompletesTheModification() throws Exception {
        MeasurementTestHost.HostActivity activity = MeasurementTestHost.setUp();
        ArrayList<CalibrationSettings> list = new ArrayList<>();
        // Two calibrations with different names are saved with ALWAYS_ASK, so "@10X" is available
        // as a name clash.
        list.add(new CalibrationSettings("@4X", 4, "1", "mm", false, Color.GREEN));
        list.add(new CalibrationSettings("@10X", 10, "1", "mm", false, Color.GREEN));
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        deviceUtils.saveCalibration(deviceUtils.getCalibrationFilePath(), list, CalibrationOption.ALWAYS_ASK);
        ImageButton calibrationButton = new ImageButton(activity);
        CalibrationPopUp calibrationPopUp = new CalibrationPopUp(activity, calibrationButton, activity.view, list, null);
        // The first entry, "@4X", is selected by setting the package-visible field before modify
        // is clicked.
        calibrationPopUp._currentSelectedIndex = 0;
        calibrationPopUp._modifyCalibration.performClick();
        ModifyCalibrationPopUp modifyPopUp = calibrationPopUp._modifyCalibrationPopUp;
        // OK is found from the root view of the name field, because it belongs to the same popup
        // layout.
        View okButton = modifyPopUp._editName.getRootView().findViewById(R.id.btnOk);
        // The bar length is read before any edit; the expected magnification below is computed
        // from it.
        int calibrationBarLength = DrawingModel.getInstance().getCalibrationBarLength();

        // Another calibration's name is refused and the popup stays in the modify state.
        modifyPopUp._editName.setText("@10X");
        modifyPopUp._editLength.setText("2");
        okButton.performClick();
        assertEquals(CalibrationModifyStatus.MODIFYING, MeasurementUtils.measurementContext.getCalibrationModifyStatus());
        // After the refusal the current calibration must still be named "@4X".
        assertEquals("@4X", calibrationPopUp.getCurrentCalibrationSettings().getName());

        modifyPopUp._editName.setText("@5X");
        // The unit is picked from the chooser that opens under the unit field.
        modifyPopUp._editUnit.performClick();
        LiveHost.popup().findViewById(R.id.umUnit_Button).performClick();
        okButton.performClick();
        CalibrationSettings modified = calibrationPopUp.getCurrentCalibrationSettings();
        assertEquals("@5X", modified.getName());
        assertEquals("2", modified.getLength());
        assertEquals("\u00b5m", modified.getUnit());
        // The magnification must equal CalibrationConversionUtil.getMagnification for length 2,
        // the bar length read earlier and µm, to within 1e-9.
        assertEquals(CalibrationConversionUtil.getMagnification(2, calibrationBarLength, "\u00b5m"), modified.getMagnification(), 1e-9);
        assertEquals(CalibrationModifyStatus.COMPLETED, MeasurementUtils.measurementContext.getCalibrationModifyStatus());
        // The calibration button's tag is how completion shows on the button itself.
        assertEquals("Complete", calibrationButton.getTag());
        // The modified entry is also written alone to the temporary calibration file, where its
        // name must be "@5X".
        assertEquals("@5X", SingleCalibrationSettingSerializer.loadCalibrationSettings(deviceUtils.getTempCalibrationFilePath()).getName());
    }
}
