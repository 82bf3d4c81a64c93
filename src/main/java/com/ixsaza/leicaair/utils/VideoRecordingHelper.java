package com.ixsaza.leicaair.utils;

import android.graphics.Bitmap;

import com.ixsaza.leicaair.converter.AndroidFrameConverter;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Records the annotated live frames into an MP4 file. The live refresh opens the recorder with the
 * first frame after recording is enabled and passes every later frame to recordVideoFrame. Nothing
 * native is touched until then. The refresh thread records while the UI thread starts and stops,
 * so the recorder is only used under this object's lock.
 */
public class VideoRecordingHelper {
    boolean _captureVideo = false;
    boolean _videoRecordingEnabled = false;
    FFmpegFrameRecorder _recorder;
    AndroidFrameConverter _converter;
    long _startTime;

    /**
     * Video mode when true, photo mode when false. Leaving video mode stops a recording.
     */
    public synchronized void setCaptureVideo(boolean captureVideo) {
        _captureVideo = captureVideo;
        if (!captureVideo) {
            stopVideoRecorder();
        }
    }

    public synchronized boolean isCaptureVideo() {
        return _captureVideo;
    }

    /**
     * The user's record or stop. Stopping closes the file.
     */
    public synchronized void enableVideoRecording(boolean enable) {
        if (enable) {
            _videoRecordingEnabled = true;
        } else {
            stopVideoRecorder();
        }
    }

    public synchronized boolean isVideoRecordingEnabled() {
        return _videoRecordingEnabled;
    }

    /**
     * True while a file is open and frames are going into it.
     */
    public synchronized boolean isCapturingVideo() {
        return _recorder != null;
    }

    /**
     * Opens an H.264 MP4 file of the given size. Nothing is opened when recording was stopped in
     * the meantime. On failure recording is switched off.
     */
    public synchronized void initVideoRecorder(String mp4Path, int width, int height) {
        if (!_videoRecordingEnabled) {
            return;
        }
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(mp4Path, width, height);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        try {
            recorder.start();
        } catch (FFmpegFrameRecorder.Exception e) {
            LMSLog.e("initVideoRecorder: " + e);
            _videoRecordingEnabled = false;
            return;
        }
        _recorder = recorder;
        _converter = new AndroidFrameConverter();
        _startTime = System.currentTimeMillis();
    }

    /**
     * Adds a frame at the time it arrives, then reports the recorded time in microseconds to the
     * activity. Frames coming faster than the recorder's frame rate follow one frame apart.
     */
    public synchronized void recordVideoFrame(Bitmap frame) {
        if (_recorder == null) {
            return;
        }
        try {
            long time = 1000 * (System.currentTimeMillis() - _startTime);
            if (time > _recorder.getTimestamp()) {
                _recorder.setTimestamp(time);
            }
            _recorder.record(_converter.convert(frame));
        } catch (FFmpegFrameRecorder.Exception e) {
            LMSLog.e("recordVideoFrame: " + e);
            stopVideoRecorder();
            return;
        }
        DeviceUtils.getInstance().getActivity().onVideoRecordingProgressUpdated(_recorder.getTimestamp());
    }

    /**
     * Ends the recording and finishes the file.
     */
    public synchronized void stopVideoRecorder() {
        _videoRecordingEnabled = false;
        if (_recorder == null) {
            return;
        }
        try {
            _recorder.close();
        } catch (Exception e) {
            LMSLog.e("stopVideoRecorder: " + e);
        }
        _recorder = null;
        _converter.close();
        _converter = null;
    }
}
