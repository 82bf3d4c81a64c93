/*
 * Adds the two flags that RtspCameraServer reads to decide whether frames are valid, and that
 * stream threads set.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.leicaair.live.cameraserver.CameraServerThreadBase;

abstract class VideoStreamThreadBase extends CameraServerThreadBase {
    /**
     * This is set by stopPreview and by MJpegStreamThread when its retries run out; either way it
     * halts frame reading.
     */
    public volatile boolean _needToStop = false;
    public volatile boolean _hasError = false;
    public VideoStreamThreadBase(RtspCameraServer cameraServer, int refresh_rate){
        super(cameraServer,refresh_rate);
    }
}
