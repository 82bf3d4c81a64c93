/*
 * Exposes the device's built-in cameras through the CameraServerBase interface using the
 * android.hardware.Camera API. The constructor lists front and back cameras. onActivateCamera
 * opens the camera for _activeCameraId into _activeCamera, and onDeactivateCamera stops and
 * releases it. Preview, display and picture calls go to that camera when one is open and then
 * continue to the base class. Preview frames only reach a log line, and the AWB calls do nothing.
 */
package com.ixsaza.leicaair.live.cameraserver.nativecamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.CameraServerBase;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.utils.LMSLog;

import java.io.IOException;

public class NativeCameraServer extends CameraServerBase implements Camera.PreviewCallback{
    private Camera _activeCamera = null;

    /**
     * One list entry is added per camera whose facing is front or back, named by that facing;
     * cameras with any other facing get no entry.
     */
    public NativeCameraServer() {
        super(false);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for(int i = 0; i < Camera.getNumberOfCameras(); ++i){
            Camera.getCameraInfo(i, cameraInfo);
            String name = null;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                name = "Front Camera";
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                name = "Back Camera";
            }
            if(name != null)
                _cameraList.add(new ListObjectModel(this,name));
        }
    }

    @Override
    public String getServerName() {
        return "Device Cameras";
    }

    /**
     * The surface is attached to the open camera before the base class handles the preview view;
     * an IOException from the camera is printed and the base call still runs.
     */
    @Override
    public void setPreviewDisplay(IImageView previewImage, SurfaceHolder surfaceHolder){
        if(_activeCamera != null) {
            try {
                _activeCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.setPreviewDisplay(previewImage,surfaceHolder);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        LMSLog.d("onPreviewFrame - wrote bytes: " + data.length);
    }

    /**
     * Registering this object as the preview callback is what routes each preview frame to
     * onPreviewFrame.
     */
    @Override
    public void startPreview(){
        if(_activeCamera != null){
            _activeCamera.setPreviewCallback(this);
            _activeCamera.startPreview();
        }
        super.startPreview();
    }
    @Override
    public void stopPreview(){
        if(_activeCamera != null){
            _activeCamera.stopPreview();
        }
        super.stopPreview();
    }
    @Override
    protected void onTakePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpegCallback){
        if(_activeCamera != null)
            _activeCamera.takePicture(shutterCallback,rawCallback,jpegCallback);
    }
    @Override
    public void initializeRGBVariables(ICameraServer.AWBCallback callback){

    }
    @Override
    public void requestAWB(ICameraServer.AWBCallback callback){

    }
    /**
     * getCameraInstance returns null when opening fails, so _activeCamera may be null here, which
     * is why every other method checks it first.
     */
    @Override
    protected void onActivateCamera() {
        _activeCamera = CameraUtils.getCameraInstance(_activeCameraId);
    }

    /**
     * Preview is stopped before release, and the field is cleared so later preview and picture
     * calls skip the released camera.
     */
    @Override
    public void onDeactivateCamera() {
        if(_activeCamera != null){
            _activeCamera.stopPreview();
            _activeCamera.release();
            _activeCamera = null;
        }
    }
}
