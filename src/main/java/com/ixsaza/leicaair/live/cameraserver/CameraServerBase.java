/*
 * Provides the shared base for camera servers: it holds the camera list, the live and still format
 * lists and parameter values keyed by menu ids, and it turns frames into the live view.
 * startPreview and stopPreview manage one drawing thread under _drawThreadLock, and only when the
 * constructor got needPool true. refresh picks a frame from the supplied bitmap, the blank image
 * or getNextFrame. It then serves any pending snapshot callback and white-balance request, feeds
 * video recording and thumbnails, and shows the frame. liveSnapshot and requestWBCal only store
 * requests, so results arrive on a later refresh. Subclasses supply getNextFrame and
 * setLiveFormat, and can decode compressed frames through loadImageFromData, which applies
 * processImage.
 */
package com.ixsaza.leicaair.live.cameraserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.util.ImageUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCameraStub;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.utils.CaptureFormatListDialog;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImageProcessingUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.VideoRecordingHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;

public abstract class CameraServerBase implements ICameraServer {

	/**
	 * Parameter names used as the values of CamParamMapping; name lookups below compare against
	 * these strings.
	 */
	public static final String CAM_PARAM_STR_AE = "ae";
	public static final String CAM_PARAM_STR_AWB = "awb";
	public static final String CAM_PARAM_STR_BLUE = "blue";
	public static final String CAM_PARAM_STR_BRIGHTNESS = "brightness";
	public static final String CAM_PARAM_STR_CONTRAST = "contrast";
	public static final String CAM_PARAM_STR_EXPOSURE = "exposure";
	public static final String CAM_PARAM_STR_GAIN = "gain";
	public static final String CAM_PARAM_STR_GAMMA = "gamma";
	public static final String CAM_PARAM_STR_GREEN = "green";
	public static final String CAM_PARAM_STR_RED = "red";
	public static final String CAM_PARAM_STR_SATURATION = "saturation";
	public static final String CAM_PARAM_STR_SHARPNESS = "sharpness";

	/**
	 * Name of the still format at index 0. takePicture treats index 0 as a live snapshot rather
	 * than a resized capture.
	 */
	public static final String STILL_FORMAT_SNAPSHOT = "Live";

	/**
	 * Created by startPreview and discarded by stopPreview, both while holding _drawThreadLock.
	 */
	protected CameraServerThreadBase _drawThread = null;
	protected Object _drawThreadLock = new Object();

	protected int _activeCameraId = -1;
	/**
	 * Passed to the DrawingThread constructor when startPreview creates the thread.
	 */
	protected int _refresh_rate = 33;

	protected ArrayList<ListObjectModel> _cameraList = new ArrayList<ListObjectModel>();
	protected ListObjectModel _cameraServerModel = new ListObjectModel(this);
	protected boolean _supportSwitchingCamera = false;

	/**
	 * Pending snapshot callback. liveSnapshot sets it and refresh reads and clears it, both under
	 * synchronized(this), so each callback fires at most once.
	 */
	Camera.PictureCallback _takePicCallback = null;

	/**
	 * Current parameter values keyed by menu id. Only ids that have an entry can be read, set or
	 * reset.
	 */
	protected Hashtable<Integer, CameraParaValue> _cameraParaValueMap = new Hashtable<Integer, CameraParaValue>();
	protected ArrayList<CameraFormatItem> _cameraLiveFormatList = new ArrayList<CameraFormatItem>();
	protected ArrayList<CameraFormatItem> _cameraStillFormatList = new ArrayList<CameraFormatItem>();
	public int _activeStilLFormat = 0;
	public int _activeLiveFormat = 0;
	/**
	 * Width of the last non-blank frame shown; getActiveLiveFormat uses it to bring
	 * _activeLiveFormat back in line with the real stream.
	 */
	public int _lastLiveWidth = 0;
	protected String _modelID = "";
	/**
	 * Volatile so the thread running refresh sees a handler set by requestWBCal. Because _wbrio is
	 * written before this field and read after it, the ROI is visible too.
	 */
	protected volatile ICameraServer.ICameraParameterHandler _wbHandler = null;
	protected Rect _wbrio = null;
	/**
	 * Static map from menu id to parameter name, filled once in the static block below.
	 */
	public static Hashtable<Integer, String> CamParamMapping = new Hashtable<Integer, String>();

