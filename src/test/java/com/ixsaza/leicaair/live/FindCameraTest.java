package com.ixsaza.leicaair.live;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.A5CameraServer;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.AcquireCameraServer;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding a network camera from the drawer: by hand, through NSD, the UDP reply and the internal address. */
public class FindCameraTest extends CameraHost {

    @After
    @Override
    public void tearDown() throws Exception {
        BonjourDiscovery.CameraHttpServicePort = 8085;
        super.tearDown();
    }

    /** Typed with its port, verified through `version` only: the kind it announced stays, and its frames show. */
    @Test
    public void addedByHandKeepsItsKindAndShowsItsStream() throws Exception {
        addStandIn(2);
        IPCamera cs = (IPCamera) server("Stand-in Camera");
        assertTrue(cs instanceof A5CameraServer);
        assertEquals(HOST, cs.getHostAddress());
        assertEquals("" + camera.port, cs.getPortAPI());
        LiveHost.run(1500);
        assertEquals(2, cs.getVersion());

        click(activity, R.id.cameraServerList, "Stand-in Camera");
        click(activity, R.id.cameraList, "Stand-in Camera");
        waitFor("stand-in frames", 15000, () -> frames() > 3 && frameWidth() == 320);
    }

    /** The drawer opened at the first launch starts NSD; a resolved service on loopback is verified and listed. */
    @Test
    public void nsdServiceFoundAtFirstLaunch() throws Exception {
        camera = new StandIn(3);
        app = startApp();
        activity = app.get();
        NsdManager nsd = DeviceUtils.getInstance().getNsdManager();
        ShadowNsdManager network = shadowOf(nsd);
        openDrawer(activity);
        waitFor("discovery started", 5000, () -> network.getDiscoveryListeners(BonjourDiscovery.CameraHttpServiceType) != null);
        NsdManager.DiscoveryListener discovery = network.getDiscoveryListeners(BonjourDiscovery.CameraHttpServiceType).get(0);
        discovery.onDiscoveryStarted(BonjourDiscovery.CameraHttpServiceType);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("scope-1");
        found.setServiceType(BonjourDiscovery.CameraHttpServiceType);
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("scope-1");
        resolved.setHost(InetAddress.getByName(HOST));
        resolved.setPort(camera.port);
        network.getResolveListeners(found).get(0).onServiceResolved(resolved);
        waitFor("server listed", 10000, () -> server("Stand-in Camera") instanceof AcquireCameraServer);
        waitFor("its cameras", 10000, () -> server("Stand-in Camera").getCameraList().size() == 2);
    }

    /** The first discovery probes the internal camera address; a camera answering there is listed. */
    @Test
    public void foundAtInternalAddress() throws Exception {
        camera = new StandIn(INTERNAL, 2);
        BonjourDiscovery.CameraHttpServicePort = camera.port;
        app = startApp();
        activity = app.get();
        openDrawer(activity);
        waitFor("server listed", 10000, () -> server("Stand-in Camera") instanceof A5CameraServer);
        assertEquals(INTERNAL, server("Stand-in Camera").getHostAddress());
        // The drawer shows it with its picture (the thumbnail's download ends before the app stops).
        waitFor("its thumbnail", 10000, () -> row(activity, R.id.cameraServerList, "Stand-in Camera") != null
                && server("Stand-in Camera").getCameraServerModel().getBitmap() != null);
    }
}
