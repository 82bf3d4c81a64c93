package com.ixsaza.leicaair.live.cameraserver.nativecamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Static helpers around the legacy android.hardware.Camera API; they keep no state.
 */
public class CameraUtils {

    /**
     * Checks whether the device has camera hardware.
     */
    public static boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && Camera.getNumberOfCameras() > 0){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Opening a camera may fail, so the exception is caught and null is returned instead.
     */
    public static Camera getCameraInstance(int cameraID){
        Camera c = null;
        try {
            // Camera.open throws when the camera is held elsewhere or the id does not exist, so
            // callers must check for null.
            c = Camera.open(cameraID);
        } catch (Exception e){
            // Camera is not available (in use or non-existent).
        }
        return c;
    }
}
