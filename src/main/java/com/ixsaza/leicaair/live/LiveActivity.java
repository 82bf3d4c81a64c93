/*
 * Drives the live camera screen: it hosts the live preview, the gallery and the camera selection
 * drawer, and turns action bar expansions, collapses and command IDs into calls on the camera
 * server. Each method fetches that server fresh from the DeviceUtils singleton and does nothing,
 * or returns false, when it is null. The image edit panel reads auto exposure and white balance
 * state from the camera, and scroll events from the image processing handler step one camera
 * parameter within its range. Network messages refresh the drawer, swap in a blank image, or sync
 * shared annotations and their images. State shared across calls includes _imageProcessingMode,
 * the format lists, the calibration popup and the format dialog.
 */
package com.ixsaza.leicaair.live;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.common.util.CommunicationUtils;
import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.util.ImageUtils;
import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.common.view.SpinnerToggleIcon;
import com.ixsaza.common.view.ToggleWithIcon;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.gallery.GalleryFragment;
import com.ixsaza.leicaair.gallery.GallerySelectionDrawer;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationPopUp;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.Handler.ImageProcessingHandler;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableJSonSerializer;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.CaptureFormatListDialog;
import com.ixsaza.leicaair.utils.CommDataPacket;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements five callback interfaces, so the camera drawer, image processing handler, camera
 * server, drawing manager and gallery drawer all call back into this activity rather than into the
 * fragments directly.
 */
