package com.ixsaza.leicaair.live;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test's side of a network camera: the stand-in (stubs/camera) as a child process on a free loopback port.
 * The network-camera test classes extend it: each test starts the app and its camera, and both are stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraHost extends LiveHost {
    /** The camera's address: on loopback, but not 127.0.0.1, which the app's demo camera claims as its own. */
    public static final String HOST = "127.0.0.2";
    /** The internal camera address that discovery probes (pom.xml): loopback too, apart from HOST's hand-added cameras. */
    public static final String INTERNAL = System.getProperty("internalCameraIp");

    ActivityController<? extends Activity> app;
    Activity activity;
    StandIn camera;

    @After
    public void tearDown() throws Exception {
        stopApp(app);
        if (camera != null) camera.close();
    }

    public static class StandIn implements AutoCloseable {
        final Process process;
        final String host;
        public final int port;

        public StandIn(int kind, String... args) throws Exception {
            this(HOST, kind, args);
        }

        public StandIn(String host, int kind, String... args) throws Exception {
            this.host = host;
            port = freePort(host);
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.awt.headless=true", "stubs/camera/CameraStandIn.java", "--host", host, "--port", "" + port, "--kind", "" + kind));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String first = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue("stand-in started: " + first, first != null && first.startsWith("camera stand-in"));
        }

        /** What the camera holds now, read as the app reads it. */
        public String get(String tag) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/" + tag).openConnection();
                try {
                    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    c.disconnect();
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A parameter set on the camera itself, as its own panel would. */
        public void put(String tag, int value) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/" + tag).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"" + tag + "\":" + value + "}").getBytes(StandardCharsets.UTF_8));
            c.getInputStream().readAllBytes();
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }

    /** A port that nothing listens on at the host's address now. */
    static int freePort(String host) throws java.io.IOException {
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName(host))) {
            return free.getLocalPort();
        }
    }

    /**
     * The launcher's activity with a fresh DeviceUtils, so no server of an earlier test is left, on a
     * device that has been up for a while (the app's clock starts near 0 under Robolectric).
     */
    public static ActivityController<? extends Activity> startApp() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int attempt = 1; ; attempt++) {
            forgetDeviceUtils();
            ActivityController<? extends Activity> app = LiveHost.startLauncher();
            // A thread left by an earlier test may ask for DeviceUtils before the activity makes
            // it, leaving one without a context: then the launch is done again.
            if (DeviceUtils.getInstance().getBonjourDiscovery() != null || attempt == 3) return app;
        }
    }

    public static void stopApp(ActivityController<? extends Activity> app) {
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        if (deviceUtils != null) {
            for (ICameraServer cs : deviceUtils.getCameraServerList()) cs.deactive();
            ((BonjourDiscovery) deviceUtils.getBonjourDiscovery()).Stop(true);
        }
        if (app != null) app.pause().stop().destroy();
        // What the app's threads posted runs now, while its DeviceUtils is still there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer as a user does, which starts discovery, and waits until its first probe of
     * the internal camera address (INTERNAL) is answered.
     */
    public static void openDrawer(Activity activity) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        BonjourDiscovery discovery = (BonjourDiscovery) DeviceUtils.getInstance().getBonjourDiscovery();
        Field first = BonjourDiscovery.class.getDeclaredField("isFirstTime");
        Field pending = BonjourDiscovery.class.getDeclaredField("_pendingCameraList");
        first.setAccessible(true);
        pending.setAccessible(true);
        waitFor("internal camera probed", 10000, () -> {
            try {
                return !first.getBoolean(discovery) && ((List<?>) pending.get(discovery)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The stand-in of the kind and the app started, the stand-in added by hand as "Bench" and listed as a server. */
    void addStandIn(int kind, String... args) throws Exception {
        camera = new StandIn(kind, args);
        app = startApp();
        activity = app.get();
        openDrawer(activity);
        addByHand(activity, "Bench", HOST + ":" + camera.port);
        waitFor("server listed", 10000, () -> server("Stand-in Camera") != null);
    }

    /** The drawer closed without animation and the toolbar's image-edit panel expanded. */
    void openImageEdit() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).getOptionsMenu().findItem(R.id.imageedit).expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's add button, then name and address typed and OK. */
    public static void addByHand(Activity activity, String name, String address) {
        activity.findViewById(R.id.btnAddServer).performClick();
        View dialog = popup();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editIP)).setText(address);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    public static ICameraServer server(String name) {
        return DeviceUtils.getInstance().getCameraServer(name);
    }

    /** The row of the drawer's server or camera grid that shows name, or null. */
    public static View row(Activity activity, int gridId, String name) {
        GridView grid = activity.findViewById(gridId);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ListObjectModel) grid.getItemAtPosition(i)).getName().equals(name)) {
                View row = grid.getAdapter().getView(i, null, grid);
                return row;
            }
        }
        return null;
    }

    public static void click(Activity activity, int gridId, String name) {
        GridView grid = activity.findViewById(gridId);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ListObjectModel) grid.getItemAtPosition(i)).getName().equals(name)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not in the drawer");
    }

    public static int frames() {
        return DeviceUtils.getInstance().getRefreshCounter().getFrameCounter();
    }

    public static int frameWidth() {
        return DeviceUtils.getInstance().getRefreshCounter().getSize().x;
    }
}
