/*
 * Streams preview video from a network camera using either an RTSP thread or an HTTP MJPEG thread,
 * chosen by isRTSP. Both paths put frames into the shared triple buffer from ImageDecoderCache,
 * and getNextFrame decodes from it. Creating and stopping the thread happen under _drawThreadLock,
 * so only one stream thread exists at a time. A frame is delivered or read only while that thread
 * is running, not asked to stop and free of errors.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import android.graphics.Bitmap;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ThreeBuffer;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.utils.LMSLog;

public class RtspCameraServer extends BonjourCameraServer {
    VideoStreamThreadBase _streamThread;

    public RtspCameraServer(CameraServerInfo CameraServerInfo){
        super(CameraServerInfo, true);
    }

    /**
     * Calling this twice keeps the existing thread; the thread is created and started before the
     * base preview begins.
     */
    @Override
    public void startPreview(){
        synchronized (_drawThreadLock) {
            if (_streamThread == null) {
                LMSLog.w(getStreamProtocol() + " creating stream thread\r\n");
                if(isRTSP())
                    _streamThread = new RTSPStreamThread(this,_refresh_rate);
                else
                    _streamThread = new MJpegStreamThread(this, _refresh_rate);
                _streamThread.setRunning(true);
                _streamThread.start();
                LMSLog.w(getStreamProtocol() + " created stream thread\r\n");
            }
            else
                LMSLog.w(getStreamProtocol() + " stream thread already exists\r\n");
        }

        super.startPreview();
    }
    /**
     * The base preview is stopped before the stream thread; the field is cleared under the lock,
     * so a later startPreview creates a fresh thread.
     */
    @Override
    public void stopPreview(){
        super.stopPreview();
        synchronized (_drawThreadLock) {
            if(_streamThread != null){
                _streamThread._needToStop = true;
                LMSLog.w(getStreamProtocol() + " stream stopping thread\r\n");
                stopCameraServerThread(_streamThread);
                LMSLog.w(getStreamProtocol() + " stream thread stopped\r\n");
            }
            _streamThread = null;
        }
    }

    /**
     * RTSP frames arrive here and are written into the same cached triple buffer that the MJPEG
     * thread fills.
     */
    public void onFrameReceived(byte[] frameData){
        if(isStreamThreadValid()){
            ThreeBuffer buffer = ImageDecoderCache.getInstance().get3Buffer();
            buffer.setNewDataReady(frameData);
        }
    }
    @Override
    protected Bitmap getNextFrame(){
        if(isStreamThreadValid()){
            return loadImageFrom3Buffer(true);
        }
        return null;
    }
    boolean isStreamThreadValid(){
        return _streamThread != null && _streamThread.isRunning() && !_streamThread._needToStop && !_streamThread._hasError;
    }
}
