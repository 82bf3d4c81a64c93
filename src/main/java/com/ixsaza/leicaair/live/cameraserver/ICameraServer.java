/*
 * Declares what a camera source provides: preview control, a list of selectable cameras, image
 * parameters keyed by int ids, white balance requests, still and live capture formats, and frame
 * refresh. The nested CameraParaValue holds one parameter's range and current value, and
 * CameraFormatItem names a capture size. The two callback interfaces report parameter,
 * white-balance, format-list and initialization events back to the caller.
 */
package com.ixsaza.leicaair.live.cameraserver;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.utils.CaptureFormatListDialog;

import java.util.ArrayList;

//接口定义了许多方法，用于操作相机设备
public interface ICameraServer {

    String getServerName();

    void setPreviewDisplay(IImageView imageView, SurfaceHolder holder);
    void startPreview();
    void stopPreview();

    ArrayList<ListObjectModel> getCameraList();
    ListObjectModel getCameraModel(String model_id);
    String getCameraModelIDString();
    ListObjectModel getCameraServerModel();
    void setActiveCamera(int activeCameraId);
    int getActiveCamera();
    void active();
    void deactive();

    /**
     * Range and state of one adjustable parameter. In DemoCamera each one spans 0 to 256 in steps
     * of 1, with 128 as the neutral default.
     */
    final class CameraParaValue {
        public int minVal;
        public int maxVal;
        public int stepVal;
        public int defaultVal;
        public int value;
        public int factor;
        public int isAuto;

        /**
         * Starts value at the default and factor at 1. isAuto keeps Java's default of 0.
         */
        public CameraParaValue(int min, int max, int step, int def)
        {
            minVal = min;
            maxVal = max;
            stepVal = step;
            defaultVal = def;
            value = def;
            factor = 1;
        }
    };
    final class CameraFormatItem{
        public String title;
        public int width;
        public int height;
        public CameraFormatItem(){}
        public CameraFormatItem(String title, int width, int height)
        {
            this.title = title;
            this.width = width;
            this.height = height;
        }
    };

    void queryCameraThumbnails();

    boolean isCameraActivated(String model_id);
    void setImageType(boolean isGrayed);
    boolean isMono();
    boolean isColorSupported();
    boolean isMonoSupported();

    void resetCameraParameters();
    /**
     * Ids are the keys of the implementation's parameter map. DemoCamera uses its image-edit
     * action ids.
     */
    CameraParaValue getCameraParameter(int eId);
    void setCameraParameter(int eId, int i_param);

    void setRGB(int r , int g, int b);
    /**
     * Receives change notifications. DemoCamera's camera switch calls onStillFormatListUpdated on
     * the application context when that context implements this interface.
     */
    interface ICameraParameterHandler {
        void onParameterUpdated(int eId);
        void WBReady(int r, int g, int b);
        void onLiveFormatListUpdated();
        void onStillFormatListUpdated();
        void onCameraModelIdUpdated();
    }

    void initializeRGBVariables(ICameraServer.AWBCallback callback);
    void requestAWB(ICameraServer.AWBCallback callback);
    void requestWBCal(Rect rect, final ICameraParameterHandler handler);

    void liveSnapshot(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpegCallback);
    void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpegCallback);

    /**
     * Progress callbacks for the white balance calls. DemoCamera and its stub accept them but
     * never call them.
     */
    interface AWBCallback{
        void updateStatus();
        void finishInitialization();
    }

    String getHostAddress();
    String getPortAPI();

    ArrayList<CameraFormatItem> getLiveFormatList();
    ArrayList<CameraFormatItem> getStillFormatList();

    int getActiveLiveFormat();
    void setActiveLiveFormat(int activeFormatId);
    void activeLiveFormat(int activeFormatId);
    int getActiveStillFormat();
    void setActiveStillFormat(int activeFormatId);

    /**
     * DrawingThread calls this with null on every tick.
     */
    void refresh(Bitmap bitmap);

    void enumCameras();
    void setCustomListAdapter(CaptureFormatListDialog.CustomFormatListAdapter adapter);
}
