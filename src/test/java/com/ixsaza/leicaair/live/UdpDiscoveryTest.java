package com.ixsaza.leicaair.live;

import android.app.Activity;

import com.ixsaza.leicaair.live.cameraserver.rtspcamera.DMshareRTSPCameraServer;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import static org.junit.Assert.assertEquals;

/** The camera answers the app's discovery broadcast (command 10 to 127.0.0.255:8086) with command 11. */
public class UdpDiscoveryTest extends CameraHost {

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
