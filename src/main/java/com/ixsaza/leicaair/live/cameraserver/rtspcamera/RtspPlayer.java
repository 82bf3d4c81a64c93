/*
 * Wraps a native RTSP player in the "rtsp" library, identified by the handle that Create returns.
 * _handler 0 means there is no native player, and every control call is skipped in that state.
 * Frames handed to frameReady are passed to the camera server under frameLock, and clearing
 * _cameraServer under that lock stops delivery.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import android.util.Log;

public class RtspPlayer {
    long _handler = 0;
    RtspCameraServer _cameraServer;
    String _streamUrlString;

    public RtspPlayer(RtspCameraServer cameraServer, String _streamUrlString){
        _cameraServer = cameraServer;
        this._streamUrlString = _streamUrlString;
        _handler = Create(_streamUrlString);
    }

    static {
        try {
            System.loadLibrary("rtsp");
        } catch ( UnsatisfiedLinkError e ) {
            System.err.println("public native code library failed to load.\n" + e);
            Log.e("Tag" , e.getMessage());
        }
    }

    Object frameLock = new Object();
    public void frameReady(byte[] frame){
        synchronized (frameLock){
            if(frame != null && _cameraServer != null && _cameraServer.isCameraValid()){
                _cameraServer.onFrameReceived(frame);
            }
        }
    }
    public void startPreview(){
        if(_handler != 0)
            Start(_handler);
    }
    public void stopPreview(){
        if(_handler != 0)
            Stop(_handler);
    }
    /**
     * The handle is reset to 0 so that repeated destroy, start or stop calls do nothing.
     */
    public void destroyPlayer(){
        if(_handler != 0) {
            Destroy(_handler);
            _handler = 0;
        }
    }

    private native long Create(String url);
    private native void Start(long handler);
    private native void Stop(long handler);
    private native void Destroy(long handler);
}
