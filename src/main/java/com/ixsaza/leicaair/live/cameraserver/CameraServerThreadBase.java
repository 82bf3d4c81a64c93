/*
 * Calls onRun in a loop about once every _refresh_rate milliseconds until running is cleared or
 * the thread is interrupted. Subclasses supply onRun. Callers must set running to true before
 * start(), because the loop tests the flag before its first tick and would end at once.
 */
package com.ixsaza.leicaair.live.cameraserver;

import com.ixsaza.leicaair.utils.LMSLog;

public abstract class CameraServerThreadBase extends Thread{
    protected CameraServerBase _camera;
    protected int _refresh_rate = 500;
    protected volatile boolean running = false;

    public CameraServerThreadBase(CameraServerBase cameraServer, int  refresh_rate){
        _camera = cameraServer;
        _refresh_rate = refresh_rate;
    }

    public abstract void onRun();

    public void run(){
        long current = System.currentTimeMillis();
        while (running && !Thread.interrupted()) {
            long next = System.currentTimeMillis();
            // Spins until a full period has passed since the previous tick. The sleep below covers
            // all but about 5 ms of it, so the spin stays short.
            while (next -  current < _refresh_rate) {
                next = System.currentTimeMillis();
            }
            onRun();
            try {
                Thread.sleep(_refresh_rate - 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            current = next;
        }
        LMSLog.i("CameraServerThreadBase Thread stopped");
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }
    public boolean isRunning()
    {
        return running;
    }

}
