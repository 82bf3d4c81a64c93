package com.ixsaza.leicaair.live;

import android.app.Activity;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** Image mode shows the camera's `peek` thumbnail; a server that stops answering is dropped from the list. */
public class ServerListTest extends CameraHost {

    @Test
    public void thumbnailInImageModeAndSilentServerDropped() throws Exception {
        camera = new StandIn(4);
        app = startApp();
        Activity activity = app.get();
        openDrawer(activity);
        activity.findViewById(R.id.btnCameraListView).performClick();
        // The server is added by host and port, in the form "host:port".
        addByHand(activity, "Bench", HOST + ":" + camera.port);
        waitFor("server listed", 10000, () -> row(activity, R.id.cameraServerList, "Stand-in Camera") != null);
        // After the list-view button the list must not be in image mode, so the thumbnail fetch
        // below follows the switch to image mode.
        assertFalse(DeviceUtils.getInstance().isCameraListImageMode());

        activity.findViewById(R.id.btnCameraImageView).performClick();
        waitFor("peek thumbnail", 10000, () -> server("Stand-in Camera").getCameraServerModel().getBitmap() != null);
        assertEquals(160, server("Stand-in Camera").getCameraServerModel().getBitmap().getWidth());

        camera.close();
        camera = null;
        // The list is checked each time it is shown again; a server whose last frame is over 10 s old is pinged.
        long end = System.currentTimeMillis() + 30000;
        // Even passes click list view and odd passes click image view, so the list is shown again
        // each time. Each pass then runs the host for 2 s; the loop ends once the server is gone,
        // or fails after 30 s.
        for (int mode = 0; server("Stand-in Camera") != null; mode++) {
            assertFalse("silent server dropped", System.currentTimeMillis() > end);
            activity.findViewById(mode % 2 == 0 ? R.id.btnCameraListView : R.id.btnCameraImageView).performClick();
            LiveHost.run(2000);
        }
    }

    @Test
    public void chosenServerStaysChosenWhenAnEarlierOneIsDropped() throws Exception {
        try (StandIn earlier = new StandIn("127.0.0.4", 4, "--name", "Earlier")) {
            camera = new StandIn(4, "--name", "Chosen");
            app = startApp();
            Activity activity = app.get();
            openDrawer(activity);
            // It is added first, so it sits ahead of the chosen server in the list.
            addByHand(activity, "A", "127.0.0.4:" + earlier.port);
            waitFor("earlier server listed", 10000, () -> server("Earlier") != null);
            addByHand(activity, "B", HOST + ":" + camera.port);
            waitFor("chosen server listed", 10000, () -> server("Chosen") != null);
            click(activity, R.id.cameraServerList, "Chosen");
            // The wait ensures the selection is made before anything is removed.
            waitFor("chosen", 5000, () -> DeviceUtils.getInstance().getCameraServer() == server("Chosen"));

            earlier.close();
            long end = System.currentTimeMillis() + 30000;
            for (int mode = 0; server("Earlier") != null; mode++) {
                assertFalse("silent server dropped", System.currentTimeMillis() > end);
                activity.findViewById(mode % 2 == 0 ? R.id.btnCameraListView : R.id.btnCameraImageView).performClick();
                LiveHost.run(2000);
            }
            // assertSame checks identity: after the earlier entry is removed, the selection must
            // still be the same Chosen object, not whatever now sits at its old position.
            assertSame(server("Chosen"), DeviceUtils.getInstance().getCameraServer());
        }
    }
}
