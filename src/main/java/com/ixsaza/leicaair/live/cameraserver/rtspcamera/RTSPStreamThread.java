/*
 * Runs an RtspPlayer for the server's stream URL on this stream thread. onRun creates the player
 * and calls its startPreview; _started is true for the whole time that call runs. The frames
 * themselves reach the server through RtspPlayer.frameReady. setRunning(false) detaches the
 * server, stops the player, waits up to five seconds for that call to return and then destroys the
 * player.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.leicaair.utils.LMSLog;

class RTSPStreamThread extends VideoStreamThreadBase{
    RtspPlayer _rtspPlayer;
    volatile boolean _started = false;
    public RTSPStreamThread(RtspCameraServer cameraServer, int refresh_rate){
        super(cameraServer,refresh_rate);
    }
    @Override
    public void onRun() {
        RtspCameraServer cameraServer = (RtspCameraServer)_camera;
        if(!_needToStop) {
            // Once the player's preview call returns, the player stays set, so later runs do not
            // create a new one until setRunning(false) clears it.
            if (_rtspPlayer == null && !_started && running && !Thread.interrupted()) {
                _rtspPlayer = new RtspPlayer(cameraServer, cameraServer.getStreamFullPath());
                _started = true;
                LMSLog.w("RTSP streaming player starting preview loop...\r\n");
                _rtspPlayer.startPreview();
                _started = false;
                LMSLog.w("RTSP streaming player preview loop stopped\r\n");
            }
        }
    }
    /**
     * The order matters: frames are cut off first, then the player is stopped, then the preview
     * call gets time to finish, and the player is destroyed only after that.
     */
    @Override
    public void setRunning(boolean running) {
        if (!running && _rtspPlayer != null) {
            LMSLog.w("RTSP streaming player stopping preview...\r\n");
            // The server is cleared first, under the frame lock, so that frames arriving during
            // shutdown are dropped in frameReady.
            synchronized (_rtspPlayer.frameLock) {
                _rtspPlayer._cameraServer = null;
            }
            _rtspPlayer.stopPreview();
            LMSLog.w("RTSP streaming player preview stopped\r\n");
            // wait up to 5 seconds for the preview loop to end
            int waitCount = 50;
            try{
                while (_started && --waitCount >= 0) {
                    Thread.sleep(100, 0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LMSLog.w("RTSP streaming player destroying...\r\n");
            _rtspPlayer.destroyPlayer();
            _rtspPlayer = null;
            LMSLog.w("RTSP streaming player destroyed\r\n");
        }
        super.setRunning(running);
    }
}
