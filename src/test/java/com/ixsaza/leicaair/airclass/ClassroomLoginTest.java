package com.ixsaza.leicaair.airclass;

import android.app.Activity;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.ixsaza.leicaair.airclass.ClassroomHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
public class ClassroomLoginTest {
    ActivityController<? extends Activity> app;
    StandIn server;

    @After
    public void tearDown() throws Exception {
        stopApp(app);
        if (server != null) server.close();
    }

    @Test
    public void logsInAsViewerAndOut() throws Exception {
        server = new StandIn("--usertype", "2", "--name", "Room 1");
        app = startApp();
        Activity activity = app.get();
        typeServerAddress(activity, "127.0.0.1:" + server.port);
        waitFor("server listed", 10000, () -> classroom().isServerAvailable());
        login(activity, 0, "Demo Camera 1", "Ann", "pw");
        waitFor("login", 10000, () -> classroom().isLogin());
        waitFor("toast", 5000, () -> lastToast().equals("Login successfully to Room 1"));
        assertTrue(server.printed("\"user\":\"Demo Camera 1\",\"displayname\":\"Ann\",\"password\":\"pw\""));
        waitFor("lite mode", 5000, () -> DeviceUtils.getInstance().isLiteMode());
        assertEquals("Airclass - Ann (Demo Camera 1)", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.login).performClick();
        waitFor("logout", 5000, () -> lastToast().equals("Logout from Demo Camera 1 successfully"));
        waitFor("server saw logout", 5000, () -> server.printed("client gone"));

        // The typed address is kept: after a restart it is shown and pinged again.
        stopApp(app);
        app = startApp();
        openDrawer(app.get());
        waitFor("server listed again", 10000, () -> classroom().isServerAvailable());
        app.get().findViewById(R.id.btnOperationMode).performClick();
        assertEquals("127.0.0.1:" + server.port, ((TextView) popup().findViewById(R.id.txtclassRoomServer)).getText().toString());
    }
}
