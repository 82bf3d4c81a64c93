/*
 * Tests how the app finds classroom servers: through NSD, whose found, resolved and lost callbacks
 * the test fires itself, and through UDP announcements from a StandIn process. Each test reopens
 * the drawer to start discovery, feeds services, and reads the result from the manager's list and
 * from the login popup. The last test checks that a login still goes to the chosen server after an
 * announcement rebuilds that server's entry while the popup is open.
 */
package com.ixsaza.leicaair.airclass;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ListView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ClassroomFindTest extends ClassroomHost {
    /**
     * The discovery listeners are looked up under this type, so found and lost reach only
     * listeners registered for it.
     */
    static final String TYPE = "_leicaairteachtcp._tcp";

    /** Opens the drawer anew (NSD discovery starts at most every 3 s, counted in whole seconds) and waits for the classroom discovery. */
    ShadowNsdManager reopenDrawer(Activity activity) throws Exception {
        // 4.1 s clears the 3 s spacing even when the elapsed time is counted in whole seconds.
        runClocked(4100);
        // The app's discovery binds UDP port 8086 once per opening; another program on this host may hold it a while.
        waitFor("UDP port 8086 free", 60000, () -> {
            // Binding and at once closing a socket is the test for whether the port is free; the
            // try block frees it again before the app binds it.
            try (DatagramSocket socket = new DatagramSocket(8086)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
        openDrawer(activity);
        ShadowNsdManager nsd = shadowOf(DeviceUtils.getInstance().getNsdManager());
        // Waits for a listener registered for the classroom type, which shows this opening really
        // started discovery.
        waitFor("classroom discovery", 8000, () -> nsd.getDiscoveryListeners(TYPE) != null && !nsd.getDiscoveryListeners(TYPE).isEmpty());
        return nsd;
    }

    /** The network's part: a classroom service found and resolved at host:port. */
    static void found(ShadowNsdManager nsd, String name, String host, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        // The found info has no host or port, so the app has to ask for a resolve; the test waits
        // for that resolve listener.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(info);
        waitFor("resolve of " + name, 5000, () -> !nsd.getResolveListeners(info).isEmpty());
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(TYPE);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        NsdManager.ResolveListener listener = nsd.getResolveListeners(info).get(0);
        // As the framework does, the resolve listener is released before it is called back.
        Method release = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        release.setAccessible(true);
        // The framework removes a resolve listener before calling it back; doing the same lets the
        // app start a new resolve from its callback.
        release.invoke(nsd, listener);
        listener.onServiceResolved(resolved);
    }

    static void lost(ShadowNsdManager nsd, String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        // Only the service name and type are sent, so the app has to find the server to drop by
        // its name.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceLost(info);
    }

    /** The rows the login popup lists; the popup is closed again. */
    static List<String> listedServers(Activity activity) {
        activity.findViewById(R.id.login).performClick();
        List<String> rows = listedRows(popup().findViewById(R.id.serverList));
        // The popup is dismissed so the next click on login opens a fresh list.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return rows;
    }

    static List<String> listedRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    @Test
    public void findsServersByNsdAndUdp() throws Exception {
        server = new StandIn("--name", "Room B", "--announce", "8086");
        app = startApp();
        Activity activity = app.get();
        ShadowNsdManager nsd = reopenDrawer(activity);
        found(nsd, "Room A", "127.0.0.2", 8081);
        waitFor("udp announce", 10000, () -> classroom().isServerInList("Room B", "127.0.0.1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        // NSD and UDP answer in either order
        List<String> rows = listedServers(activity);
        // The two sources arrive in no fixed order, so the rows are sorted before comparing.
        Collections.sort(rows);
        assertEquals(List.of("Room A (127.0.0.2)", "Room B (127.0.0.1)"), rows);

    }

    @Test
    public void lostServerIsRemovedWhereverListed() throws Exception {
        app = startApp();
        ShadowNsdManager nsd = reopenDrawer(app.get());
        found(nsd, "Room A", "127.0.0.2", 8081);
        found(nsd, "Room C", "127.0.0.3", 8081);
        waitFor("both found", 5000, () -> classroom().getServerList().size() == 2);
        lost(nsd, "Room C");
        waitFor("Room C gone", 5000, () -> classroom().getServerList().size() == 1);
        // The lost service must be gone from the manager's list and from the login popup alike.
        assertEquals(List.of("Room A (127.0.0.2)"), listedServers(app.get()));
    }

    @Test
    public void logsIntoTheChosenServerAfterTheListIsRebuilt() throws Exception {
        server = new StandIn("--name", "Room B", "--announce", "8086");
        app = startApp();
        Activity activity = app.get();
        ShadowNsdManager nsd = reopenDrawer(activity);
        // Room A's port is never used; it only makes the list hold more than the server that is
        // logged into.
        found(nsd, "Room A", "127.0.0.2", 1);
        waitFor("udp announce", 10000, () -> classroom().isServerInList("Room B", "127.0.0.1"));
        activity.findViewById(R.id.login).performClick();
        View login = popup();
        AirClassManager.AirTeacherServer listed = classroom().getServer("Room B");
        // The next announce rebuilds the entry while the popup is open.
        waitFor("announce again", 5000, () -> {
            AirClassManager.AirTeacherServer now = classroom().getServer("Room B");
            // Compares by identity: a new entry object for Room B shows the list was rebuilt while
            // the popup was open.
            return now != null && now != listed;
        });
        ListView list = login.findViewById(R.id.serverList);
        // The row is found by its text, because the rebuild may have moved Room B within the list.
        int row = listedRows(list).indexOf("Room B (127.0.0.1)");
        list.performItemClick(null, row, row);
        login.findViewById(R.id.btnSubmit).performClick();
        waitFor("login to Room B", 10000, () -> classroom().isLogin());
    }
}