	static {

		CamParamMapping.put(R.id.action_imagedit_awb_all, CAM_PARAM_STR_AWB);
		CamParamMapping.put(R.id.action_imagedit_ae, CAM_PARAM_STR_AE);
		CamParamMapping.put(R.id.action_imagedit_brightness, CAM_PARAM_STR_BRIGHTNESS);
		CamParamMapping.put(R.id.action_imagedit_exposure, CAM_PARAM_STR_EXPOSURE);
		CamParamMapping.put(R.id.action_imagedit_gain, CAM_PARAM_STR_GAIN);
		CamParamMapping.put(R.id.action_imagedit_contrast, CAM_PARAM_STR_CONTRAST);
		CamParamMapping.put(R.id.action_imagedit_gamma, CAM_PARAM_STR_GAMMA);
		CamParamMapping.put(R.id.action_imagedit_saturation, CAM_PARAM_STR_SATURATION);
		CamParamMapping.put(R.id.action_imagedit_sharpness, CAM_PARAM_STR_SHARPNESS);
		CamParamMapping.put(R.id.action_imagedit_red, CAM_PARAM_STR_RED);
		CamParamMapping.put(R.id.action_imagedit_green, CAM_PARAM_STR_GREEN);
		CamParamMapping.put(R.id.action_imagedit_blue, CAM_PARAM_STR_BLUE);
	}

	public CameraServerBase(boolean needPool) {
		_needPool = needPool;
	}

	/**
	 * Returns null for ids without a mapping; getCameraParameter(String) compares against this
	 * result.
	 */
	public static String getCameraParameterString(int camProp) {
		if (CamParamMapping.containsKey(camProp)) {
			return CamParamMapping.get(Integer.valueOf(camProp));
		}

		return null;
	}

	/**
	 * The containsValue check is exact, so only a name equal to some mapped value reaches the
	 * loop. The values are distinct, so Hashtable's iteration order does not change which key is
	 * returned.
	 */
	public static int getCameraParameterFromString(String name) {
		if (!CamParamMapping.containsValue(name)) {
			return -1;
		}

		Enumeration<Integer> keys = CamParamMapping.keys();
		while (keys.hasMoreElements()) {
			int key = Integer.valueOf(keys.nextElement());
			String value = CamParamMapping.get(key);
			if (value.equalsIgnoreCase(name)) {
				return key;
			}
		}

		return -1;
	}

	protected String getString(int resourceId) {
		return DeviceUtils.getInstance().getResources().getString(resourceId);
	}

	/**
	 * With no active camera (-1), this falls back to camera 0. It returns "" when the list is null
	 * or too short, for example id 2 with only two cameras.
	 */
	public String getActiveCameraName() {
		int cameraId = this.getActiveCamera();
		if (cameraId < 0) {
			cameraId = 0;
		}

		ArrayList<ListObjectModel> cameraList = this.getCameraList();
		if (cameraId >= 0 && cameraList != null && cameraList.size() > cameraId) {
			ListObjectModel camera = cameraList.get(cameraId);
			return camera.getName();
		}

		return "";
	}

	@Override
	public String getCameraModelIDString() {
		return _modelID;
	}

	@Override
	public boolean isCameraActivated(String camName) {
		// A blank name checks the server's own model. A null model counts as activated.
		ListObjectModel cam = null;
		if (StringUtils.isBlank(camName)) {
			cam = getCameraServerModel();
		} else {
			cam = getCameraModel(camName);
		}

		return cam != null ? cam.isCameraActivated() : true;
	}

	protected boolean _isServerFlip = false;

	@Override
	public void requestWBCal(Rect roi, ICameraServer.ICameraParameterHandler handler) {
		LMSLog.i("request Roi " + roi.left + " ," + roi.top + " -" + roi.right + "," + roi.bottom);
		_wbrio = roi;
		_wbHandler = handler;
	}

	@Override
	public String getHostAddress() {
		return "127.0.0.1";
	}

	@Override
	public String getPortAPI() {
		return "8085";
	}

	protected int _height;
	protected int _width;

	@Override
	public void startPreview() {
		if (!_needPool) {
			return;
		}

		synchronized (_drawThreadLock) {
			DeviceUtils.getInstance().getRefreshCounter().Start();
			if (_drawThread == null) {
				_drawThread = new DrawingThread(this, _refresh_rate);
			}
			_drawThread.setRunning(true);
			if (!_drawThread.isAlive()) {
				_drawThread.start();
			}
		}
	}

