/*
 * Robolectric tests of the picture-insert tool of the measurement panel on the full-screen viewer,
 * and of the file picker it opens. insert expands the measurement panel, runs the picture command
 * and returns the picker request that the command started. The tests then check where the
 * placeholder shape lands, that a cancelled result removes it without any error log mentioning an
 * Exception, and which entries the picker lists. The placement check runs once on a fresh viewer
 * and once after the activity has been recreated.
 */
package com.ixsaza.leicaair.gallery;

import static com.ixsaza.leicaair.measurement.MeasurementScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.MeasurementJobs;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImagePickerFileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;

/** Mended faults of the picture tool and its picker, seen on the full-screen viewer. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMeasurementFaultsTest {

    /**
     * Returns the request, so a test can answer it with receiveResult or start the picker from its
     * intent.
     */
    static ShadowActivity.IntentForResult insert(LeicaAirActivityBase viewer) throws Exception {
        expand(viewer, R.id.measurement);
        viewer.processCommand(R.drawable.ic_action_picture);
        return shadowOf(viewer).getNextStartedActivityForResult();
    }

    @Test
    public void placeholderLandsInTheZoomedInView() throws Exception {
        placeholderLandsInTheZoomedInView(viewer());
    }

    /** The same in a viewer turned round, which is made again in place of the first. */
    @Test
    public void placeholderLandsInTheZoomedInViewOfATurnedViewer() throws Exception {
        ActivityController<ImageFullScreenActivity> viewer = Robolectric.buildActivity(ImageFullScreenActivity.class, viewerIntent(live(), picture())).setup().visible();
        settle(500);
        // Recreate replaces the activity, so viewer.get() afterwards returns the new instance,
        // which the check then uses.
        viewer.recreate();
        settle(500);
        placeholderLandsInTheZoomedInView(viewer.get());
    }

    /**
     * Two taps near the lower right corner with the hand tool, then the picture is inserted. The
     * placeholder's bounds, mapped by the image matrix into screen pixels, must lie within the
     * 1280 by 800 screen.
     */
    static void placeholderLandsInTheZoomedInView(LeicaAirActivityBase viewer) throws Exception {
        expand(viewer, R.id.measurement);
        viewer.findViewById(R.id.action_hand).performClick();
        MeasurementJobs.tap(viewer, 1100, 750, 0);
        MeasurementJobs.tap(viewer, 1100, 750, 150);
        insert(viewer);
        // mapRect works in place, so it maps a new RectF rather than the shape's bounds.
        RectF shown = new RectF(last().getBounds());
        ((com.ixsaza.common.view.interfacing.IImageView) view(viewer)).getImageMatrix().mapRect(shown);
        assertTrue(shown.toString(), shown.left >= 0 && shown.top >= 0 && shown.right <= 1280 && shown.bottom <= 800);
    }

    @Test
    public void cancellingThePickerRemovesThePlaceholder() throws Exception {
        LeicaAirActivityBase viewer = viewer();
        ShadowActivity.IntentForResult request = insert(viewer);
        assertTrue(last() instanceof ImageDrawable);
        // A cancel arrives with null data; the placeholder shape must then be gone.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(last());
        // Any error-level log whose message contains Exception fails the test and shows that
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.type == Log.ERROR && item.msg.contains("Exception"));
        }
    }

    @Test
    public void pickerListsPicturesOnlyAndForgetsTheChoiceInAnotherFolder() throws Exception {
        LeicaAirActivityBase viewer = viewer();
        File album = new File(ImageFileUtils.imageRoot());
        // A text file and a folder of eight pictures in the image root, to check what the picker
        // lists and what happens on entering a folder.
        new File(album, "notes.txt").createNewFile();
        File sub = new File(album, "sub");
        sub.mkdirs();
        for (int i = 0; i < 8; i++) {
            new File(sub, i + ".jpg").createNewFile();
        }
        ImagePickerFileDialog picker = Robolectric.buildActivity(ImagePickerFileDialog.class, insert(viewer).intent).setup().visible().get();
        int subRow = -1, pictureRow = -1;
        for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
            String name = (String) ((HashMap<?, ?>) picker.getListAdapter().getItem(i)).get("key");
            assertNotEquals("notes.txt", name);
            // Keeps the row of the folder and the last row ending in .jpg; either stays -1 if no
            // such row is listed.
            subRow = name.equals("sub") ? i : subRow;
            pictureRow = name.endsWith(".jpg") ? i : pictureRow;
        }
        // A picture chosen here, then the folder is entered.
        picker.getListView().performItemClick(null, pictureRow, pictureRow);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.btnSelect).getVisibility());
        picker.getListView().performItemClick(null, subRow, subRow);
        settle(100);
        frame(picker);
        // The choice made in the parent folder is dropped once the folder is entered, so the
        // select button is hidden again.
        assertEquals(View.GONE, picker.findViewById(R.id.btnSelect).getVisibility());
    }
}
