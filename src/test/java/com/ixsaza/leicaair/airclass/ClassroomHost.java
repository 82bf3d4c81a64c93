package com.ixsaza.leicaair.airclass;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test's side of the classroom: the stand-in server (stubs/classroom) as a child process on a
 * free loopback port, and the app started from its launcher with a fresh DeviceUtils. The classroom
 * test classes extend it: both are stopped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
public abstract class ClassroomHost extends LiveHost {
    ActivityController<? extends Activity> app;
    Activity activity;
    StandIn server;

    @After
    public void tearDown() throws Exception {
        stopApp(app);
        if (server != null) server.close();
    }

    /** The stand-in server process; what it received and sent is collected from its output. */
    public static class StandIn implements AutoCloseable {
        final Process process;
        final OutputStream typed;
        public final int port;
        public final int httpPort;
        final List<String> output = new ArrayList<>();

        public StandIn(String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/classroom/ClassroomStandIn.java", "--port", "0"));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            typed = process.getOutputStream();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String[] first = out.readLine().split(" ");
            port = Integer.parseInt(first[3]);
            httpPort = Integer.parseInt(first[5]);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (output) {
                            output.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** A teacher's command typed on the stand-in's standard input. */
        public void type(String json) throws Exception {
            typed.write((json + "\n").getBytes(StandardCharsets.UTF_8));
            typed.flush();
        }

        public boolean printed(String text) {
            synchronized (output) {
                for (String line : output) {
                    if (line.contains(text)) return true;
                }
                return false;
            }
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }

    public static ActivityController<? extends Activity> startApp() throws Exception {
        forgetDeviceUtils();
        return LiveHost.startLauncher();
    }

    /** Logs out and stops what the app left running, so the next test starts clean. */
    public static void stopApp(ActivityController<? extends Activity> app) throws InterruptedException {
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        if (deviceUtils == null) return;
        deviceUtils.getAirClassManager().onLogout();
        deviceUtils.getAirClassManager().enableHeartBeatMonitoring(false);
        deviceUtils.getAirClassManager().enableAnnotationPulling(false);
        // Discovery starts 10 ms after the drawer opens; once started it is stopped, freeing UDP port 8086.
        runClocked(200);
        ((BonjourDiscovery) deviceUtils.getBonjourDiscovery()).Stop(true);
        ((BonjourDiscovery) deviceUtils.getBonjourDiscoveryAirTeach()).Stop(true);
        runClocked(100);
        if (app != null) app.pause().stop().destroy();
    }

    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return "";
        return ((TextView) toast.getView().findViewById(R.id.toast_layout_id)).getText().toString();
    }

    /** Opens the drawer as a user does, which starts discovery (closing it first, without animation). */
    public static void openDrawer(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
    }

    /** The address typed in the drawer's system options, as a user types it. */
    public static void typeServerAddress(Activity activity, String address) {
        activity.findViewById(R.id.btnOperationMode).performClick();
        View options = popup();
        ((TextView) options.findViewById(R.id.txtclassRoomServer)).setText(address);
        options.findViewById(R.id.btnOk).performClick();
    }

    /** Fills the login popup from the drawer's login button, picks the server at index and submits. */
    public static void login(Activity activity, int serverIndex, String user, String display, String password) {
        activity.findViewById(R.id.login).performClick();
        View login = popup();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.txtDisplayName)).setText(display);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        ListView servers = login.findViewById(R.id.serverList);
        servers.performItemClick(null, serverIndex, serverIndex);
        login.findViewById(R.id.btnSubmit).performClick();
    }

    /** The stand-in started with its arguments and the app started, the server's address typed and the user logged in. */
    void loginAs(String user, String display, String password, String... standInArgs) throws Exception {
        server = new StandIn(standInArgs);
        app = startApp();
        activity = app.get();
        typeServerAddress(activity, "127.0.0.1:" + server.port);
        waitFor("server listed", 10000, () -> classroom().isServerAvailable());
        login(activity, 0, user, display, password);
        waitFor("login", 10000, () -> classroom().isLogin());
    }

    public static AirClassManager classroom() {
        return DeviceUtils.getInstance().getAirClassManager();
    }
}
