package com.ixsaza.leicaair.live;

import android.app.Activity;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.DMshareRTSPCameraServer;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import static com.ixsaza.leicaair.live.CameraHost.*;
import static org.junit.Assert.assertEquals;

/** The camera answers the app's discovery broadcast (command 10 to 127.0.0.255:8086) with command 11. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UdpDiscoveryTest {
    ActivityController<? extends Activity> app;
    StandIn camera;

    @After
    public void tearDown() throws Exception {
        stopApp(app);
        if (camera != null) camera.close();
    }

    @Test
    public void broadcastAnsweredWithCommand11() throws Exception {
        app = startApp();
        Activity activity = app.get();
        openDrawer(activity);
        // On one machine the app and the camera share port 8086, which the network of two devices
        // never asks for: the app's socket lets the camera's bind beside it.
        Field udp = BonjourDiscovery.class.getDeclaredField("_udpReceiver");
        udp.setAccessible(true);
        DatagramSocket socket = (DatagramSocket) udp.get(DeviceUtils.getInstance().getBonjourDiscovery());
        socket.setReuseAddress(true);
        camera = new StandIn(4, "--udp", "127.0.0.255");
        waitFor("camera announced", 15000, () -> server("Stand-in Camera") instanceof DMshareRTSPCameraServer);
        assertEquals(HOST, server("Stand-in Camera").getHostAddress());
        waitFor("its cameras", 10000, () -> server("Stand-in Camera").getCameraList().size() == 2);
    }
}
