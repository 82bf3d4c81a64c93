/*
 * Adds nothing to RtspCameraServer; it only forwards the server info to the base constructor.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.leicaair.live.CameraServerInfo;

public class DMshareRTSPCameraServer extends RtspCameraServer {
    public DMshareRTSPCameraServer(CameraServerInfo CameraServerInfo){
        super(CameraServerInfo);
    }
}
