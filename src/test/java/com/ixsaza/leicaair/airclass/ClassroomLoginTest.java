package com.ixsaza.leicaair.airclass;

import android.app.Activity;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClassroomLoginTest extends ClassroomHost {
    @Test
    public void logsInAsViewerAndOut() throws Exception {
        // The toast awaited next names "Room 1", the value given after --name.
        loginAs("Demo Camera 1", "Ann", "pw", "--usertype", "2", "--name", "Room 1");
        waitFor("toast", 5000, () -> lastToast().equals("Login successfully to Room 1"));
        // The login JSON the app sent must appear in the server's output with these keys in this
        // order.
        assertTrue(server.printed("\"user\":\"Demo Camera 1\",\"displayname\":\"Ann\",\"password\":\"pw\""));
        waitFor("lite mode", 5000, () -> DeviceUtils.getInstance().isLiteMode());
        // The title joins the display name and the user: "Airclass - Ann (Demo Camera 1)".
        assertEquals("Airclass - Ann (Demo Camera 1)", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());

        // Read before logging out, so that the logout command can be matched against this cookie.
        String cookie = classroom().getAirClassClient().getCookie();
        activity.findViewById(R.id.login).performClick();
        waitFor("logout", 5000, () -> lastToast().equals("Logout from Demo Camera 1 successfully"));
        // Both the commandID 3 message carrying the cookie and the disconnect must show in the
        // server output.
        waitFor("server saw logout", 5000, () -> server.printed("recv {\"commandID\":3,\"cookie\":\"" + cookie + "\"}") && server.printed("client gone"));

        // The typed address is kept for the next start.
        stopApp(app);
        app = startApp();
        app.get().findViewById(R.id.btnOperationMode).performClick();
        assertEquals("127.0.0.1:" + server.port, ((TextView) popup().findViewById(R.id.txtclassRoomServer)).getText().toString());
    }

    @Test
    public void refusedLoginShowsItsMessageAndDroppedConnectionLogsOut() throws Exception {
        // Usertype 3 with a password, so that the first attempt with "wrong" is refused.
        server = new StandIn("--usertype", "3", "--password", "secret");
        app = startApp();
        Activity activity = app.get();
        typeServerAddress(activity, "127.0.0.1:" + server.port);
        // Logging in needs the typed server to be listed first.
        waitFor("server listed", 10000, () -> classroom().isServerAvailable());
        login(activity, 0, "Scope 1", "Tom", "wrong");
        waitFor("refused", 10000, () -> lastToast().equals("Login failed: Wrong password for Scope 1"));
        assertTrue(!classroom().isLogin());

        login(activity, 0, "Scope 1", "Tom", "secret");
        waitFor("login", 10000, () -> classroom().isLogin());
        waitFor("teacher title", 5000, () -> ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString().equals("Airteach - Tom (I am teacher!!!)"));
        // The viewer case ends in lite mode; the teacher case must not.
        assertTrue(!DeviceUtils.getInstance().isLiteMode());

        // Closing the server drops the connection, which must end in the same logout toast.
        server.close();
        waitFor("logged out", 10000, () -> lastToast().equals("Logout from Scope 1 successfully") && !classroom().isLogin());
    }

    @Test
    public void missingHeartbeatLogsOut() throws Exception {
        loginAs("Scope 1", "Tom", "", "--heartbeat", "0");
        String cookie = classroom().getAirClassClient().getCookie();
        // The server sends a heartbeat with flag 0, and the app must reply with flag 1.
        server.type("{\"commandID\":23,\"flag\":0}");
        waitFor("heartbeat answered", 5000, () -> server.printed("recv {\"commandID\":23,\"flag\":1}"));
        // No heartbeat follows: the app logs itself out after 15 s.
        waitFor("logged out", 25000, () -> lastToast().equals("Logout from Scope 1 successfully") && !classroom().isLogin());
        waitFor("server saw logout", 5000, () -> server.printed("recv {\"commandID\":3,\"cookie\":\"" + cookie + "\"}") && server.printed("client gone"));
    }
}
