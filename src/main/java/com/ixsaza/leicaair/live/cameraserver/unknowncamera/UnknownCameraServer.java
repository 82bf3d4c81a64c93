/*
 * Stands in for a camera server that has no live feed. The constructor loads a 1280x720
 * placeholder image from resources and adds the server to the inherited camera list under its own
 * name. The white-balance hooks do nothing, and starting the preview only shows the placeholder in
 * the live viewer.
 */
package com.ixsaza.leicaair.live.cameraserver.unknowncamera;

import android.graphics.Bitmap;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

public class UnknownCameraServer extends IPCamera {
    private Bitmap blankImage;

    public UnknownCameraServer(CameraServerInfo serverInfo) {
        super(serverInfo, false);
        blankImage = ImageFileUtils.loadImageFromResource(DeviceUtils.getInstance().getResources(), R.drawable.noimages_1, 1280, 720);
        this._cameraList.add(new ListObjectModel(this, getServerName()));
    }

    /**
     * Left empty, so the callback passed in is not called here.
     */
    @Override
    public void initializeRGBVariables(ICameraServer.AWBCallback callback) {

    }

    @Override
    public void requestAWB(ICameraServer.AWBCallback callback) {

    }

    @Override
    public void startPreview(){

        // The live viewer may be absent, so the bitmap is set only when DeviceUtils returns one.
        if (DeviceUtils.getInstance().getLiveImageViewer() != null) {
            DeviceUtils.getInstance().getLiveImageViewer()
                    .setImageBitmap(blankImage);
        }
    }
}
