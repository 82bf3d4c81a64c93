/*
 * Adds nothing to RtspCameraServer; the constructor only forwards the server info to the base.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.leicaair.live.CameraServerInfo;

public class AcquireCameraServer extends RtspCameraServer {

    public AcquireCameraServer(CameraServerInfo CameraServerInfo) {
        super(CameraServerInfo);
    }

}