	/**
	 * Signals the thread to stop, then polls every 100 ms. count runs from 100 down to 0, so up to
	 * 101 polls, about 10 seconds, before interrupting a thread that is still alive.
	 */
	public void stopCameraServerThread(CameraServerThreadBase serverThread) {
		if (serverThread == null) {
			return;
		}

		serverThread.setRunning(false);
		int count = 100;
		try {
			LMSLog.w("Waiting for thread to stop...\r\n");
			while (count-- >= 0) {
				if (serverThread != null && serverThread.isAlive()) {
					Thread.sleep(100, 0);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			LMSLog.e(e.getMessage());
		}

		LMSLog.w("thread stopped\r\n");

		if (serverThread.isAlive()) {
			serverThread.interrupt();
		}
	}

	@Override
	public void stopPreview() {
		if (!_needPool) {
			return;
		}

		// The thread is dropped after stopping because a Java Thread cannot be started again; the
		// next startPreview builds a new one.
		synchronized (_drawThreadLock) {
			this.stopCameraServerThread(_drawThread);
			_drawThread = null;
		}
	}

	@Override
	public ArrayList<ListObjectModel> getCameraList() {
		return _cameraList;
	}

	@Override
	public ListObjectModel getCameraServerModel() {
		return _cameraServerModel;
	}

	@Override
	public ListObjectModel getCameraModel(String cameraName) {
		for (ListObjectModel camera : getCameraList()) {
			if (camera.getName().compareToIgnoreCase(cameraName) == 0) {
				return camera;
			}
		}

		return this.getCameraServerModel();
	}

	@Override
	public void setActiveCamera(int id) {
		if (id >= 0) {
			if (_activeCameraId != id) {
				onDeactivateCamera();
				_activeCameraId = id;
				onActivateCamera();
			} else {
				reActivateCamera();
			}
		} else {
			onDeactivateCamera();
			_activeCameraId = -1;
		}
	}

	protected boolean _isMono = false;
	protected boolean _isMonoSupported = false;

	@Override
	public boolean isMonoSupported() {
		return _isMonoSupported;
	}

	@Override
	public boolean isMono() {
		// Mono is reported only when supported; setImageType below ignores requests on servers
		// without mono support.
		return isMonoSupported() && _isMono;
	}

	@Override
	public void setImageType(boolean isMono) {
		if (this.isMonoSupported()) {
			_isMono = isMono;
		}
	}

	@Override
	public int getActiveCamera() {
		return _activeCameraId;
	}

	public void onDeactivateCamera() {
		this.stopPreview();
	}

	public void resetStillFormatList() {
		this.getStillFormatList().clear();
		// Leaves exactly one still format, the "Live" entry with width and height 0.
		this.getStillFormatList().add(new ICameraServer.CameraFormatItem(STILL_FORMAT_SNAPSHOT, 0, 0));
	}

	public void resetLiveFormatList() {
		this.getLiveFormatList().clear();
	}

	protected void onActivateCamera() {
		// Without switching support, the switch counts as finished at once and preview restarts.
		// Otherwise the onSwitchingCamera hook runs, which is empty here.
		if (!_supportSwitchingCamera) {
			onCameraSwitched(getActiveCamera());
		} else {
			onSwitchingCamera();
		}
	}

	protected void reActivateCamera() {
		this.startPreview();
	}

	protected void onCameraSwitched(int cameraId) {
		this.startPreview();
	}

	protected void onSwitchingCamera() {

	}

	protected void publishStillFormatList() {
		// Selects index 0, or -1 for an empty list, then notifies the context only if it
		// implements the parameter handler.
		_activeStilLFormat = getStillFormatList().size() > 0 ? 0 : -1;
		Context ctx = DeviceUtils.getInstance().getContext();
		if (ctx instanceof ICameraServer.ICameraParameterHandler) {
			ICameraServer.ICameraParameterHandler handler = (ICameraServer.ICameraParameterHandler) ctx;
			handler.onStillFormatListUpdated();
		}
	}

	protected void publishLiveFormatList() {
		_activeLiveFormat = getLiveFormatList().size() > 0 ? 0 : -1;
		Context ctx = DeviceUtils.getInstance().getContext();
		if (ctx instanceof ICameraServer.ICameraParameterHandler) {
			ICameraServer.ICameraParameterHandler handler = (ICameraServer.ICameraParameterHandler) ctx;
			handler.onLiveFormatListUpdated();
		}
	}

	@Override
	public void setCameraParameter(int camProp, int val) {
		CameraParaValue paraValue = this.getCameraParameter(camProp);
		if (paraValue != null) {
			paraValue.value = val;
		}
	}

	protected void setLiveFormat(ICameraServer.CameraFormatItem liveFormat) {

	}

	@Override
	public ArrayList<CameraFormatItem> getStillFormatList() {
		return _cameraStillFormatList;
	}

	@Override
	public ArrayList<CameraFormatItem> getLiveFormatList() {
		return _cameraLiveFormatList;
	}

	@Override
	public void resetCameraParameters() {
		// Resets every stored parameter to its defaultVal through setCameraParameter, so an
		// override of that method also sees each reset.
		Enumeration<Integer> keys = _cameraParaValueMap.keys();
		while (keys.hasMoreElements()) {
			int key = Integer.valueOf(keys.nextElement());
			CameraParaValue val = _cameraParaValueMap.get(key);
			if (val != null) {
				this.setCameraParameter(key, val.defaultVal);
			}
		}
	}

	@Override
	public void deactive() {
		this.stopPreview();
	}

	@Override
	public CameraParaValue getCameraParameter(int camProp) {
		return this.getCameraParameter(getCameraParameterString(camProp));
	}

	public CameraParaValue getCameraParameter(String camProp) {
		// Returns null for a null or empty name, or when nothing matches. A "range" suffix not at
		// position 0 is cut off, so "gainrange" becomes "gain"; "range" alone stays unchanged. The
		// comparison is exact and case-sensitive.
		Enumeration<Integer> keys = _cameraParaValueMap.keys();
		while (camProp != null && camProp.length() > 0 && keys.hasMoreElements()) {
			int idx = camProp.indexOf("range");
			if (idx > 0) {
				camProp = camProp.substring(0, idx);
			}

			int key = keys.nextElement();
			String keyStr = getCameraParameterString(key);
			if (keyStr.equals(camProp)) {
				return _cameraParaValueMap.get(key);
			}
		}

		return null;
	}

	protected boolean needThumbnailForActiveCamera() {
		String cameraName = getActiveCameraName();
		ListObjectModel cameraModel = getCameraModel(cameraName);
		// A missing model is treated as needing a thumbnail.
		return cameraModel == null || cameraModel.needThumbnail();
	}

	// invalid if the currently selected camera name differs from this server's name
	public boolean isCameraValid() {
		// Demo servers are always valid.
		if ((this instanceof DemoCamera) || (this instanceof DemoCameraStub)) {
			return true;
		}

		String cameraName = null;
		// The name comes from the class manager when logged in, otherwise from the registered
		// server. An empty name on either side counts as valid.
		if (DeviceUtils.getInstance().getAirClassManager().isLogin()) {
			cameraName = DeviceUtils.getInstance().getAirClassManager().getCurrentCameraName();
		} else {
			ICameraServer server = DeviceUtils.getInstance().getCameraServer();
			cameraName = server != null ? server.getServerName() : "";
		}
		String svrName = this.getServerName();
		if (StringUtils.isEmpty(cameraName) || StringUtils.isEmpty(svrName)) {
			return true;
		}
		if (cameraName.compareToIgnoreCase(svrName) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public void refresh(Bitmap empty) {
		try {
			Bitmap live = null;
			DeviceUtils device = DeviceUtils.getInstance();
			SurfaceHolder holder = device.getLiveSurfaceHolder();

			if (holder == null) {
				return;
			}
			// The surface size is read once, when _width is still 0, and cached. A surface without
			// size stops the refresh.
			synchronized (holder) {
				if (_width == 0) {
					_width = holder.getSurfaceFrame().width();
					_height = holder.getSurfaceFrame().height();
				}

				if (_width <= 0 || _height <= 0) {
					return;
				}

				boolean isBlank = device.getAirClassManager().isBlank();
				if (isBlank) {
					live = device.getAirClassManager().getBlankImage();
				} else {
					live = empty;
				}

				if (live == null) {
					live = this.getNextFrame();
				}
				if (live != null) {
					Camera.PictureCallback takePicCallback;
					// Takes and clears the callback in one locked step so a concurrent
					// liveSnapshot cannot be lost or served twice.
					synchronized (this) {
						takePicCallback = _takePicCallback;
						_takePicCallback = null;
					}
					if (takePicCallback != null) {

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// The snapshot is the shown frame encoded as JPEG at quality 80, passed
						// with a null camera.
						live.compress(Bitmap.CompressFormat.JPEG, 80, stream);
						byte[] bytes = stream.toByteArray();
						takePicCallback.onPictureTaken(bytes, null);
					}

					if (!isBlank) {
						// Blank frames skip this block, so a request waits for a real frame. The
						// handler is cleared before measuring so only one result is produced.
						ICameraServer.ICameraParameterHandler wbhandler = _wbHandler;
						if (wbhandler != null) {
							_wbHandler = null;

							// The ROI is in bitmap pixel coordinates. The values from CalHistogram
							// are read with index 2 as red and index 0 as blue.
							Mat rgb = ImageProcessingUtils.BitmapToMat(live);
							org.bytedeco.opencv.opencv_core.Rect r = new org.bytedeco.opencv.opencv_core.Rect(_wbrio.left,
									_wbrio.top, _wbrio.width(), _wbrio.height());
							Mat subrgb = new Mat(rgb, r);
							double[] vals = new double[3];
							ImageProcessingUtils.CalHistogram(subrgb, vals);
							rgb.release();

							CameraParaValue red = this.getCameraParameter(R.id.action_imagedit_red);
							CameraParaValue green = this.getCameraParameter(R.id.action_imagedit_green);
							CameraParaValue blue = this.getCameraParameter(R.id.action_imagedit_blue);
							double r0 = vals[2];
							double g0 = vals[1];
							double b0 = vals[0];

							LMSLog.i("WB: " + r0 + "," + g0 + "," + b0);

							double r1 = red.value;
							double g1 = green.value;
							double b1 = blue.value;

							LMSLog.i("Existing WB: " + r1 + "," + g1 + "," + b1);

							// Clamping measurements and the green gain to at least 1 keeps the
							// divisions below from dividing by zero.
							if (r0 <= 0) r0 = 1;
							if (g0 <= 0) g0 = 1;
							if (b0 <= 0) b0 = 1;
							if (g1 <= 0) g1 = 1;

							// Green is always sent as half its maximum, for example 127 for a
							// maximum of 255. Red and blue carry the correction: their targets
							// are scaled by the measured-to-current green ratio against that green
							// target. For example, with red 100 measured, red gain 50, green
							// target 127, green 120 measured and green gain 60, the ratio is 2 and
							// the red target is 50 / 100 * 127 * 2 = 127.
							int greenOut = (int) (green.maxVal / 2.0F);
							double gRatio = g0 / g1;
							r0 = r1 / r0 * greenOut * gRatio;
							b0 = b1 / b0 * greenOut * gRatio;

							if (r0 <= 0) {
								r0 = 1;
							} else {
								r0 = (float) r0;
							}

							if (b0 <= 0) {
								b0 = 0;
							} else {
								b0 = (float) b0;
							}

							// slow down the change
							double r2 = (float) (r1 + ((r0 - r1) * 0.9));
							double b2 = (float) (b1 + ((b0 - b1) * 0.9));

							// When red passes its maximum, blue is divided by the same overshoot
							// factor, which keeps the red-to-blue ratio. For example, max 255 and
							// red 300 divide blue by about 1.18.
							if (r2 <= red.minVal) {
								r2 = red.minVal;
							} else if (r2 >= red.maxVal) {
								b2 /= r2 / (float) red.maxVal;
								r2 = red.maxVal;
							}
							if (b2 <= blue.minVal) {
								b2 = blue.minVal;
							} else if (b2 >= blue.maxVal) {
								b2 = blue.maxVal;
							} else {
								b2 = (float) b2;
							}

							// Gains are truncated, not rounded, before being reported.
							int redOut = (int) r2;
							int blueOut = (int) b2;
							wbhandler.WBReady(redOut, greenOut, blueOut);
							LMSLog.i("WBReady: " + redOut + "," + greenOut + "," + blueOut);
						}
					}

					VideoRecordingHelper video = device.getVideoRecorder();
					// The recorder is set up on the first recorded frame with that frame's size.
					// Each recorded frame is a mutable copy with the drawing annotations, so the
					// displayed bitmap is not drawn on.
					if (video != null && video.isCaptureVideo() && video.isVideoRecordingEnabled()) {
						File video_image = ImageFileUtils.getOutputMediaFile(ImageFileUtils.MEDIA_TYPE_VIDEO);
						if (!video.isCapturingVideo()) {
							video.initVideoRecorder(video_image.getAbsolutePath(), live.getWidth(), live.getHeight());
						}
						if (video.isCapturingVideo()) {
							Bitmap mutableBitmap = Bitmap.createBitmap(live);
							Bitmap.Config config = live.getConfig();
							if (config == null) {
								config = Bitmap.Config.ARGB_8888;
							}
							mutableBitmap = mutableBitmap.copy(config, true);
							Canvas video_canvas = new Canvas(mutableBitmap);
							DrawingModel.getInstance().draw(video_canvas);
							video.recordVideoFrame(mutableBitmap);
						}
					}

					// Thumbnails are taken only once the refresh counter reaches 3 frames, scaled
					// with ImageUtils.scaleImageTo(live, 160).
					if (needThumbnailForActiveCamera()) {
						if (device.getRefreshCounter().getFrameCounter() >= 3) {
							device.getCameraThumbnailFactory().setCameraThumbnail(this, getActiveCameraName(),
									ImageUtils.scaleImageTo(live, 160));
						}
					}
					device.getRefreshCounter().updateframeratecounter(live.getWidth(), live.getHeight());
					device.getLiveImageViewer().setImageBitmap(live);
					// Blank frames do not update _lastLiveWidth, so the blank image's size never
					// changes the live format selection.
					if (!isBlank) {
						_lastLiveWidth = live.getWidth();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an annotated copy with a filled circle and the drawing model drawn on it; the source
	 * bitmap is not changed.
	 */
	Bitmap drawAnnotationToBitmap(Bitmap b) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xFF0000FF);

		Bitmap mutableBitmap = Bitmap.createBitmap(b);
		Bitmap.Config config = b.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(mutableBitmap);
		c.drawCircle(60, 50, 25, p);

		DrawingModel.getInstance().draw(c);

		return mutableBitmap;
	}

	@Override
	public void setActiveStillFormat(int formatIndex) {
		_activeStilLFormat = formatIndex;
	}

	@Override
	public void setActiveLiveFormat(int formatIndex) {
		this.setLiveFormat(_cameraLiveFormatList.get(formatIndex));
	}

	@Override
	public void activeLiveFormat(int width) {
		for (ICameraServer.CameraFormatItem i : _cameraLiveFormatList) {
			if (i.width == width) {
				this.setLiveFormat(i);
			}
		}
	}

	@Override
	public int getActiveStillFormat() {
		return _activeStilLFormat;
	}

	@Override
	public int getActiveLiveFormat() {
		if (_lastLiveWidth > 0) {
			if (_activeLiveFormat >= 0 && _activeLiveFormat < _cameraLiveFormatList.size() && _cameraLiveFormatList.get(_activeLiveFormat).width != _lastLiveWidth) {

				for (int i = 0; i < _cameraLiveFormatList.size(); i++) {
					if (_cameraLiveFormatList.get(i).width == _lastLiveWidth) {
						_activeLiveFormat = i;
						break;
					}
				}
			}
		}
		return _activeLiveFormat;
	}

	@Override
	public final void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (!DeviceUtils.getInstance().isLiteMode() && getActiveStillFormat() > 0 && getActiveStillFormat() < this.getStillFormatList().size()) {
			this.onTakePicture(shutter, raw, jpeg);
		} else {
			this.liveSnapshot(shutter, raw, jpeg);
		}
	}

	@Override
	public void liveSnapshot(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		synchronized (this) {
			_takePicCallback = jpeg;
		}
	}

	/**
	 * Set by the constructor; start and stop of the drawing thread happen only when true.
	 */
	protected boolean _needPool = false;

	protected void onTakePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Takes one frame, resizes it to the chosen format's width and height, swaps the channel
		// order, and calls jpeg synchronously with a quality-80 JPEG. Index 0 produces nothing
		// here.
		int formatIndex = this.getActiveStillFormat();
		if (formatIndex > 0 && formatIndex < this.getStillFormatList().size()) {
			ICameraServer.CameraFormatItem format = this.getStillFormatList().get(formatIndex);
			int width = format.width;
			int height = format.height;

			Bitmap live = getNextFrame();

			Mat img = new Mat();
			ImageProcessingUtils.bitmapToMat(live, img);
			Mat io = ImageProcessingUtils.resizeMat(img, width, height);
			ImageProcessingUtils.rgb2bgr(io, img);
			io.release();
			live.recycle();

			live = ImageProcessingUtils.matToBitmap(img);
			img.release();

			if (live != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				live.compress(Bitmap.CompressFormat.JPEG, 80, stream);

				jpeg.onPictureTaken(stream.toByteArray(), null);

				live.recycle();
			}
		}
	}

	/**
	 * The base returns null, so refresh shows nothing unless a bitmap is supplied or the blank
	 * image is active.
	 */
	protected Bitmap getNextFrame() {
		// to be implemented
		return null;
	}

	protected Mat processImage(Mat mat) {
		// Flips come first, then rotation; a server flip inverts the horizontal setting. For 90
		// and 270 a new Mat replaces the released input, so callers must use the returned Mat.
		// Other angles leave the orientation unchanged.
		int rotateAngle = DeviceUtils.getInstance().getLiveRotateAngle();
		boolean flipV = DeviceUtils.getInstance().isLiveFlipVert();
		boolean flipH = DeviceUtils.getInstance().isLiveFlipHor();

		if (this._isServerFlip) {
			flipH = !flipH;
		}

		ImageProcessingUtils.flip(mat, mat, flipH, flipV);

		if (rotateAngle == 270) {
			Mat io = ImageProcessingUtils.rotate270(mat);
			mat.release();
			mat = io;
		} else if (rotateAngle == 180) {
			ImageProcessingUtils.rotate180(mat, mat);
		} else if (rotateAngle == 90) {
			Mat io = ImageProcessingUtils.rotate90(mat);
			mat.release();
			mat = io;
		}

		return mat;
	}

	String folder = "";

	protected Bitmap loadImageFrom3Buffer(boolean flip) {
		// Returns null when the buffer has no new image. The flag is passed on as
		// loadImageFromData's colored argument.
		ByteArrayOutputStream buffer = ImageDecoderCache.getInstance().get3Buffer().getNewImage();
		return buffer != null ? this.loadImageFromData(buffer.toByteArray(), flip) : null;
	}

	protected Bitmap loadImageFromData(byte[] data, boolean colored) {
		// Null or empty data gives null. The bytes go into the cache's live Mat and are decoded
		// with their channel count unchanged. A one-channel image is expanded to three channels
		// before processImage.
		if (data == null || data.length <= 0) {
			return null;
		}

		Mat imgSrc = ImageProcessingUtils.loadFromData(ImageDecoderCache.getInstance().getLiveImageMat(), data);
		ImageDecoderCache.getInstance().setLiveImage(imgSrc);
		Mat img = opencv_imgcodecs.imdecode(imgSrc, opencv_imgcodecs.IMREAD_UNCHANGED);
		if (img.channels() == 1) {
			Mat mat = new Mat(img.rows(), img.cols(), opencv_core.CV_8UC3);
			ImageProcessingUtils.colorConvert(img, mat, 8); // gray to BGR
			img.release();
			img = mat;
		}

		img = processImage(img);

		int w = img.cols();
		int h = img.rows();

		// Returns null if processing left an empty image.
		if (w <= 0 || h <= 0) {
			return null;
		}

		if (colored) {
			ImageProcessingUtils.colorConvert(img, img, 2); // BGR to RGBA
		}

		// The bitmap comes from ImageDecoderCache at the frame's size, and swapLiveFrame runs
		// after it is filled.
		Bitmap live = ImageDecoderCache.getInstance().getLiveFrame(w, h);

		ImageProcessingUtils.matToBitmap(img, live);

		img.release();
		ImageDecoderCache.getInstance().swapLiveFrame();

		return live;
	}

	/**
	 * These defaults do nothing; servers that support these features override them.
	 */
	@Override
	public void enumCameras() {

	}

	@Override
	public void active() {

	}

	@Override
	public void queryCameraThumbnails() {

	}

	@Override
	public boolean isColorSupported() {
		return true;
	}

	@Override
	public void setCustomListAdapter(CaptureFormatListDialog.CustomFormatListAdapter listAdapter) {

	}

	@Override
	public void setPreviewDisplay(IImageView liveImageViewer, SurfaceHolder liveSurfaceHolder) {
	}

	@Override
	public void setRGB(int r, int g, int b) {
	}
}
