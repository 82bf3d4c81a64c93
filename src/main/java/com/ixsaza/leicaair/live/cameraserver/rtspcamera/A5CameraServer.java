/*
 * Keeps all RtspCameraServer behaviour, only passing the server info to the base constructor.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.leicaair.live.CameraServerInfo;

public class A5CameraServer extends RtspCameraServer {
    public A5CameraServer(CameraServerInfo CameraServerInfo){
        super(CameraServerInfo);
    }
}
