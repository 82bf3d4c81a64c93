/*
 * Reads an MJPEG stream over HTTP, with frames separated by the "myboundary" multipart token, and
 * writes each frame into the shared triple buffer from ImageDecoderCache. Each onRun call handles
 * one frame: it connects if no stream is open, reads the part headers, copies the body into the
 * current write buffer, publishes it and consumes the boundary. Any exception drops the partial
 * frame and the connection, so the next run reconnects. Repeated failures eventually set
 * _needToStop. All of this runs under the thread's own monitor.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ThreeBuffer;
import com.ixsaza.leicaair.utils.LMSLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class MJpegStreamThread extends VideoStreamThreadBase{
    MultipartStream _mJPEGStream;
    byte[] frameBoundary = "myboundary".getBytes();
    /**
     * This counts the failures still allowed. A successful frame sets it back to 10. Each failure
     * takes one off, and a failure at 0 stops the thread, so the 11th failure in a row ends
     * streaming.
     */
    int _retries = 10;
    ThreeBuffer _buffer;
    ByteArrayOutputStream _workingBuffer;
    HttpClient _client;
    public ThreeBuffer getBuffer(){
        return _buffer;
    }
    public MJpegStreamThread(RtspCameraServer cameraServer, int refresh_rate){
        super(cameraServer,refresh_rate);
        // This is the same cache instance that RtspCameraServer reads frames from, so frames
        // written here become visible to the preview.
        _buffer = ImageDecoderCache.getInstance().get3Buffer();
    }
    @Override
    public void onRun() {
        BufferedInputStream _mReflectInputStream;
        HttpResponse _mReflectResponse;
        synchronized (this){
            try {
                if(!_needToStop){
                    RtspCameraServer cameraServer = (RtspCameraServer)_camera;
                    // The connection is made on the first run and again after a failed read;
                    // other runs keep reading the same stream.
                    if(_mJPEGStream == null){
                        String fullPath = cameraServer.getStreamFullPath();
                        LMSLog.i("Connecting to HTTP stream:" + fullPath);
                        HttpGet request = new HttpGet(URI.create(fullPath));
                        request.addHeader("Connection", "Keep-Alive");
                        _client = new DefaultHttpClient();
                        _mReflectResponse = _client.execute(request);
                        _mReflectInputStream = new BufferedInputStream(_mReflectResponse.getEntity().getContent());
                        // Clears the triple buffer on a new connection so no frame from an earlier
                        // connection is published.
                        _buffer.reset();
                        _mJPEGStream = new MultipartStream(_mReflectInputStream, frameBoundary);
                        // Drops everything before the first boundary; the readBoundary inside it
                        // leaves the stream at the first part's headers.
                        _mJPEGStream.skipPreamble();
                    }

                    // The part headers, such as the content type, are read only to get past them
                    // and are not used.
                    _mJPEGStream.readHeaders();

                    if(_workingBuffer == null)
                        _workingBuffer = _buffer.getImageBuffer();

                    _mJPEGStream.readBodyData(_workingBuffer);
                    // Marks the written buffer as the newest frame and returns the buffer to fill
                    // next, so writing and decoding never share a buffer.
                    _workingBuffer = _buffer.setNewDataReady();
                    // Consumes the boundary after the frame so the next run starts at the next
                    // part's headers.
                    _mJPEGStream.readBoundary();
                    _hasError = false;
                    _retries = 10;
                }
            } catch (Exception e){
                e.printStackTrace();
                _hasError = true;
                // The partly written frame is cleared so the next frame starts from an empty
                // buffer.
                if(_workingBuffer != null)
                    _workingBuffer.reset();
                closeConnection();
                if(_retries > 0)
                    --_retries;
                else
                    _needToStop = true;
            }
        }

    }

    /**
     * The finally block shuts the HTTP client whenever the base loop returns or throws.
     */
    @Override
    public void run(){
        try {
            super.run();
        } finally {
            closeConnection();
        }
    }

    /**
     * Clearing _mJPEGStream is what makes the next onRun reconnect.
     */
    private void closeConnection(){
        if(_client != null){
            _client.getConnectionManager().shutdown();
            _client = null;
        }
        _mJPEGStream = null;
    }
}
