package com.ixsaza.leicaair.live;

import android.graphics.Bitmap;
import android.view.View;

import com.ixsaza.common.view.interfacing.IImageView;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** An RTSP camera: the stand-in announcing stream_type "rtsp", its frames over RTSP through the native player (stubs/rtsp). */
public class RtspCameraTest extends CameraHost {

    /** Frames reach the preview; leaving the app stops them, and they come back when it is resumed. */
    @Test
    public void framesShowAndComeBackAfterThePreviewRestarts() throws Exception {
        int rtspPort = freePort(HOST);
        addStandIn(4, "--stream-type", "rtsp", "--rtsp-port", "" + rtspPort);
        assertEquals("rtsp://" + HOST + ":" + rtspPort + "/live", ((IPCamera) server("Stand-in Camera")).getStreamFullPath());

        click(activity, R.id.cameraServerList, "Stand-in Camera");
        LiveHost.createSurfaces(activity.getWindow().getDecorView());
        waitFor("frames over RTSP", 15000, () -> frames() > 3 && shownWidth() == 320);

        app.pause();
        int stopped = frames();
        LiveHost.run(1000);
        assertEquals("no frames while paused", stopped, frames());
        app.resume();
        waitFor("frames over RTSP again", 15000, () -> frames() > stopped + 3 && shownWidth() == 320);
    }

    /** Width of the image the shown preview holds, or 0. */
    static int shownWidth() {
        IImageView preview = DeviceUtils.getInstance().getLiveImageViewer();
        Bitmap image = preview.getTouchViewHelper().getBitmap();
        return ((View) preview).isShown() && image != null ? image.getWidth() : 0;
    }
}
