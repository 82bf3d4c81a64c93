package com.ixsaza.common.util;

public interface TaskListener {
    /**
     * Called on the finished thread itself, after its work is done.
     */
    void threadComplete(Runnable runner);
}
