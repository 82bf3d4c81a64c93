/*
 * Runs the subclass's doWork on this thread, then calls threadComplete on every registered
 * listener, whether doWork returned or threw.
 */
package com.ixsaza.common.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread that tells its listeners when its work has ended, normally or through an exception.
 */
public abstract class NotificationThread extends Thread {
    /**
     * Copy-on-write set, so listeners may be added or removed during notification, which walks a
     * snapshot; a listener added twice is stored once.
     */
    private final Set<TaskListener> listeners = new CopyOnWriteArraySet<TaskListener>();

    public final void addListener(final TaskListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(final TaskListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (TaskListener listener : listeners) {
            listener.threadComplete(this);
        }
    }

    @Override
    public final void run() {
        try {
            doWork();
        } finally {
            // This is in finally, so a doWork that throws still notifies; the exception propagates
            // after the listeners have run.
            notifyListeners();
        }
    }

    public abstract void doWork();
}
