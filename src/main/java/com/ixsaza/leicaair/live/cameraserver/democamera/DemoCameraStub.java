/*
 * Presents one DemoCamera under a server name of its own, passing activation, parameter, format,
 * preview, snapshot and thread-stop calls through to it. Frames come from the wrapped camera's
 * getNextFrame only while this stub is the current camera server. The wrapped camera's own check
 * also accepts a stub as current, so the two checks agree. Members that are not overridden here
 * use the stub's own inherited state.
 */
package com.ixsaza.leicaair.live.cameraserver.democamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.CameraServerBase;
import com.ixsaza.leicaair.live.cameraserver.CameraServerThreadBase;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.DeviceUtils;

import java.util.ArrayList;

import org.bytedeco.opencv.opencv_core.Mat;

/**
 * Wraps a DemoCamera and forwards most calls to it, so the camera state lives in the wrapped
 * object and only the server name belongs to the stub.
 */
public class DemoCameraStub extends CameraServerBase {

    /**
     * Default name until setServerName replaces it.
     */
    String _serverCameraName = "Demo Camera";
    DemoCamera mDemoCamera;

    public DemoCameraStub(DemoCamera mDemoCamera) {
        super(true);
        this.mDemoCamera = mDemoCamera;
    }

    @Override
    public String getServerName() {
        return _serverCameraName;
    }
    public void setServerName(String v) {
        _serverCameraName = v;
    }

    /**
     * Placement changes go to the wrapped camera, which marks its image dirty.
     */
    public void setServerCameraImage(String name, int top, int left, int width, int height) {
        mDemoCamera.setServerCameraImage(name, top, left, width, height);
    }

    @Override
    public ArrayList<ListObjectModel> getCameraList() {
        return mDemoCamera.getCameraList();
    }

    @Override
    public void resetStillFormatList() {
        mDemoCamera.resetStillFormatList();
    }

    @Override
    protected void onSwitchingCamera() {
        mDemoCamera.onSwitchingCamera();
    }

    /**
     * White balance initialization is a no-op for demo images, and the callback is never called.
     */
    @Override
    public void initializeRGBVariables(AWBCallback callback) {
        //nothing
    }

    @Override
    public void requestAWB(AWBCallback callback) {
        //nothing
    }
    @Override
    protected void onActivateCamera() {
        // Delegates without calling super, so only the wrapped camera's activation runs. That
        // activation sets the wrapped camera's refresh rate and loads its first image.
        mDemoCamera.onActivateCamera();
    }

    @Override
    public void setActiveCamera(int activeCameraId) {
        mDemoCamera.setActiveCamera(activeCameraId);
    }

    @Override
    public int getActiveCamera() {
        return mDemoCamera.getActiveCamera();
    }

    @Override
    public void onDeactivateCamera() {
        mDemoCamera.onDeactivateCamera();
    }

    @Override
    public void setRGB(int r, int g, int b) {
        mDemoCamera.setRGB(r, g, b);
    }

    @Override
    public void resetCameraParameters() {
        mDemoCamera.resetCameraParameters();
    }

    @Override
    protected void reActivateCamera() {
        mDemoCamera.reActivateCamera();
    }

    @Override
    protected Mat processImage(Mat mat) {
        return mDemoCamera.processImage(mat);
    }

    @Override
    public void setCameraParameter(int eId, int i_param) {
        mDemoCamera.setCameraParameter(eId, i_param);
    }

    @Override
    protected Bitmap getNextFrame() {
        ICameraServer camera = DeviceUtils.getInstance().getCameraServer();
        // Only the stub counts here. When a bare DemoCamera is current, the stub returns null and
        // leaves frame production to that camera.
        if (camera == null || !(camera instanceof DemoCameraStub))
            return null;
        return mDemoCamera.getNextFrame();
    }

    @Override
    public CameraParaValue getCameraParameter(String name) {
        return mDemoCamera.getCameraParameter(name);
    }


    @Override
    public void requestWBCal(Rect roi, ICameraParameterHandler handler) {
        mDemoCamera.requestWBCal(roi, handler);
    }

    @Override
    public void startPreview() {
        mDemoCamera.startPreview();
    }
    @Override
    public ArrayList<CameraFormatItem> getStillFormatList() {
        return mDemoCamera.getStillFormatList();
    }
    /**
     * The wrapped camera stops the given thread, so thread ownership stays with it.
     */
    @Override
    public void stopCameraServerThread(CameraServerThreadBase cameraServerThreadBase) {
        mDemoCamera.stopCameraServerThread(cameraServerThreadBase);
    }
    @Override
    public void stopPreview() {
        mDemoCamera.stopPreview();
    }
    @Override
    public void liveSnapshot(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        mDemoCamera.liveSnapshot(shutter, raw, jpeg);
    }
    @Override
    public void setActiveStillFormat(int activeFormatId) {
        mDemoCamera.setActiveStillFormat(activeFormatId);
    }
    @Override
    public int getActiveStillFormat() {
        return mDemoCamera.getActiveStillFormat();
    }
}
