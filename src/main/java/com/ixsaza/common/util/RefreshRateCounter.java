package com.ixsaza.common.util;

import android.graphics.Point;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Counts live frames. Frames are counted on the drawing thread; a timer calls the tick once a
 * second to turn the frames since the last tick into frames per second.
 */
public class RefreshRateCounter {
    int _frameCounter = 0;
    int _framesSinceTick = 0;
    long _lastTickTime = SystemClock.elapsedRealtime();
    float _fps = 0;
    final Point _size = new Point();

    /**
     * Restarts counting, for a new stream.
     */
    public synchronized void Start() {
        _frameCounter = 0;
        _framesSinceTick = 0;
        _fps = 0;
        _lastTickTime = SystemClock.elapsedRealtime();
    }

    /**
     * Frames since Start.
     */
    public synchronized int getFrameCounter() {
        return _frameCounter;
    }

    /**
     * Counts one frame of the given size.
     */
    public synchronized void updateframeratecounter(int width, int height) {
        _frameCounter++;
        _framesSinceTick++;
        _size.set(width, height);
    }

    /**
     * The tick: frames per second since the previous tick.
     */
    public synchronized void updateframeratecounter() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - _lastTickTime;
        if (elapsed > 0) {
            _fps = _framesSinceTick * 1000f / elapsed;
        }
        _framesSinceTick = 0;
        _lastTickTime = now;
    }

    /**
     * Size of the last frame; (0, 0) before the first.
     */
    public synchronized Point getSize() {
        return new Point(_size);
    }

    @Override
    public synchronized String toString() {
        return String.format(Locale.US, "%.1f fps", _fps);
    }
}