public class LiveActivity extends LeicaAirActivityBase implements CameraSelectionDrawer.NavigationDrawerCallbacks,
        ImageProcessingHandler.ImageProcessListener,
        ICameraServer.ICameraParameterHandler,
        DrawingManager.MeasurementsHost,
        GallerySelectionDrawer.IGalleryRefresher {

	/**
	 * Created lazily by getCalibrationPopUp; onStop stops and clears it, so the next calibration
	 * expansion builds a new popup.
	 */
	CalibrationPopUp _calibrationPopUp;
	private CameraSelectionDrawer _cameraSelectionDrawer;
	private GalleryFragment _galleryFragment;
	private LiveFragment _liveFragment;
	private CharSequence _title;
	/**
	 * Rebuilt on each showStillFormatPopup; destroyCaptureFormatListDlg stops it and nulls the
	 * reference, which is the only way it is released.
	 */
	CaptureFormatListDialog captureFormatListDlg;
	/**
	 * Bundle key under which the width of the active live format is saved and restored.
	 */
	static String CURRENT_LIVE_FORMAT = "Current Live Format";
	/**
	 * Tag values compared with the edit calibration button's tag in setCalibration: acceptMode
	 * opens the modify UI, while completeMode or an empty tag opens the list.
	 */
	String acceptMode = "Accept";
	String completeMode = "Complete";
	/**
	 * Base name passed to mergeMeasurements for the share snapshot and to updateShareFile in
	 * onCreateOptionsMenu.
	 */
	static String Live_Share_Name = "AirLab";
	/**
	 * Volatile so the value written inside the picture callback is visible to readers on other
	 * threads; it is true only after a snapshot was written and merged without an exception.
	 */
	volatile boolean mShareImageSaved = false;
	/**
	 * Both lists start empty and non-null, so onResume and the format dialog can use them before
	 * populateCaptureFormat replaces them with the server's lists.
	 */
	ArrayList<ICameraServer.CameraFormatItem> captureFormats = new ArrayList<ICameraServer.CameraFormatItem>();
	ArrayList<ICameraServer.CameraFormatItem> liveFormats = new ArrayList<ICameraServer.CameraFormatItem>();
	/**
	 * Still format index chosen in the dialog; onPause reads it back and onResume reapplies it
	 * only while it is below captureFormats.size().
	 */
	int currentCaptureFormatIndex;
	/**
	 * Takes a live snapshot. The callback first gets a target path from mergeMeasurements with
	 * true, then writes the raw picture bytes there. It then hands that path back with false and
	 * starts the share intent. Any exception is printed, the flag stays false and no share is
	 * started.
	 */
	public void onShareButtonClick() {
		mShareImageSaved = false;
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null) {
			server.liveSnapshot(null, null,new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					try {
						String tempfileName = DrawingModel.getInstance().mergeMeasurements(getApplicationContext(),Live_Share_Name,true);
						FileOutputStream out = new FileOutputStream(tempfileName);
						out.write(data);
						out.close();
						// Runs only after the stream is closed, so this call sees the complete
						// snapshot bytes in the file.
						DrawingModel.getInstance().mergeMeasurements(getApplicationContext(),tempfileName,false);
						mShareImageSaved = true;
						// The share intent is posted to the UI thread because the picture callback
						// is not assumed to run there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startShareIntent(LiveActivity.this);
							}
						});
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (server == null)
			return;
	}

	/**
	 * Menu-item overload; it reacts only to the share action and ignores any other item.
	 */
	public void onShareButtonClick(MenuItem item) {
		if (item.getItemId() == R.id.action_share)
			onShareButtonClick();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The casts assume the layout declares these fragment IDs with these types; a different
        // type throws ClassCastException here.
        _liveFragment = (LiveFragment)getSupportFragmentManager().findFragmentById(R.id.liveview);
        _galleryFragment = (GalleryFragment)getSupportFragmentManager().findFragmentById(R.id.galleryview);
        _cameraSelectionDrawer = (CameraSelectionDrawer)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        _title = getTitle();


        // Set up the drawer.
        _cameraSelectionDrawer.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // With no server the preview is left without a camera until onCurrentCameraSelected binds
        // one.
        ICameraServer server = DeviceUtils.getInstance().getCameraServer();
        if (server != null) {
            _liveFragment._preview.setCamera(server.getActiveCamera());
        }
		currentCaptureFormatIndex = 0;
    }

	@Override
	public IMeasurementView getMeasurementView() {
		if (_liveFragment != null)
			return _liveFragment._preview;
		return null;
	}
	/**
	 * Static, so the value outlives activity recreation within the process; it stays 0 until a
	 * restore happens, and onResume sends it to the server.
	 */
	static int restoredLiveFormatWidth;
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (savedInstanceState != null && server != null) {
			// Writes the width only when the active index lies inside the live format list; a -1
			// or stale index leaves the key absent.
			int active = server.getActiveLiveFormat();
			if (active >= 0 && active < server.getLiveFormatList().size())
				savedInstanceState.putInt(CURRENT_LIVE_FORMAT, server.getLiveFormatList().get(active).width);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// getInt yields 0 when the key was never written, so the server is then asked for live
		// format width 0.
		restoredLiveFormatWidth = savedInstanceState.getInt(CURRENT_LIVE_FORMAT);
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null)
			server.activeLiveFormat(restoredLiveFormatWidth);
	}

	@Override
	public void onStop() {
		// Releasing both popups here means none of them outlives the visible activity; each is
		// rebuilt on demand.
		super.onStop();
		if (_calibrationPopUp != null) {
			_calibrationPopUp.stop();
			_calibrationPopUp = null;
		}
		destroyCaptureFormatListDlg();
	}

	private void destroyCaptureFormatListDlg() {
		if (captureFormatListDlg != null) {
			captureFormatListDlg.stop();
			captureFormatListDlg = null;
		}
	}

	@Override
	protected void onPause() {
		// Preview is stopped before super.onPause so the camera stream halts as the activity
		// leaves the foreground.
		ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
		if (cameraServer != null) {
			cameraServer.stopPreview();
		}
		super.onPause();
		// The dialog's selection is saved before the dialog is destroyed; afterwards it could not
		// be read.
		if (captureFormatListDlg != null) {
			currentCaptureFormatIndex = captureFormatListDlg.getReturnObject();
			destroyCaptureFormatListDlg();
		}
		// The flag is true only for this one measurementsUpdated call, so the fragment updates in
		// capture mode and normal mode resumes right after.
		MeasurementUtils.isCaptureMode = true;
		_liveFragment.measurementsUpdated();
		MeasurementUtils.isCaptureMode = false;
	}

	@Override
	public void refreshGallery() {
		if (_galleryFragment != null)
			_galleryFragment.refreshGallery();
	}
	@Override
	protected void onResume() {
		// On resume the gallery is refreshed, then, if any camera exists, the camera, the still
		// format (when the index is valid) and the saved live format width are reapplied in that
		// order.
		super.onResume();
		refreshGallery();
		ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
		if (cameraServer != null) {
			int size = cameraServer.getCameraList().size();
			if (size > 0) {
				cameraServer.setActiveCamera(getActiveCamera(cameraServer, size));
				if (captureFormats != null && !captureFormats.isEmpty() && captureFormats.size() > currentCaptureFormatIndex)
					cameraServer.setActiveStillFormat(currentCaptureFormatIndex);
				cameraServer.activeLiveFormat(restoredLiveFormatWidth);
			}
		}
	}

	/**
	 * Picks the camera index: the drawer's selection wins when it lies in range, otherwise the
	 * server's active camera, and 0 if that is also out of range. Example with size 2: drawer -1
	 * and server 3 gives 3, then 0; drawer 1 gives 1.
	 */
	private int getActiveCamera(ICameraServer cameraServer, int size) {
		int nCamera = cameraServer.getActiveCamera();
		int nSelectedCamera = _cameraSelectionDrawer.getActiveCameraPosition();
		nCamera = (nSelectedCamera >= 0 && nSelectedCamera < size) ? nSelectedCamera :  nCamera;
		nCamera =  (nCamera < 0 || nCamera >= size) ? 0 : nCamera;
		return nCamera;
	}

	@Override
    public void onCurrentCameraSelected(int cameraID) {
        LMSLog.d("Camera selected: " + cameraID);
        if (_liveFragment != null) {
			ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
			if (cameraServer != null) {
				// Live measurements are cleared only when the chosen camera differs from the
				// server's active one, so reselecting the same camera keeps them.
				if (cameraServer.getActiveCamera() != cameraID)
					DeviceUtils.getInstance().clearLiveMeasurements();
			}
            _liveFragment._preview.setCamera(cameraID);
        }
    }

	/**
	 * Maps the current live rotation angle to its icon through the base class overload.
	 */
	public int getRotationIconId() {
		return getRotationIconId(DeviceUtils.getInstance().getLiveRotateAngle());
	}

	/**
	 * Shows the control only when the server reports a parameter for id, which may differ from the
	 * menu control's own ID.
	 */
	void setCameraControlVisibility(MenuItem menu, int imageProcessingMode, int id) {
		showHideActionControl(menu, imageProcessingMode, isControlSupported(id));
	}

	List<String> getImageEditToolIconList() {
		//TODO: move resource string to single place for all usage
		return Arrays.asList(getResources().getStringArray(R.array.imageEditTools));
	}

	/**
	 * For a DM share camera, a spinner group drops the icons whose imageEditTools entries contain
	 * "contrast" or "sharpness". This relies on the array index matching the spinner's icon
	 * position. Any other view type is hidden. Other cameras fall back to the parameter-support
	 * check.
	 */
	void setCameraContrastSharpnessVisibility(MenuItem menu, int imageProcessingMode, int id) {
		boolean bIsDMShareCamera =  DeviceUtils.getInstance().IsDMShareCamera();
		View view = getActionViewItem(menu, imageProcessingMode);
		if (view != null) {
			if (bIsDMShareCamera) {
				if (view instanceof SpinnerToggleIcon) {
					SpinnerToggleIcon spinnerToggleIcon = (SpinnerToggleIcon)view;
					if (spinnerToggleIcon != null) {
						List<String> iconList = getImageEditToolIconList();
						int nSize = iconList.size();
						for (int i = 0; i < nSize; i++) {
							if (iconList.get(i).contains("contrast"))
								spinnerToggleIcon.excludeIconFromGroup(i);
							if (iconList.get(i).contains("sharpness"))
								spinnerToggleIcon.excludeIconFromGroup(i);
						}
					}
				} else
					showHideActionControl(menu, imageProcessingMode, false);
			} else
				setCameraControlVisibility(menu, imageProcessingMode, id);
		}
	}
	/*
	 * update image edit tool menu items
	 */
	@Override
	public void setCameraControlVisibility(MenuItem menu, boolean enable) {
		// A blank class forces every control off. Otherwise each control appears only if the
		// server supports its parameter: AE is checked against the exposure parameter and the ROI
		// white balance against the red parameter. Flip, rotate, reset, hand and still format
		// controls are shown unconditionally.
		if (DeviceUtils.getInstance().getAirClassManager().isBlank())
			enable = false;
		if (enable) {
			showHideActionControl(menu, R.id.imageFlit, true);
			showHideActionControl(menu, R.id.image_edit_group, true);
			setCameraControlVisibility(menu, R.id.action_imagedit_ae, R.id.action_imagedit_exposure);
			setCameraControlVisibility(menu, R.id.action_imagedit_brightness, R.id.action_imagedit_brightness);
			setCameraControlVisibility(menu, R.id.action_imagedit_gamma, R.id.action_imagedit_gamma);
			setCameraContrastSharpnessVisibility(menu, R.id.action_imagedit_contrast, R.id.action_imagedit_contrast);
			setCameraContrastSharpnessVisibility(menu, R.id.image_edit_group, R.id.action_imagedit_contrast);
			setCameraControlVisibility(menu, R.id.action_imagedit_awb_all, R.id.action_imagedit_awb_all);
			setCameraControlVisibility(menu, R.id.action_imagedit_awb_roi, R.id.action_imagedit_red);
			setCameraControlVisibility(menu, R.id.action_imagedit_saturation, R.id.action_imagedit_saturation);
			setCameraContrastSharpnessVisibility(menu, R.id.action_imagedit_sharpness, R.id.action_imagedit_sharpness);

			showHideActionControl(menu, R.id.action_imageprocess_hand, true);
			showHideActionControl(menu, _imageProcessingMode, true);
			showHideActionControl(menu, R.id.action_imagedit_flipVert, true);
			showHideActionControl(menu, R.id.action_imagedit_flipHor, true);
			showHideActionControl(menu, R.id.action_imagedit_rotate, true);

			showHideActionControl(menu, R.id.action_imagedit_reset, true);
			// Show still format button
			showHideActionControl(menu, R.id.action_stillformat, true);
		} else {
			showHideCameraActionControl(false);
		}
	}

	/*
	 * ActionBar event
	 */
    @Override
    protected void onActionItemsExpanded(MenuItem item) {
    	// Opening the image edit panel stops any video recording first. When the class is blank or
    	// the camera is unknown, every control is hidden. Otherwise the panel syncs AE and AWB
    	// from the camera, loads the format lists, leaves measurement mode, highlights the current
    	// tools and installs the image processing touch tool.
    	if (item.getItemId() == R.id.imageedit) {
			_cameraControlMenu = item;
			if (getRecordingHelper() != null)
				getRecordingHelper().stopVideoRecorder();
			updateVideoRecordingActionBar();
			if (DeviceUtils.getInstance().getCameraServer() != null) {
				boolean disabled = DeviceUtils.getInstance().getAirClassManager().isBlank()
						|| DeviceUtils.getInstance().isUnknownCamera();
				showHideMenuItem(!disabled);
				// bring the action in the action bar into view when it is opened
				LinearLayout ll = (LinearLayout) item.getActionView().getRootView().getRootView();
				View tempview = ll.getChildAt(0);
				if (tempview != null && tempview instanceof HorizontalScrollView)
					tempview.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
				if (disabled) {
					showHideCameraActionControl(false);
					showHideActionControl(item, R.id.action_imagedit_contrast,false);
					showHideActionControl(item, R.id.image_edit_group,false);
					showHideActionControl(item, R.id.imageFlit,false);
				} else {
					setCameraControlVisibility(item, R.id.action_imagedit_ae,R.id.action_imagedit_exposure);
					setCameraControlVisibility(item, R.id.action_imagedit_brightness,R.id.action_imagedit_brightness);
					setCameraControlVisibility(item, R.id.action_imagedit_gamma,R.id.action_imagedit_gamma);
					setCameraControlVisibility(item, R.id.action_imagedit_contrast,R.id.action_imagedit_contrast);
					setCameraContrastSharpnessVisibility(item, R.id.action_imagedit_contrast,R.id.action_imagedit_contrast);
					setCameraContrastSharpnessVisibility(item, R.id.image_edit_group,R.id.action_imagedit_contrast);
					setCameraControlVisibility(item, R.id.action_imagedit_awb_all,R.id.action_imagedit_awb_all);
					setCameraControlVisibility(item, R.id.action_imagedit_awb_roi,R.id.action_imagedit_red);
					setCameraControlVisibility(item, R.id.action_imagedit_saturation,R.id.action_imagedit_saturation);
					setCameraContrastSharpnessVisibility(item, R.id.action_imagedit_sharpness,R.id.action_imagedit_sharpness);
					// Show reset
					showHideActionControl(item, R.id.action_imagedit_reset, true);
					// Show still format button
					showHideActionControl(item, R.id.action_stillformat, true);
					//reset AE and AWB status
					updateParamStateFromCamera(R.id.action_imagedit_ae);
					updateParamStateFromCamera(R.id.action_imagedit_awb_all);
					updateAEIcon();

					// Filling the lists here is what makes the still format popup show the current
					// server's formats.
					populateCaptureFormat();

					MeasurementUtils.measurementContext.getDrawingModel().setIsShowCalibrationModifyBar(false);
					MeasurementUtils.measurementContext.setIsInMeasurementMode(false);
					// Highlight default IP tool
					highlightActionButton(item, _imageProcessingMode);
					highlightActionButton(item, R.id.action_imagedit_flipVert, DeviceUtils.getInstance().isLiveFlipVert());
					highlightActionButton(item, R.id.action_imagedit_flipHor, DeviceUtils.getInstance().isLiveFlipHor());
					ImageButton rotateButton =
							(ImageButton)item.getActionView().findViewById(R.id.action_imagedit_rotate);
					if (rotateButton != null) {
						rotateButton.setImageResource(getRotationIconId());
					}

					// Create handle to handle image process event
					createTool(MeasurementType.IMAGE_PROCESS, touchListener);
					resetCalibrationButton();
				}
				adjustImageEditIcon(item);
			}
		} else if (item.getItemId() == R.id.measurement) {
			_measurementMenu = item;
			boolean disabled = DeviceUtils.getInstance().getAirClassManager().isBlank()
					|| DeviceUtils.getInstance().isUnknownCamera();
			// bring the action in the action bar into view when it is opened
			LinearLayout ll = (LinearLayout) item.getActionView().getRootView().getRootView();
			View tempview = ll.getChildAt(0);
			if (tempview != null && tempview instanceof HorizontalScrollView)
				tempview.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
			MeasurementUtils.measurementContext.getDrawingModel().setIsShowCalibrationModifyBar(false);
			MeasurementUtils.measurementContext.setIsInMeasurementMode(true);
			// Highlight the selection tool button
			highlightActionButton(item, ToolBox.getToolActionId(MeasurementType.SELECTION));
			// Create selection tool
			createTool(MeasurementType.SELECTION, touchListener);
			adjustMeasurementIcon(item);
			showHideMeasurementActionControl(true);
			updateVideoRecordingActionBar();
			resetCalibrationButton();
		} else if (item.getItemId() == R.id.calibrationSetUp) {
			_calibrationMenu = item;
			MeasurementUtils.measurementContext.setIsInMeasurementMode(false);
			showHideCalibrationActionControl(true);
			if (getRecordingHelper() != null)
				getRecordingHelper().stopVideoRecorder();
			updateVideoRecordingActionBar();
			setCalibration(item);
		}
    }

	/**
	 * The open dialog holds the old lists, so it is destroyed before the lists are refetched; the
	 * live format callback below does the same.
	 */
	public void onStillFormatListUpdated() {
		destroyCaptureFormatListDlg();
		populateCaptureFormat();
	}

	public void onLiveFormatListUpdated() {
		destroyCaptureFormatListDlg();
		populateCaptureFormat();
	}

	/**
	 * Calibrations are reloaded for the new model, and an existing popup gets the refreshed list.
	 */
	public void onCameraModelIdUpdated() {
		if (_liveFragment != null)
			_liveFragment.loadCalibrationsSettings();
		if (_calibrationPopUp != null) {
			_calibrationPopUp.populateCalibrationSettingsList(MeasurementUtils.measurementContext.getCalibrationSettingsList());
		}
	}
	/**
	 * Replaces both lists with the server's own list objects; with no server the previous lists
	 * stay.
	 */
	void populateCaptureFormat() {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server == null)
			return;
		captureFormats = server.getStillFormatList();
		liveFormats = server.getLiveFormatList();
	}

	/**
	 * Because the dialog is destroyed first, each call builds a new one anchored at the still
	 * format button with the current lists. The server is handed the dialog's live format adapter
	 * before the dialog is shown.
	 */
	void showStillFormatPopup() {
		destroyCaptureFormatListDlg();
		if (captureFormatListDlg == null) {
			View view = findViewById(R.id.action_stillformat);
			captureFormatListDlg = new CaptureFormatListDialog(this, view, captureFormats, liveFormats);
		}
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null)
			server.setCustomListAdapter(captureFormatListDlg.getLiveFormatsAdapter());
		captureFormatListDlg.show();
	}

	/**
	 * Runs only for a non-blank class and a known camera. It installs the calibration bar tool and
	 * wires the edit button, whose tag starts empty so the first click opens the settings list.
	 */
	void setCalibration(MenuItem item) {
		if (!DeviceUtils.getInstance().getAirClassManager().isBlank()
				&& !DeviceUtils.getInstance().isUnknownCamera()) {
			createTool(MeasurementType.CALIBRATION_BAR, touchListener);
			//Calibration_options
			View view = item.getActionView();
			ImageButton editBtn = (ImageButton) view.findViewById(R.id.action_edit_calibration);
			if (editBtn != null) {
				_calibrationPopUp = getCalibrationPopUp(editBtn, true);
				final ImageButton button = editBtn;
				editBtn.setTag("");
				editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String mode = (String) button.getTag();
						// A null tag matches none of the branches, so the click then does nothing.
						if (Objects.equals(mode, acceptMode)) {
							button.setTag("");
							getCalibrationPopUp(button, false).showModifyCalibrationUI(MeasurementUtils.measurementContext.getTempCalibrationSettings());
						} else if (Objects.equals(mode, completeMode) || Objects.equals(mode, "")) {
							getCalibrationPopUp(button, true).show();
						}
					}
				});
				//Bring up the drop down list when action bar show for newly created popup
				view.post(new Runnable() {
					@Override
					public void run() {
						if (!DeviceUtils.getInstance().getAirClassManager().isBlank()) {
							_calibrationPopUp.show();
						}
					}
				});
			}
		}
	}

	void resetCalibrationButton() {
		if (_calibrationPopUp != null)
			_calibrationPopUp.resetCalibrationIcon();
	}

	/**
	 * Creates the popup once, anchored at the gallery action with the current settings list. Later
	 * calls refresh that list only when updateSettingList is true. The OK and cancel callbacks
	 * both return false.
	 */
	CalibrationPopUp getCalibrationPopUp(ImageButton button, boolean updateSettingList) {
		ArrayList<CalibrationSettings> _calibrationSettingsList = MeasurementUtils.measurementContext.getCalibrationSettingsList();
		if (_calibrationPopUp == null) {
			View view = findViewById(R.id.action_gallery);
			_calibrationPopUp = new CalibrationPopUp(this, button,
					view, _calibrationSettingsList, new IOkCancelListener<CalibrationSettings>() {
				@Override
				public boolean onOk(IOkCancelUI ui, CalibrationSettings newSettings) {
					return false;
				}

				@Override
				public boolean onCancel(IOkCancelUI ui) {
					return false;
				}
			});
		} else if (updateSettingList) {
			_calibrationPopUp.populateCalibrationSettingsList(_calibrationSettingsList);
		}
		return _calibrationPopUp;
	}

	/**
	 * Last collapsed panel item; processCommand reuses it for the edit calibration command.
	 */
	MenuItem _item;
	@Override
	protected void onActionItemsCollapsed(final MenuItem item) {
		// Collapsing any of the three panels switches back to the hand tool before the base class
		// handles the collapse.
		if (item.getItemId() == R.id.imageedit || item.getItemId() == R.id.measurement
				|| item.getItemId() == R.id.calibrationSetUp) {
			_item = item;
			processCommand(R.id.action_hand);
		}
		super.onActionItemsCollapsed(item);
	}

	@Override
    public boolean processCommand(int commandID) {
		// Any command other than select all clears the select-all flag.
		if (commandID != R.drawable.select_all && commandID != R.id.select_all) {
			MeasurementUtils.IS_SELECT_ALL = false;
		}
		// Each rotate command turns the live view by 90 degrees and refreshes the icon. Inside a
		// spinner group the parent's list is rebuilt with three icons: the new rotation, vertical
		// flip and send.
		if (commandID == R.drawable.ic_action_rotate_0 || commandID == R.drawable.ic_action_rotate_90
				|| commandID == R.drawable.ic_action_rotate_180 || commandID == R.drawable.ic_action_rotate_270
				|| commandID == R.id.action_imagedit_rotate) {
			DeviceUtils.getInstance().rotateLiveBy90();
			if (!(findViewById(commandID) instanceof ToggleWithIcon)) {
				ImageButton rotateButton = (ImageButton)findViewById(commandID);
				if (rotateButton != null) {
					rotateButton.setImageResource(getRotationIconId());
				}
			} else {
				ToggleWithIcon rotateButton = (ToggleWithIcon)findViewById(commandID);
				if (rotateButton != null) {
					int iconID = getRotationIconId();
					rotateButton.setIcon(iconID);
					List<Integer> _liveIconList = new ArrayList<Integer>();
					_liveIconList.add(iconID);
					_liveIconList.add(R.drawable.ic_action_vert);
					_liveIconList.add(R.drawable.ic_action_send);
					if (rotateButton.getParent() != null) {
						int id = ((View) rotateButton.getParent()).getId();
						View view = findViewById(id);
						if (view instanceof SpinnerToggleIcon)
							((SpinnerToggleIcon)view).updateIconList(_liveIconList);
					}
				}
			}
			return true;
		} else if (commandID == R.drawable.ic_action_vert || commandID == R.id.action_imagedit_flipVert) {
			ToggleWithIcon flipVert = (ToggleWithIcon)findViewById(commandID);
			if (flipVert != null)
				DeviceUtils.getInstance().setLiveFlipVert(flipVert.isChecked());
			return true;
		} else if (commandID == R.drawable.ic_action_send || commandID == R.id.action_imagedit_flipHor) {
			ToggleWithIcon flipHorizontal = (ToggleWithIcon)findViewById(commandID);
			if (flipHorizontal != null)
				DeviceUtils.getInstance().setLiveFlipHor(flipHorizontal.isChecked());
			return true;
		} else if (commandID == R.id.action_imagedit_reset) {
			ICameraServer server = DeviceUtils.getInstance().getCameraServer();
			if (server != null) {
				server.resetCameraParameters();
			}
			resetROIButtonStatus();
			return true;
		} else if (commandID == R.id.action_imagedit_ae || commandID == R.id.action_imagedit_awb_all) {
			if (commandID == R.id.action_imagedit_ae) {
				// Restore view if user click on AE
				updateAEIcon();
			}
			ICameraServer server = DeviceUtils.getInstance().getCameraServer();
			ToggleWithIcon ipTool = (ToggleWithIcon)findViewById(commandID);
			if (commandID == R.id.action_imagedit_awb_all && ipTool.isChecked()) {
				resetROIButtonStatus();
				server.initializeRGBVariables(_awbCallback);
			} else {
				if (updateParamStateToCamera(commandID))
					resetImageProcessProgress();
			}
			return true;
		} else 	if (commandID == R.id.action_edit_calibration) {
			setCalibration(_item);
			return true;
		} else 	if (commandID == R.id.action_stillformat) {
			showStillFormatPopup();
			return true;
		}
		// Commands not handled here go to the base class, whose result is returned.
		return super.processCommand(commandID);
	}

	/**
	 * The brightness button shows the exposure icon when the camera offers AE and the AE toggle is
	 * off (manual exposure); otherwise it shows the brightness icon.
	 */
	void updateAEIcon() {
		ToggleWithIcon brightnessView = (ToggleWithIcon)findViewById(R.id.action_imagedit_brightness);
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (brightnessView != null && server != null) {
			ToggleWithIcon ipTool = (ToggleWithIcon)findViewById(R.id.action_imagedit_ae);
			if (server.getCameraParameter(R.id.action_imagedit_ae) != null
					&& ipTool != null && !ipTool.isChecked()) {
				brightnessView.setIcon(R.drawable.exposure);
			} else {
				brightnessView.setIcon(R.drawable.brightness);
			}
		}
	}

	/**
	 * Unchecking the ROI tool also returns the processing mode to the hand tool, so no stale ROI
	 * mode remains.
	 */
	void resetROIButtonStatus() {
		ToggleWithIcon roiTool = (ToggleWithIcon)findViewById(R.id.action_imagedit_awb_roi);
		if (roiTool != null && roiTool.isChecked()) {
			roiTool.setChecked(false);
			_imageProcessingMode = R.id.action_hand;
		}
	}

	/*
	 * sync up auto exposure and auto white balance state to camera
	 */
	boolean updateParamStateToCamera(int commandID) {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null) {
			ToggleWithIcon ipTool = (ToggleWithIcon)findViewById(commandID);
			if (ipTool != null) {
				ICameraServer.CameraParaValue destValue = server.getCameraParameter(commandID);
				if (destValue != null) {
					destValue.value = (ipTool.isChecked())?1:0;
					server.setCameraParameter(commandID, destValue.value);
					return true;
				}
			}
		}
		return false;
	}
	/*
	 * sync up auto exposure and auto white balance state from camera
	 */
	boolean updateParamStateFromCamera(final int commandID) {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null) {
			final ToggleWithIcon ipTool = (ToggleWithIcon)findViewById(commandID);
			if (ipTool != null) {
				final ICameraServer.CameraParaValue destValue = server.getCameraParameter(commandID);
				if (destValue != null) {
					ipTool.post(new Runnable() {
						@Override
						public void run() {
							if (commandID != R.id.action_imagedit_awb_all)
								ipTool.setChecked(destValue.value == 1);
							if (commandID == R.id.action_imagedit_ae)
								updateAEIcon();
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void setImageProcessingMode(int id) {
		// The progress bar is refreshed after the mode change, so it shows the new mode's
		// parameter.
		super.setImageProcessingMode(id);
		resetImageProcessProgress();
	}

	@Override
    public void onCurrentCameraServerSelected(int cameraServerID) {
        LMSLog.d("Camera server selected: " + cameraServerID);
        if (_liveFragment != null) {
            // A new camera server can carry other calibrations, so they are reloaded.
            _liveFragment.loadCalibrationsSettings();
		}
    }

	/**
	 * Re-running the expansion rebuilds the image edit controls for the new mode.
	 */
	@Override
	public void onOperationModeChanged() {
		// refresh the image edit panel if it is currently open
		if (_cameraControlMenu != null && isActionViewExpanded(R.id.imageedit))
			onActionItemsExpanded(_cameraControlMenu);
	}

	@Override
	public void onSelectingCurrentCameraServer(int cameraServerID) {
		LMSLog.d("Camera server selecting: " + cameraServerID);
		if (_liveFragment != null) {
			_liveFragment.refreshPreview();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share, custom views and title are set up only while the drawer is closed; the base class
		// menu and the recording bar are updated in both cases.
		_menu = menu;
		// only show items in the action bar relevant to this screen
		// if the drawer is not showing. Otherwise, let the drawer
		// decide what to show in the actionbar.
		if (!_cameraSelectionDrawer.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.liveshare, menu);
			menu.findItem(R.id.action_share).setIcon(R.drawable.ic_action_share);
			updateShareFile(Live_Share_Name);
			registerCustomerViewAction(menu);
			restoreActionBar();
		}
		boolean flag = super.onCreateOptionsMenu(menu);
		updateVideoRecordingActionBar();
		return flag;
	}

	@Override
	public int getImageWidth() {
		// A width of 0 means no frame size is known yet, so the base class width is used instead.
		int nWidth = DeviceUtils.getInstance().getRefreshCounter().getSize().x;
		if (nWidth == 0)
			return super.getImageWidth();
		return nWidth;
	}

	/**
	 * Formats milliseconds as hours, minutes, seconds and millis, with hours not wrapped at 24.
	 * Example: 3723004 gives 1, 2, 3, 4, so "01:02:03.004".
	 */
	private String getDate(long milliSeconds) {
		try {
			int hours = (int) (milliSeconds / (1000 * 60 * 60));
			int minutes = (int) (milliSeconds / (1000 * 60) % 60);
			int seconds = (int) (milliSeconds / (1000) % 60);
			int millis = (int) ((milliSeconds) % 1000);
			return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);

		} catch (Exception e) {
			return "xx:xx:xx";
		}
	}

	@Override
	public void onVideoRecordingProgressUpdated(long counter) {
		if (_liveFragment != null) {
			// The counter is divided by 1000 before formatting. Example: 5000000 becomes 5000,
			// shown as "00:00:05.000". The update is posted because the indicator is a view.
			_liveFragment._preview.post(new Runnable() {
				@Override
				public void run() {
					_liveFragment._preview.updateProgressIndicator(R.drawable.ic_action_recording, 0, 0, 0, getDate(counter / 1000));
				}
			});
		}
	}

	@Override
	protected void createTool(MeasurementType toolType, View.OnTouchListener touchListener) {
		// Tool creation and removal are delegated to the live fragment, which owns the preview.
		_liveFragment.createTool(toolType, touchListener);
	}

	@Override
	protected void destroyTool() {
		_liveFragment.destroyTool();
	}

	@Override
    public void measurementsUpdated() {
		// Updates the fragment, sends annotations to the server, then redraws the preview.
		_liveFragment.measurementsUpdated();
		DeviceUtils.getInstance().getAirClassManager().sendAnnoationsToServer();
		_liveFragment._preview.invalidateView();
    }

	@Override
	public void onImageProcessStart() {
	}

	/**
	 * The label divides the value by stepVal for the two exposure icons and by factor for the
	 * others. Example: value 40 with stepVal 10 yields a quotient of 4.
	 */
	void updateProgressIndicator(int id, ICameraServer.CameraParaValue para, int value) {
		if (_liveFragment == null || _liveFragment._preview == null || para == null)
			return;
		_liveFragment._preview.updateProgressIndicator(id, para.minVal, para.maxVal, para.value,
				"" + (value / ((id == R.drawable.editexposure || id == R.drawable.exposure) ? para.stepVal : para.factor)));
	}

	/**
	 * Crop and ROI white balance skip the indicator and saved settings. The camera is changed only
	 * when updateActualValue is false; onImageProcessUpdate passes its flag inverted, so its true
	 * produces a camera write here. ROI requests a white balance calculation over the dragged
	 * rectangle.
	 */
	void processImage(int commandID, int value, boolean updateActualValue, final Point startPoint, final Point endPoint) {
		int id = getProcessIndicatorIcon(commandID);
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server == null)
			return;
		if (commandID != R.id.action_imagedit_crop &&
				commandID != R.id.action_imagedit_awb_roi) {
			ICameraServer.CameraParaValue para = server.getCameraParameter(commandID);
			updateProgressIndicator(id, para, value);
			DeviceUtils.getInstance().saveCameraSettings(id, value);
		}
		if (!updateActualValue) {
			//update para to show para name and current value, don't set camera para in this case
			if (commandID != R.id.action_imagedit_awb_roi)
				server.setCameraParameter(commandID, value);
			else {
				Rect rect = new Rect(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
				server.requestWBCal(rect, this);
			}
		}
	}

	/**
	 * In manual exposure both bars are active: exposure is written with useProgressBar1 false, and
	 * gain with it true. Otherwise bar 1 is disabled and only the current mode's parameter is
	 * shown.
	 */
	void resetImageProcessProgress() {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server == null)
			return;
		int nImageProcessingMode = getImageProcessingMode();
		if (isManualExp()) {
			_liveFragment._preview.getProgressIndicator().isProgressBar1Enabled = true;
			_liveFragment._preview.getProgressIndicator().useProgressBar1 = false;
			ICameraServer.CameraParaValue para = server.getCameraParameter(R.id.action_imagedit_exposure);
			if (para != null)
				updateProgressIndicator(getProcessIndicatorIcon(R.id.action_imagedit_exposure), para, para.value);

			_liveFragment._preview.getProgressIndicator().useProgressBar1 = true; //progresssbar 1 always display gain
			para = server.getCameraParameter(R.id.action_imagedit_gain);
			if (para != null)
				updateProgressIndicator(getProcessIndicatorIcon(R.id.action_imagedit_gain), para, para.value);
			_liveFragment._preview.getProgressIndicator().useProgressBar1 = false;
		} else {
			_liveFragment._preview.getProgressIndicator().isProgressBar1Enabled = false;
			ICameraServer.CameraParaValue para = server.getCameraParameter(nImageProcessingMode);
			if (para != null)
				updateProgressIndicator(getProcessIndicatorIcon(nImageProcessingMode), para, para.value);
		}
	}

	/**
	 * Manual exposure means the AE parameter exists, its value is 0, and the brightness tool is
	 * active.
	 */
	protected boolean isManualExp() {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null) {
			ICameraServer.CameraParaValue para = server.getCameraParameter(R.id.action_imagedit_ae);
			int nImageProcessingMode = getImageProcessingMode();
			if (para != null &&
					para.value == 0 &&
					nImageProcessingMode == R.id.action_imagedit_brightness) {
				return true;
			}
		}
		return false;
	}

	protected boolean isControlSupported(int id) {
		ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
		return (cameraServer != null &&
				cameraServer.getCameraParameter(id) != null);
	}

	/**
	 * Each event moves the parameter by one stepVal: up when scaleValue is positive, down for zero
	 * or negative, clamped to the range. Example: value 95, step 10, max 100 gives 105, then 100.
	 * In manual exposure, bColorControl chooses gain over exposure. The cached para.value is
	 * updated before processImage.
	 */
	public void onImageProcessUpdate(boolean updateActualValue, final boolean bColorControl,
									 final float scaleValue, float factor,
									 final Point startPoint, final Point endPoint) {
		int imageProcessingMode = 0, value = 0;
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server != null) {
			int nImageProcessingMode = getImageProcessingMode();
			_liveFragment._preview.getProgressIndicator().useProgressBar1 = isManualExp()? bColorControl : false;
			nImageProcessingMode = isManualExp()? (bColorControl ? R.id.action_imagedit_gain : R.id.action_imagedit_exposure) : nImageProcessingMode;
			ICameraServer.CameraParaValue para = server.getCameraParameter(nImageProcessingMode);
			if (para != null) {
				value = para.value;
				if (scaleValue > 0)
					value += para.stepVal;
				else
					value -= para.stepVal;
				value = (value < para.minVal)? para.minVal : value;
				value = (value > para.maxVal)? para.maxVal : value;
				para.value = value;
			}
			imageProcessingMode = nImageProcessingMode;
			processImage(imageProcessingMode, value, !updateActualValue, startPoint, endPoint);
			// Bar 1 is reset so later indicator updates target the default bar.
			_liveFragment._preview.getProgressIndicator().useProgressBar1 = false;
		}
	}

	public int getImageProcessingMode() {
		return _imageProcessingMode;
	}

	@Override
	public void WBReady(int red, int green, int blue) {
		ICameraServer server = DeviceUtils.getInstance().getCameraServer();
		if (server == null)
			return;
		// The computed white balance is forwarded to the camera as RGB gains.
		server.setRGB(red, green, blue);
	}

	@Override
	public void onParameterUpdated(int commandID) {
		// Only AE and AWB changes reported by the camera are reflected back into the toggles.
		if (commandID == R.id.action_imagedit_awb_all || commandID == R.id.action_imagedit_ae) {
			updateParamStateFromCamera(commandID);
			if (commandID == R.id.action_imagedit_ae)
				updateAEIcon();
		}
	}
	/**
	 * Continues AWB after RGB initialization. finishInitialization pushes the toggle state,
	 * refreshes the progress bar if that succeeds, then requests AWB with this same callback.
	 * updateStatus refreshes the AWB button.
	 */
	ICameraServer.AWBCallback _awbCallback = new ICameraServer.AWBCallback() {
		@Override
		public void updateStatus() {
			updateAWBButtonStatus();
		}

		@Override
		public void finishInitialization() {
			if (updateParamStateToCamera(R.id.action_imagedit_awb_all))
				resetImageProcessProgress();
			ICameraServer server = DeviceUtils.getInstance().getCameraServer();
			if (server != null)
				server.requestAWB(_awbCallback);
		}
	};
	@Override
	public void handleSetCopyCutFolder(String fileName) {
		// Forwarded only once the gallery fragment exists.
		if (_galleryFragment != null)
		_galleryFragment.handleSetCopyCutFolder(fileName);
	}

	@Override
	public void processNetworkMessage(final int action, CommDataPacket packet) {
		// The base class handles the message first; flag defaults to 0 when the packet lacks it.
		super.processNetworkMessage(action, packet);
		int flag = JSONUtils.getInt(packet.jsonObject, "flag", 0);
		switch (action) {
			case 2:
			case 6:
				// refresh login state and camera lists
				_cameraSelectionDrawer.updateLoginState();
				_cameraSelectionDrawer.updateCameraServerList();
				_cameraSelectionDrawer.updateCameraList();
				setCameraImageStatus(false);
				break;

			case 7:
				_cameraSelectionDrawer.updateCameraServerList();
				_cameraSelectionDrawer.updateCameraList();

				try {
					JSONObject loginVersion = packet.jsonObject.getJSONObject("version");
					String name = JSONUtils.getString(loginVersion, "name", "");
					// A different login camera name first clears the server selection with -1.
					if (!name.equals(DeviceUtils.getInstance().getAirClassManager().getLoginCameraName()))
						DeviceUtils.getInstance().setCameraServer(-1);
				} catch (JSONException e) {
					e.printStackTrace();
				}


				DeviceUtils.getInstance().setCameraServer(0); //switch to the default camera server.
				ICameraServer server = DeviceUtils.getInstance().getCameraServer();
				if (server != null)
					server.startPreview();
				setCameraImageStatus(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetActionBarTitle();
					}
				});
				// Stored live shapes are applied once and then dropped, so a later message does
				// not reapply them.
				if (_needToLoadLiveMeasurement && _liveShapes != null) {
					DrawingModel.getInstance().setShapes(_liveShapes);
					_needToLoadLiveMeasurement = false;
					_liveShapes = null;
				}
				break;

			// The blank image replaces the live view, and the frame counter takes its size, which
			// getImageWidth then reports.
			case 12:
				// show the blank image instead of the live image
				setCameraImageStatus(true);
				showHideMenuItem(false);
				Bitmap image = DeviceUtils.getInstance().getAirClassManager().getBlankImage();
				DeviceUtils.getInstance().getRefreshCounter().updateframeratecounter(image.getWidth(), image.getHeight());
				DeviceUtils.getInstance().getLiveImageViewer().setImageBitmap(image);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetActionBarTitle();
					}
				});
				break;

			case 15:
				// annotations received
				if (DeviceUtils.getInstance().getAirClassManager().isAnnotationSharingEnabled()) {
					String receivedTime = JSONUtils.getString(packet.jsonObject, "time", "");
					DeviceUtils.getInstance().getAirClassManager().updateAnnotationPullingTime(receivedTime);
					List<CustomShapeDrawable> shapeDrawables = CustomShapeDrawableJSonSerializer.readDrawables(packet.jsonObject);
					try {
						List<String> images = CustomShapeDrawableJSonSerializer.getImageList(shapeDrawables, true);
						if (!images.isEmpty()) {
							JSONObject jsonObject = CommunicationUtils.createCommandObject(30);
							jsonObject.put("flag", 1);
							jsonObject.put("items", new JSONArray(images));
							DeviceUtils.getInstance().getAirClassManager().getAirClassClient().sendMessage(jsonObject, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DrawingModel.getInstance().setShapes(shapeDrawables);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_liveFragment._preview.invalidateView();
						}
					});
				}
				break;
			// Each key's URL path file name maps to an internal image path. Flag 1 uploads
			// existing local files. Flag 2 downloads missing ones and redraws after each, and a
			// failing key is printed and skipped.
			case 30:
				// annotation images: upload (flag 1) or download (flag 2)
				final String[] imageKeys = JSONUtils.getStringArray(packet.jsonObject, "items", null);
				if (flag == 1) {
					for (String imageKey:imageKeys) {
						try {
							String fileName = ImageFileUtils.getInternalImageFilePath(FileUtils.getFileName(new URL(imageKey).getPath()));
							if (FileUtils.isFileExist(fileName)) {
								ImageUtils.PutForURL(imageKey, "image/jpeg", FileUtils.readFile(fileName));
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} else if (flag == 2) {
					for (String imageKey:imageKeys) {
						try {
							//TODO: only allow image in cache folder
							String fileName = ImageFileUtils.getInternalImageFilePath(FileUtils.getFileName(new URL(imageKey).getPath()));
							if (!FileUtils.isFileExist(fileName)) {
								FileUtils.writeFile(new File(fileName), ImageUtils.getInputStreamFromUrl(imageKey, -1));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_liveFragment._preview.invalidateView();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;

			// The raise-hand state in the drawer is set true here and cleared by the next case,
			// both on the UI thread.
			case 16:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_cameraSelectionDrawer.updateRaiseHandState(true);
					}
				});
				break;

			case 21:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_cameraSelectionDrawer.updateRaiseHandState(false);
					}
				});
				break;

			case 35:
				// The log level comes straight from the packet's flag.
				DeviceUtils.getInstance().setLogLevel(flag);
				break;

			case 34:
				// Annotation sharing is enabled only when flag is 1; any other value, including
				// the default 0, disables it.
				DeviceUtils.getInstance().getAirClassManager().enabledAnnotationSharing(flag == 1);
				break;
		}
	}
}
