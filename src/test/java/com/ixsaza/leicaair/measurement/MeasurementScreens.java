package com.ixsaza.leicaair.measurement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.gallery.ImageFullScreenActivity;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The two screens the measurement panel works on, reached as a user reaches them: the live
 * screen from the launcher (its drawer closed), and the full-screen viewer started with the
 * intent the gallery builds for the first image of the current album. frame() draws the window
 * as the display would, which publishes the shown image's rectangle to the tools.
 */
public class MeasurementScreens {
    /** The name of the picture that picture() saves in the current album. */
    public static final String PICTURE_NAME = "IMG_20260101_120000.jpg";

    public static LeicaAirActivityBase live() throws Exception {
        // Each test is a fresh start of the app, as a new process would be.
        MeasurementUtils.measurementContext = new MeasurementContext();
        MeasurementUtils.applicationMode = ApplicationMode.LIVE;
        MeasurementUtils.ScaleBarUnit = "px";
        MeasurementUtils.ScaleBarLength = "1";
        MeasurementUtils.ScaleBarMagnification = 1.0;
        MeasurementUtils.IS_SELECT_ALL = false;
        MeasurementStatus.CurrentMode = MeasurementType.SELECTION;
        DrawingModel.model = null;
        Field controller = MeasurementController.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
        LeicaAirActivityBase activity = (LeicaAirActivityBase) LiveHost.startLauncher().get();
        settle(1500);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        settle(300);
        frame(activity);
        return activity;
    }

    /** Saves a 1000x800 picture in the current album, then opens it as the gallery does. */
    public static LeicaAirActivityBase viewer() throws Exception {
        LeicaAirActivityBase live = live();
        return viewer(live, picture());
    }

    public static LeicaAirActivityBase viewer(LeicaAirActivityBase live, File picture) throws Exception {
        LeicaAirActivityBase activity = Robolectric.buildActivity(ImageFullScreenActivity.class, viewerIntent(live, picture)).setup().visible().get();
        settle(500);
        frame(activity);
        return activity;
    }

    /** The intent the gallery builds to show picture full screen. */
    public static android.content.Intent viewerIntent(LeicaAirActivityBase live, File picture) {
        android.content.Intent intent = LeicaAirActivityBase.createActivityIntent(live.getBaseContext(), ImageFullScreenActivity.class);
        intent.putExtra("position", ImageFileUtils.getFilePaths(live).indexOf(picture.getAbsolutePath()));
        return intent;
    }

    public static File picture() throws Exception {
        File picture = new File(ImageFileUtils.imageRoot(), PICTURE_NAME);
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    public static void settle(long millis) throws InterruptedException {
        LiveHost.runClocked(millis);
    }

    public static void frame(Activity activity) {
        LiveHost.shot(activity.getWindow().getDecorView());
    }

    public static MenuItem item(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    /** Expands the menu item's panel as a tap on its icon does and gives the panel. */
    public static View expand(Activity activity, int id) throws InterruptedException {
        MenuItem item = item(activity, id);
        item.expandActionView();
        settle(100);
        return item.getActionView();
    }

    public static View view(LeicaAirActivityBase activity) {
        return (View) activity.getMeasurementView();
    }

    /** Down, moves through the points, up; drawn first so the tools see the shown image. */
    public static void drag(LeicaAirActivityBase activity, int... xy) {
        frame(activity);
        MeasurementTestHost.drag(view(activity), xy);
        frame(activity);
    }

    public static List<CustomShapeDrawable> drawn() {
        List<CustomShapeDrawable> result = new ArrayList<>();
        for (CustomShapeDrawable shape : DrawingModel.getInstance().getShapes()) {
            if (shape.measurementType() != com.ixsaza.leicaair.utils.MeasurementType.SCALEBAR
                    && shape.measurementType() != com.ixsaza.leicaair.utils.MeasurementType.CALIBRATION_BAR) {
                result.add(shape);
            }
        }
        return result;
    }

    public static CustomShapeDrawable last() {
        List<CustomShapeDrawable> shapes = drawn();
        return shapes.isEmpty() ? null : shapes.get(shapes.size() - 1);
    }
}
