package com.ixsaza.leicaair.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import android.preference.PreferenceManager;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.MeasurementContext;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's way into the gallery: the app started from its launcher, the live screen's gallery
 * button, the started activity built from its intent. Files are written the way captures leave them
 * (album folder under DCIM, measurements under Documents).
 */
class GalleryHost {
    static ActivityController<? extends Activity> live;
    static ActivityController<? extends Activity> current;

    /** Ends the live screen of the last start, so that its timers stop before the next start. */
    static void end() {
        if (live != null) {
            live.destroy();
            live = null;
        }
    }

    /** A new start of the process: the app's singletons begin empty. */
    static void newProcess() throws Exception {
        end();
        LiveHost.forgetDeviceUtils();
        Field fetcher = ImageDecoderCache.class.getDeclaredField("mFetcher");
        fetcher.setAccessible(true);
        fetcher.set(ImageDecoderCache.getInstance(), null);
        clear(DrawingModel.class, "model");
        MeasurementUtils.measurementContext = new MeasurementContext();
        MeasurementUtils.applicationMode = ApplicationMode.LIVE;
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the app and taps the live screen's gallery button. */
    static GalleryActivity openGallery() throws Exception {
        newProcess();
        // A user who has started the app before: the camera drawer no longer opens by itself.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        live = LiveHost.startLauncher();
        Intent intent = clickMenu(live.get(), R.id.action_gallery);
        live.pause().stop();
        return start(GalleryActivity.class, intent);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().visible();
        current = c;
        return c.get();
    }

    /** Taps a toolbar item and returns the activity it starts (null when none). */
    static Intent clickMenu(Activity activity, int id) {
        drainStarted(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Drops the activities started so far, such as the permission request, so the next one is the next tap's. */
    static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts are not the next tap's
        }
    }

    static GridView grid(GalleryActivity gallery) {
        return laidOut(gallery.findViewById(R.id.grid_view));
    }

    static GridView albums(Activity activity) {
        return albums(activity.getWindow().getDecorView());
    }

    static GridView albums(View root) {
        return laidOut(root.findViewById(R.id.gridFolder));
    }

    static void tapItem(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        settle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** As the window lays it out. */
    private static GridView laidOut(GridView grid) {
        settle();
        return grid;
    }

    /** Runs what is due and the next frames (layout passes). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String album(String name) {
        return ImageFileUtils.getAlbumPath(name);
    }

    /** A JPEG of one colour, as a capture would leave it in the album. */
    static File jpeg(String album, String name, int w, int h, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(album(album), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    /** The image's measurement file with one red rectangle. */
    static File rectangle(String album, String image, String bounds) throws IOException {
        File f = new File(ImageFileUtils.getMeasurementFilePath(album, image));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><measurements number=\"1\">"
                    + "<measurement shape=\"RECTANGLE\"><bounds>" + bounds + "</bounds>"
                    + "<strokepaint-color>-65536</strokepaint-color><strokepaint-width>8</strokepaint-width>"
                    + "</measurement></measurements>").getBytes("UTF-8"));
        }
        return f;
    }

    static int pixel(String path, int x, int y) {
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    /** Runs the main looper until the condition holds, as the device would while threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        LiveHost.waitFor("the condition", 20000, condition);
    }
}
