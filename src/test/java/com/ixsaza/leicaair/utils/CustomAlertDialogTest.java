/*
 * Starts the launcher, adds the current camera server a second time, and checks that the dialog
 * this raises has a visible positive button that closes it.
 */
package com.ixsaza.leicaair.utils;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixsaza.leicaair.LiveHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
public class CustomAlertDialogTest {
    @Test
    public void theDuplicateCameraDialogHasAnOkThatCloses() throws Exception {
        ActivityController<?> controller = LiveHost.startLauncher();
        DeviceUtils device = DeviceUtils.getInstance();
        device.addCameraServer(device.getCameraServer());   // a camera of the same name again

        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // The button must exist and be on screen, not just the dialog.
        assertTrue(dialog.isShowing() && ok != null && ok.isShown());
        ok.performClick();
        // Runs the main looper so the dismissal the click posts has taken effect before isShowing
        // is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        // Tears the launcher down so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
