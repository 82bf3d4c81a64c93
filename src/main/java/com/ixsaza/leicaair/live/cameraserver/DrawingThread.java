/*
 * Drives a camera server's frame loop by calling refresh with no bitmap on each tick of the base
 * thread.
 */
package com.ixsaza.leicaair.live.cameraserver;

//继承自CameraServerThreadBase
class DrawingThread extends CameraServerThreadBase {

    public DrawingThread(CameraServerBase cameraServer, int  refresh_rate){
        super(cameraServer, refresh_rate);
    }
    //重写父类的onRun()方法
    public void onRun(){
        _camera.refresh(null);
    }
}
