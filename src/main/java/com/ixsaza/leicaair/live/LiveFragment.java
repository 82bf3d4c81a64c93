/*
 * Shows the live camera preview and saves still captures together with their measurement data.
 * onCreateView builds a CameraPreview inside the camera_preview frame, then loads calibrations,
 * the temporary calibration, display options and saved shapes into the preview's model. A timer
 * refreshes the frame-rate label once per second. The capture menu item either toggles video
 * recording, shows a calibration chooser, or takes a picture. The picture callback writes the
 * image bytes, a metadata file and the shapes rescaled to the still size, restores the shapes, and
 * then restarts the preview on the UI thread.
 */
package com.ixsaza.leicaair.live;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ixsaza.common.view.ImageProcessingIndicator;
import com.ixsaza.common.view.ProgressBarView;
import com.ixsaza.common.view.TouchViewHelper;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.IPCamera;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.serialization.CalibrationSettingSerializer;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.measurement.serialization.DisplayOptionSerializer;
import com.ixsaza.leicaair.measurement.serialization.SingleCalibrationSettingSerializer;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.uibase.LeicaAirFragmentBase;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.DisplayOption;
import com.ixsaza.leicaair.utils.ImageFileInfoSerializer;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.PlayMediaUtils;
import com.ixsaza.leicaair.utils.VideoRecordingHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LiveFragment extends LeicaAirFragmentBase {
    /**
     * Frame that holds the preview view. refreshPreview adds and removes views here, so it must
     * have been found in onCreateView first.
     */
    public FrameLayout _previewFragment = null;
    /**
     * Current preview. refreshPreview replaces it, and every loader, tool and save method does
     * nothing while it is null.
     */
    public CameraPreview _preview = null;
    /**
     * These views are handed to the preview through createProgressIndicator. They stay null before
     * onCreateView, or when the inflated layout lacks them.
     */
    ProgressBarView _progressBar = null;
    ProgressBarView _progressBar1 = null;
    TextView _progressIndicator, _progressIndicator1, _fpsIndicator;
    ImageView _progressBarIconLeft, _progressBarIconRight, _progressBarIconTop, _progressBarIconBottom;
    /**
     * Timer behind the frame-rate label. updateFrameRateCounter recreates it, and onDetach cancels
     * it.
     */
    Timer _fpsTimer;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Without this call the fragment would not receive onOptionsItemSelected for the capture
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live, container,
                false);
        // If inflation gives no root view, every view field stays null.
        if (rootView != null) {
            _previewFragment = (FrameLayout) rootView
                    .findViewById(R.id.camera_preview);
            _progressIndicator = (TextView) rootView.findViewById(R.id.progress_indicator);
            _progressBar = (ProgressBarView) rootView.findViewById(R.id.progress_slider);
            _progressBarIconLeft = (ImageView) rootView.findViewById(R.id.progress_iconLeft);
            _progressBarIconRight = (ImageView) rootView.findViewById(R.id.progress_iconRight);

            _progressBar1 = (ProgressBarView) rootView.findViewById(R.id.progress_slider1);
            _progressIndicator1 = (TextView) rootView.findViewById(R.id.progress_indicator1);
            _progressBarIconTop = (ImageView) rootView.findViewById(R.id.progress_iconTop);
            _progressBarIconBottom = (ImageView) rootView.findViewById(R.id.progress_iconBottom);
            _fpsIndicator = (TextView) rootView.findViewById(R.id.fps_indicator);
        }
        // The preview must exist before loadCalibrationsSettings runs, because each loader skips
        // its work when _preview is null.
        refreshPreview();
        loadCalibrationsSettings();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the first ticks find _fpsIndicator null and return
        // early until the view exists.
        updateFrameRateCounter();
    }

    /**
     * Cancels any earlier timer so that only one task updates the label, then schedules a new
     * task. Each tick updates the refresh counter on the timer thread and posts the label update
     * to the view's thread.
     */
    void updateFrameRateCounter() {

        if (_fpsTimer != null)
            _fpsTimer.cancel();
        _fpsTimer = new Timer();

        TimerTask fpsTask = new TimerTask () {
            @Override
            public void run () {
                // Guards against ticks that fire before the layout is inflated.
                if (_fpsIndicator == null)
                    return;
                DeviceUtils.getInstance().getRefreshCounter().updateframeratecounter();
                // Views may only be changed on the UI thread, so the text and visibility update is
                // posted rather than done on the timer thread.
                _fpsIndicator.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isShowFps = DeviceUtils.getInstance().getIsShowFps();
                        _fpsIndicator.setVisibility(isShowFps ? View.VISIBLE : View.INVISIBLE);
                        if (isShowFps) {
                            // When the frames are reported blank or black, or the camera is
                            // unknown, the rate text is left empty instead of showing a stale
                            // counter.
                            boolean isUnavailable = DeviceUtils.getInstance().getAirClassManager().isBlank()
                                    || DeviceUtils.getInstance().getAirClassManager().isBlack()
                                    || DeviceUtils.getInstance().isUnknownCamera();
                            String txt = isUnavailable ? "" : DeviceUtils.getInstance().getRefreshCounter().toString();
                            // In debug mode with an IP camera, the stream URL is appended. The ",
                            // " separator is added only when rate text precedes it, so an
                            // unavailable camera shows just "stream URL: ...".
                            if (DeviceUtils.getInstance().isDebugMode()) {
                                ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
                                if (cameraServer != null) {
                                    if (cameraServer instanceof IPCamera) {
                                        IPCamera ipCamera = (IPCamera) cameraServer;
                                        txt += (isUnavailable ? "" : ", ") + ("stream URL: " + ipCamera.getStreamFullPath());
                                    }
                                }
                            }
                            _fpsIndicator.setText(txt);
                        }

                    }
                });

            }
        };

        // First run is immediate (delay 0), then every 1000 ms at a fixed rate.
        _fpsTimer.scheduleAtFixedRate (fpsTask, 0l, 1000);
    }

    @Override
    public void onDetach() {
        // Stops the timer so that no tick posts to views after the fragment leaves its activity.
        if (_fpsTimer != null)
            _fpsTimer.cancel();
        _fpsTimer = null;
        super.onDetach();
    }

    /**
     * Packs the two sets of progress views into one ImageProcessingIndicator. The preview drives
     * these same view objects.
     */
    public ImageProcessingIndicator createProgressIndicator()
    {
        ImageProcessingIndicator indicator = new ImageProcessingIndicator();
        indicator.progressIndicator = _progressIndicator;
        indicator.progressBar = _progressBar;
        indicator.progressIconLeft = _progressBarIconLeft;
        indicator.progressIconRight = _progressBarIconRight;

        indicator.progressBar1 = _progressBar1;
        indicator.progressIndicator1 = _progressIndicator1;
        indicator.progressIconTop = _progressBarIconTop;
        indicator.progressIconBottom = _progressBarIconBottom;
        return indicator;
    }

    public void refreshPreview()
    {
        // The old preview gets setCamera(-1) and is removed from the frame before a new one is
        // built, so the container holds one preview at a time.
        if (_preview != null)
        {
            _preview.setCamera(-1);
            _previewFragment.removeView(_preview);
            _preview = null;
        }
        _preview = new CameraPreview(DeviceUtils.getInstance().getContext());
        _preview.setProgressIndicator(createProgressIndicator());
        _preview.setBackground(getResources().getDrawable(R.drawable.background));
        // The activity becomes the click listener only if it implements View.OnClickListener.
        if (getActivity() instanceof View.OnClickListener)
            _preview.setOnClickListener((View.OnClickListener) getActivity());
        _preview.setOnTouchImageViewListener(new TouchViewHelper.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                if (_preview != null && _preview != null)
                {
                    // On each touch move while zoomed, the progress indicator shows the zoom icon
                    // and the current zoom value.
                    if (_preview.isZoom()) {
                        _preview.updateProgressIndicator(R.drawable.ic_action_zoom, _preview.getCurrentZoom());
                    }
                }
            }
        });
        _previewFragment.addView(_preview);

        // Restarts the frame-rate timer alongside the new preview.
        updateFrameRateCounter();
    }

    /**
     * Each step reads a file whose path comes from DeviceUtils and stores the result in the
     * preview model: calibration list, temporary calibration, display option, then shapes.
     */
    public void loadCalibrationsSettings()
    {
        loadCalibrations();
        loadTempCalibration();
        loadDisplayOption();
        loadMeasurements();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.captureImage)
        {
            VideoRecordingHelper videoRecorder = DeviceUtils.getInstance().getVideoRecorder();
            // While video capture mode is on, the capture item starts or stops recording instead
            // of taking a still, and the action bar is refreshed to match.
            if (videoRecorder != null && videoRecorder.isCaptureVideo())
            {
                videoRecorder.enableVideoRecording(!videoRecorder.isCapturingVideo());
                ((LeicaAirActivityBase)DeviceUtils.getInstance().getContext()).updateVideoRecordingActionBar();
                return true;
            }
            if (_preview != null)
            {
                // Under ALWAYS_ASK with at least one calibration, a chooser is shown, anchored to
                // the menu item's view or, failing that, to action_live. An empty or null list
                // goes straight to capture.
                if (MeasurementUtils.measurementContext.getCalibrationOption().equals(CalibrationOption.ALWAYS_ASK)) {
                    ArrayList<CalibrationSettings> calibrationSettingsList = MeasurementUtils.measurementContext.getCalibrationSettingsList();
                    if (calibrationSettingsList == null || calibrationSettingsList.isEmpty()) {
                        capturePicture();
                        return true;
                    }
                    View anchor = getActivity().findViewById(id);
                    if (anchor == null)
                        anchor = getActivity().findViewById(R.id.action_live);
                    _preview.chooseCalibration(anchor, this);
                }
                else
                    capturePicture();
            }
            // The item is reported handled even when no preview exists.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests a still from the active camera server, with mPicture receiving the bytes. With no
     * server, nothing happens.
     */
    public void capturePicture() {
        ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
        if (cameraServer != null)
            cameraServer.takePicture(null, null, mPicture);
    }

    /**
     * Capture pipeline: start the sound sequence, create the output file, write bytes and
     * metadata, write the rescaled shapes, then show a toast, refresh the gallery and restart the
     * preview.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            final DeviceUtils deviceUtils = DeviceUtils.getInstance();
            PlayMediaUtils.startPlayMedia(deviceUtils.getContext().getApplicationContext());
            File pictureFile = ImageFileUtils.getOutputMediaFile(ImageFileUtils.MEDIA_TYPE_IMAGE);
            // Returning here still completes the capture sound sequence, as every other path does.
            if (pictureFile == null) {
                LMSLog.d("Error creating media file, check storage permissions");
                PlayMediaUtils.playFailMedia(deviceUtils.getContext().getApplicationContext());
                PlayMediaUtils.completePlayMedia(deviceUtils.getContext().getApplicationContext());
                return;
            }

            // If writing any of the files throws, the fail sound plays and the later steps are
            // skipped, but completePlayMedia below still runs.
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Decodes only the bounds, without allocating pixels. outWidth and outHeight
                // become the acquisition size in the metadata.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

                writeImageMetaData(pictureFile, bitmapOptions.outWidth, bitmapOptions.outHeight);

                boolean isCaptureDependMeasurementScale = false;
                // Capture mode is set and the scale bar is hidden when no calibration option is
                // selected. The finally block restores both even if serialization throws.
                MeasurementUtils.isCaptureMode = true;
                DrawingModel drawingModel = DrawingModel.getInstance();
                boolean isShowScaleBar = drawingModel.getIsShowScaleBar();
                drawingModel.setIsShowScaleBar(deviceUtils.isNoCalibrationOptionSelected() ? false : isShowScaleBar);
                try {
                    // write the model's shapes
                    List<CustomShapeDrawable> shapes = _preview.getModel().getShapes();
                    ICameraServer cameraServer = deviceUtils.getCameraServer();
                    if (cameraServer != null) {
                        Hashtable<CustomShapeDrawable, Rect> backup = new Hashtable<>();
                        Map<CustomShapeDrawable, Float> backupTextSize = new HashMap<>();
                        // Shapes are in preview-view coordinates. The still size comes from the
                        // active still format, looked up by index in the format list.
                        Point imageViewSize = deviceUtils.getRefreshCounter().getSize();
                        ICameraServer.CameraFormatItem cameraFormatItem = (ICameraServer.CameraFormatItem) cameraServer.getStillFormatList().get(cameraServer.getActiveStillFormat());
                        Point pictureSize = new Point(cameraFormatItem.width, cameraFormatItem.height);
                        // Example: view 1280x720 and still 2592x1944 differ, so shapes are scaled
                        // before writing. A still format reporting 0 width or height, or a size
                        // equal to the view, writes the shapes unchanged.
                        if (pictureSize.x != 0 && pictureSize.y != 0 && (pictureSize.x != imageViewSize.x || pictureSize.y != imageViewSize.y))
                            isCaptureDependMeasurementScale = true;
                        // Scale the shapes from the preview size to the still picture size
                        if (isCaptureDependMeasurementScale) {
                            // These shapes are the live model's own objects, so their bounds and
                            // text size are saved before scaling in order to restore them after
                            // writing.
                            for (CustomShapeDrawable shape : shapes) {
                                backup.put(shape, new Rect(shape.getBounds()));
                                backupTextSize.put(shape, shape.getTextSize());
                                shape.CalibrateAnnotations(imageViewSize, pictureSize);
                                shape.CalibrationTextSize(imageViewSize, pictureSize);
                            }
                        }
                        try {
                            // The measurement file is named after the picture file, which ties the
                            // shapes to that image.
                            FileOutputStream measurementStream = new FileOutputStream(ImageFileUtils.getMeasurementFilePath(pictureFile.getName()));
                            CustomShapeDrawableSerializer.writeDrawables(shapes, measurementStream);
                        } finally {

                            // Revert Calibrationed Shapes
                            if (isCaptureDependMeasurementScale) {
                                // Text size is scaled back from the still size to the view size,
                                // then bounds and text size are overwritten with the saved values,
                                // so the live overlay looks as it did before capture.
                                for (CustomShapeDrawable shape : shapes) {
                                    shape.CalibrationTextSize(pictureSize, imageViewSize);
                                    Rect rect = backup.get(shape);
                                    float textsize = backupTextSize.get(shape);
                                    if (rect != null) {
                                        shape.setBounds(rect);
                                        shape.setTextSize(textsize);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    MeasurementUtils.isCaptureMode = false;
                    drawingModel.setIsShowScaleBar(isShowScaleBar);
                }

                final String fileName = ImageFileUtils.getImageFilename(pictureFile.getPath());

                final String albumName = deviceUtils.getCurrentAlbum();
                // Posting to the content view moves the toast, the gallery refresh and the preview
                // restart onto the UI thread.
                getActivity().findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                String.format(getString(R.string.CapturedToIn_), fileName,
                                        albumName), Toast.LENGTH_SHORT).show();
                        FragmentActivity activity =getActivity();
                        if (activity instanceof LiveActivity) {
                            LiveActivity a = (LiveActivity)activity;
                            if (a != null)
                                a.refreshGallery();
                        }
                        // The preview is restarted only after the files are written and the toast
                        // is queued.
                        ICameraServer cameraServer = deviceUtils.getCameraServer();
                        if (cameraServer != null)
                            cameraServer.startPreview();
                    }
                });
            } catch (FileNotFoundException e) {
                LMSLog.d("File not found: " + e.getMessage());
                PlayMediaUtils.playFailMedia(getActivity().getApplicationContext());
            } catch (IOException e) {
                LMSLog.d("Error accessing file: " + e.getMessage());
                PlayMediaUtils.playFailMedia(getActivity().getApplicationContext());
            }
            // Closes the sound sequence on success and after a caught IO failure alike.
            PlayMediaUtils.completePlayMedia(getActivity().getApplicationContext());
        }

    };

    /**
     * Tool handling is delegated to the preview and skipped when none exists.
     */
    public void createTool(MeasurementType measurementType, View.OnTouchListener listener)
    {
        if (_preview != null)
            _preview.runMeasurementTool(measurementType, listener);
    }

    public void destroyTool()
    {
        if (_preview != null)
            _preview.deactivateMeasurementTool();
    }

    /**
     * Saves the shapes to the live measurement file, the same path loadMeasurements reads on the
     * next onCreateView. IO errors are only printed.
     */
    public void measurementsUpdated() {
        if (_preview != null) {
            try {
                _preview.getModel().saveShapes(DeviceUtils.getInstance().getLiveMeasurementFilePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the model's display option with the one read from the display-option file.
     */
    public void loadDisplayOption() {
        if (_preview != null) {
            String displayOptionsFilename = DeviceUtils.getInstance().getDisplayOptionFilePath();
            DisplayOption displayOptions = DisplayOptionSerializer.loadDisplayOption(displayOptionsFilename);
            _preview.getModel().setDisplayOption(displayOptions);
        }
    }

    /**
     * Replaces the model's calibration list with the one read from the calibration file.
     */
    public void loadCalibrations() {
        if (_preview != null) {
            String calibrationsFilename = DeviceUtils.getInstance().getCalibrationFilePath();
            ArrayList<CalibrationSettings> calibrations = CalibrationSettingSerializer.loadCalibrationSettingsList(calibrationsFilename);
            _preview.getModel().setCalibrationSettings(calibrations);
        }
    }

    /**
     * Replaces the model's temporary calibration with the one read from the temporary-calibration
     * file.
     */
    public void loadTempCalibration() {
        if (_preview != null) {
            String calibrationFile = DeviceUtils.getInstance().getTempCalibrationFilePath();
            CalibrationSettings calibrationSettings = SingleCalibrationSettingSerializer.loadCalibrationSettings(calibrationFile);
            _preview.getModel().setTempCalibrationSettings(calibrationSettings);
        }
    }

    /**
     * Restores the shapes saved by measurementsUpdated into the model.
     */
    public void loadMeasurements() {
        if (_preview != null) {
            String filePath = DeviceUtils.getInstance().getLiveMeasurementFilePath();
            ArrayList<CustomShapeDrawable> shapes = CustomShapeDrawableSerializer.loadShapes(filePath);
            _preview.getModel().setShapes(shapes);
        }
    }

    private void writeImageMetaData(File pictureFile, int pictureWidth, int pictureHeight) {
        // A LinkedHashMap keeps insertion order, so the entries are passed to the serializer in
        // the order they are put.
        Map<String, String> pictureMetadata = new LinkedHashMap<>();
        // The capture date is taken from the file's last-modified time, which was set just before
        // this call by writing the bytes.
        pictureMetadata.put("date-taken", new Date(pictureFile.lastModified()).toString());
        pictureMetadata.put("acquisition-width", Integer.toString(pictureWidth));
        pictureMetadata.put("acquisition-height", Integer.toString(pictureHeight));
        pictureMetadata.put("access-point", "N/A");

        String cal_name = "No Calibration";
        double cal_mag = 0.0;
        // A capture without calibration records "No Calibration" and magnification 0.0. Otherwise
        // the current calibration's name and magnification are used.
        if(!MeasurementUtils.isCaptureNoCalibration) {
            CalibrationSettings calibration = MeasurementUtils.measurementContext.getCurrentCalibration();
            cal_name = calibration.getName();
            cal_mag = calibration.getMagnification();
        }

        pictureMetadata.put("calibration-name", cal_name);
        pictureMetadata.put("magnification", Double.toString(cal_mag));

        // A FileNotFoundException here plays the fail sound but is not rethrown, so the caller
        // goes on to write the measurements.
        try {
            FileOutputStream metaDataStream = new FileOutputStream(ImageFileUtils.getImageMetaDataFilePath(pictureFile.getName()));
            ImageFileInfoSerializer.writeImageFileMetaData(pictureMetadata, metaDataStream);
        } catch (FileNotFoundException e) {
            LMSLog.d("File not found: " + e.getMessage());
            PlayMediaUtils.playFailMedia(getActivity().getApplicationContext());
        }
    }
}
