/*
 * Calls a handler once a given idle time has passed since the last updateTimer call, checking on a
 * fixed-period Timer. Each trigger resets the stamp, so with a period of 1000 ms and an eventDelay
 * of 3000 ms, an idle task fires at about 4000 ms and every 4000 ms after. Any updateTimer call in
 * between postpones it.
 */
package com.ixsaza.common.entity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RoutingTimerTask {
    Timer _routingTimer = new Timer();
    volatile long _routingTimerStamp;
    long _period;
    long _eventDelay;
    RoutingTimerTaskHandler _handler;

    public RoutingTimerTask(RoutingTimerTaskHandler handler, long period, long eventDelay) {
        _handler = handler;
        _period = period;
        _eventDelay = eventDelay;
    }

    /**
     * Always cancels the current timer first, because a cancelled Timer cannot be rescheduled.
     * Enabling again starts a fresh Timer and resets the stamp, so the first trigger waits the
     * full delay.
     */
    public void enableRoutingTimerTask(final boolean enable) {
        if (_routingTimer != null) {
            _routingTimer.cancel();
            _routingTimer = null;
        }

        if (enable) {
            _routingTimer = new Timer();

            updateTimer();
            _routingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Calendar.getInstance().getTimeInMillis() - _routingTimerStamp > _eventDelay) {
                        if (_handler != null) {
                            updateTimer();
                            _handler.RoutingTimerTaskTiggered(con);
                        }
                    }
                }

                final RoutingTimerTask con = RoutingTimerTask.this;
            }, _period, _period);
        }
    }

    public void updateTimer() {
        _routingTimerStamp = Calendar.getInstance().getTimeInMillis();
    }

    public interface RoutingTimerTaskHandler {
        void RoutingTimerTaskTiggered(RoutingTimerTask sender);
    }
}
