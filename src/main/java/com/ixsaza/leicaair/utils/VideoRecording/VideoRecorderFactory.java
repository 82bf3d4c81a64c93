package com.ixsaza.leicaair.utils.VideoRecording;

import com.ixsaza.leicaair.utils.LMSLog;

import org.bytedeco.javacv.FFmpegFrameRecorder;

public class VideoRecorderFactory {
    static Boolean _supported;

    /**
     * True when the FFmpeg libraries behind the recorder load on this device. The first call
     * tries to load them and the answer is kept, as this is asked for every live frame.
     */
    public static boolean supportVideoRecording() {
        if (_supported == null) {
            try {
                FFmpegFrameRecorder.tryLoad();
                _supported = true;
            } catch (Exception e) {
                LMSLog.e("Video recording unavailable: " + e);
                _supported = false;
            }
        }
        return _supported;
    }
}
