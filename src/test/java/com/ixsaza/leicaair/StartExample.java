/*
 * Starts the app as the launcher does, on a 1280 x 800 landscape screen with native graphics, and
 * does what a user does on first launch. It then lets the app run for a few seconds on the real
 * clock, saves the whole window to a PNG and prints which main views are shown. It asserts
 * nothing; the output is there to be read.
 */
package com.ixsaza.leicaair;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does and lets the demo camera run; saves a screenshot to
 * target/start-screenshot.png. Not part of the plain test run:
 * mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Activity activity = LiveHost.startLauncher().get();
        // The first second lets start-up post the policy dialog and open the drawer on the wall
        // clock.
        LiveHost.runClocked(1000);
        // The user's part on first launch: agree to the privacy policy, tick FPS in the drawer that opened
        // itself, close the drawer.
        Dialog policy = ShadowDialog.getLatestDialog();
        // The dialog is clicked only if one is showing, so a launch that asks nothing still goes
        // on.
        if (policy instanceof AlertDialog && policy.isShowing())
            ((AlertDialog) policy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.isShowFps).performClick();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Three more seconds let the demo camera deliver frames and the FPS indicator fill in
        // before the window is drawn.
        LiveHost.runClocked(3000);

        // The decor view covers the toolbar, drawer and content, so the picture shows the whole
        // window.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: " + activity.getClass().getName());
        // The title is read from the support action bar, so this cast holds only while the
        // launcher activity is an AppCompatActivity.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.my_toolbar, R.id.liveview, R.id.galleryview, R.id.navigation_drawer,
                R.id.fps_indicator}) {
            View v = activity.findViewById(id);
            // A view counts as shown only if it exists and it and all its parents are visible; a
            // null lookup prints "not shown" instead of failing.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (v != null && v.isShown() ? "shown" : "not shown"));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
