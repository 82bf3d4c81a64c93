/*
 * Starts the launcher at 1280x800 landscape with LiveHost's surface-view shadow and checks that
 * the privacy policy dialog comes back on each restart until its positive button is pressed. The
 * count of shown dialogs is the measure: 2 after one restart, and still 2 after agreeing and
 * restarting.
 */
package com.ixsaza.leicaair.uibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixsaza.leicaair.LiveHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
public class PrivacyPolicyTest {
    @Test
    public void thePolicyShowsUntilTheUserAgrees() throws Exception {
        ActivityController<?> controller = LiveHost.startLauncher();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.recreate();      // not agreed yet: asked again
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(policy.isShowing());

        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work the click posts finishes before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();      // agreed: not asked again
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Tears the launcher down so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
