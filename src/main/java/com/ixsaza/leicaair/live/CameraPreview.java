/*
 * Displays the camera preview on a surface and draws measurement overlays on top of it. As the
 * holder's callback, it hands the holder to the device utilities when the surface is created and
 * to the active camera server when the surface changes, and it deactivates the camera with id -1
 * when the surface is destroyed. Drawing goes to a DrawingManager over the shared DrawingModel
 * instance, and a ToolBox turns a measurement type into a command that runs against that manager.
 * It also opens the calibration popup.
 */
package com.ixsaza.leicaair.live;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixsaza.common.view.TouchSurfaceView;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.measurement.Calibration.ChooseCalibrationPopUp;
import com.ixsaza.leicaair.measurement.Command.MeasurementCommandBase;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;

public class CameraPreview extends TouchSurfaceView implements SurfaceHolder.Callback, IMeasurementView {

    private SurfaceHolder _holder;
    ChooseCalibrationPopUp _chooseCalibrationPopUp;
    private DrawingModel model;
    private DrawingManager drawingManager;
    private ToolBox toolBox;

    public CameraPreview(Context context) {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        _holder = getHolder();
        _holder.addCallback(this);
        // Keeps the screen on while this surface is displayed.
        _holder.setKeepScreenOn(true);

        // The model comes from getInstance, so every view that uses it works on the same
        // measurements.
        model = DrawingModel.getInstance();
        drawingManager = new DrawingManager(this, model, context);
        toolBox = new ToolBox(drawingManager);
    }

    @Override
    public void onDrawItems(Canvas canvas) {
        drawingManager.draw(canvas);
    }

    /**
     * A non-negative id first reattaches the holder through surfaceCreated; any id, including a
     * negative one, is then passed on to setActiveCamera. Nothing happens when there is no camera
     * server.
     */
    public void setCamera(int activeCameraId) {

        ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
        if (cameraServer != null) {
            if (activeCameraId >= 0)
                surfaceCreated(_holder);

            cameraServer.setActiveCamera(activeCameraId);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips its own drawing by default, so this is needed for the overlay drawing
        // to run.
        setWillNotDraw(false);
        DeviceUtils.getInstance().setPreviewDisplay(this, holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Deactivate the camera once the surface is gone
        ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
        if (cameraServer != null)
            cameraServer.setActiveCamera(-1);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Returns early when there is no surface to show the preview on.
        if (_holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();

        // A failure to attach the preview is only logged, not rethrown.
        if (cameraServer != null)
            // start preview with new settings
            try {
                cameraServer.setPreviewDisplay(this, _holder);
            } catch (Exception e) {
                LMSLog.d("Error starting camera preview: " + e.getMessage());
            }
    }

    @Override
    public void runMeasurementTool(MeasurementType toolType, OnTouchListener touchListener) {
        // A null command, for a type the ToolBox does not build, leaves the view unchanged;
        // otherwise the command runs and the view is redrawn.
        MeasurementCommandBase toolCommand = toolBox.createToolCommand(toolType, touchListener);
        if (toolCommand != null) {
            toolCommand.execute();
            invalidate();
        }
    }

    public void chooseCalibration(View v, LiveFragment liveFragment) {

        // The popup is built on the first call; later calls refresh its contents with populateUI
        // before it is shown. Both listener methods return false.
        if (_chooseCalibrationPopUp == null)
            _chooseCalibrationPopUp = new ChooseCalibrationPopUp(
                    getContext(),
                    liveFragment,
                    v,
                    new IOkCancelListener<String>() {
                        @Override
                        public boolean onCancel(IOkCancelUI action) {
                            return false;
                        }

                        @Override
                        public boolean onOk(IOkCancelUI action,
                                            String dialogReturnObject) {
                            return false;
                        }
                    });
        else
            _chooseCalibrationPopUp.populateUI();

        if (_chooseCalibrationPopUp != null)
            _chooseCalibrationPopUp.show();
    }

    @Override
    public void deactivateMeasurementTool() {
        // Clears the tool and installs a listener that returns false for every touch, so no event
        // is consumed.
        drawingManager.setTool(null, new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    public DrawingModel getModel() {
        return model;
    }

    @Override
    public void onMeasurementsUpdated() {
        drawingManager.onMeasurementsUpdated();
    }

    @Override
    public void invalidateView() {
        invalidate();
    }

    @Override
    public boolean isActive() {
        // Always reports the view as active.
        return true;
    }

}
