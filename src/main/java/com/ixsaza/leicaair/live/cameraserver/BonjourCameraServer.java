/*
 * Drives a network camera through REST commands and feeds every reply back into one dispatcher.
 * Requests go out as pooled JsonBaseTask jobs with this object as the listener. processFinish
 * receives the command string and the reply body, then routes the reply by command: format lists,
 * active format, camera list, switching, model ID, colour reads, black-and-white mode and
 * parameter values or ranges. Still and live format lists are cached per camera name, and failed
 * commands are counted per host. The auto white balance replies are only acted on after
 * initializeRGBVariables or requestAWB has stored a callback and raised isFromUICommand.
 */
package com.ixsaza.leicaair.live.cameraserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.ixsaza.common.entity.AsyncTaskHelperT;
import com.ixsaza.common.entity.JsonAsyncResponse;
import com.ixsaza.common.entity.JsonBaseTask;
import com.ixsaza.common.entity.RequestType;
import com.ixsaza.common.util.HttpUtils;
import com.ixsaza.common.util.ImageUtils;
import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.A5CameraServer;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.AcquireCameraServer;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.DMshareCameraServer;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.DMshareRTSPCameraServer;
import com.ixsaza.leicaair.utils.CaptureFormatListDialog;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.LMSLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonAsyncResponse so that each request sent from the methods below reports back into
 * processFinish.
 */
public abstract class BonjourCameraServer extends IPCamera implements JsonAsyncResponse {
    static final String JSON_ACTIVE_FORMAT = "activeformat";
    static final String JSON_BWMODE = "bw_mode";
    static final String JSON_DESC = "desc";
    static final String JSON_ENC = "enc";
    static final String JSON_HEIGHT = "height";
    static final String JSON_NAME = "name";
    /**
     * The public request names are also the command strings that processFinish matches replies
     * against.
     */
    public static final String JSON_REQUEST_CAMERAID = "id_prod";
    public static final String JSON_REQUEST_CAMERALIST = "camList";
    public static final String JSON_REQUEST_LIVEFORMATLIST = "formatlist";
    public static final String JSON_REQUEST_PEEK = "peek";
    public static final String JSON_REQUEST_STILLFORMATLIST = "stillformatlist";
    public static final String JSON_REQUEST_SWITCHCAMERA = "switchcam";
    static final String JSON_WIDTH = "width";
    /**
     * Sent as a PUT with value 1. Its reply makes processFinish re-read every parameter in
     * _cameraParaValueMap.
     */
    private static final String LOAD_FACTORY_SETTING = "loadfactsetting";

    /**
     * A value of -1 means the channel has not been read yet. lastCheckValueAssignment waits until
     * none of the three is -1.
     */
    int redValue = -1;
    int greenValue = -1;
    int blueValue = -1;
    /**
     * These are true only right after initializeRGBVariables, so the next reply for a channel is
     * stored as its baseline instead of being compared.
     */
    boolean firstRedValue = false;
    boolean firstGreenValue = false;
    boolean firstBlueValue = false;
    /**
     * These are set when a channel moved by 5 at most between two consecutive reads. When all
     * three are set, white balance polling ends.
     */
    boolean readyStopAWBRed = false;
    boolean readyStopAWBGreen = false;
    boolean readyStopAWBBlue = false;
    /**
     * Colour replies are ignored while this is false. Only initializeRGBVariables and requestAWB
     * set it, and both store callback first, so the colour branches never run with a callback that
     * was never assigned.
     */
    boolean isFromUICommand = false;

    ICameraServer.AWBCallback callback;
    /**
     * This may stay null. An activeformat reply updates it only when it has been set.
     */
    CaptureFormatListDialog.CustomFormatListAdapter adapter;
    /**
     * Both caches are keyed by the camera name in _cameraList. They let queryCameraControls skip
     * refetching lists for a camera it has already seen.
     */
    HashMap<String, ArrayList<ICameraServer.CameraFormatItem>> _stillFormatListCache = new HashMap();
    HashMap<String, ArrayList<ICameraServer.CameraFormatItem>> _liveFormatListCache = new HashMap();
    /**
     * The key is the host address followed by the command string, and the value is the number of
     * retries already sent.
     */
    HashMap<String, Integer> _failedCommand;
    /**
     * This is the last POST body for activeformat, kept so that a failed POST can be resent
     * unchanged. It is cleared when an activeformat reply arrives.
     */
    String _liveFormatBody;
    
    public BonjourCameraServer(CameraServerInfo info, boolean isRTSP) {
    	super(info, isRTSP);
    	_failedCommand = new HashMap();
    	_failedCommand.clear();
    	// The list is seeded with one entry for this server, so active index 0 is valid before any
    	// camList reply replaces it.
    	_cameraList.add(new ListObjectModel(this));
    	
    	initCameraParameters(); 
    }
    
    /**
     * Version 2 gives A5, 3 gives Acquire and 4 gives DMshareRTSP. Every other value, including 0,
     * 1 and anything above 4, falls through to DMshareCameraServer.
     */
    public static BonjourCameraServer createBonjourCamera(CameraServerInfo info) {
    	int version = info.getVersion();
		switch (version) {
		case 2:
			return new A5CameraServer(info);
		case 3:
			return new AcquireCameraServer(info);
		case 4:
			return new DMshareRTSPCameraServer(info);
		default:
			return new DMshareCameraServer(info);
		}
    }
    
	/**
	 * The map is rebuilt from scratch. AE and AWB are always present, version 2 and above adds
	 * exposure, gain, brightness, gamma and saturation, and only version 2 adds contrast, the RGB
	 * channels and sharpness.
	 */
	protected void initCameraParameters() {
    	_cameraParaValueMap.clear();
    	_cameraParaValueMap.put(R.id.action_imagedit_ae,  new CameraParaValue(0, 1, 1, 1));
        _cameraParaValueMap.put(R.id.action_imagedit_awb_all,  new CameraParaValue(0, 1, 1, 1));
        
        int version = getVersion();
        if(version >= 2) {
        	_cameraParaValueMap.put(R.id.action_imagedit_exposure,  new CameraParaValue(10, 5000, 10, 300));
	        _cameraParaValueMap.put(R.id.action_imagedit_gain,  new CameraParaValue(10, 200, 1, 200));
	        // With factor 10, setCameraParameter sends value / 10 and processFinish multiplies the
	        // replies by 10, so a local gain of 150 goes out as 15.
	        _cameraParaValueMap.get(R.id.action_imagedit_gain).factor = 10;
	        _cameraParaValueMap.put(R.id.action_imagedit_brightness,  new CameraParaValue(25, 255, 1, 200));
	        _cameraParaValueMap.put(R.id.action_imagedit_gamma,  new CameraParaValue(0, 160, 1, 10));
	        _cameraParaValueMap.get(R.id.action_imagedit_gamma).factor = 10;
	        _cameraParaValueMap.put(R.id.action_imagedit_saturation,  new CameraParaValue(0, 255, 1, 64));
        }
        if(version == 2) {
	        _cameraParaValueMap.put(R.id.action_imagedit_contrast,  new CameraParaValue(0, 128, 1, 64));
	        _cameraParaValueMap.put(R.id.action_imagedit_red,  new CameraParaValue(200, 2048, 1, 1024));
	        _cameraParaValueMap.put(R.id.action_imagedit_green,  new CameraParaValue(200, 2048, 1, 1024));
	        _cameraParaValueMap.put(R.id.action_imagedit_blue,  new CameraParaValue(200, 2048, 1, 1024));
	        _cameraParaValueMap.put(R.id.action_imagedit_sharpness,  new CameraParaValue(0, 255, 1, 128));
        }
        
        // The server side flip is enabled only for cameras that are not RTSP.
        _isServerFlip = !isRTSP();
    }
    
    @Override
    public String getCameraModelIDString() {
    	// The model ID is reported only for version 2. For that version an empty result makes
    	// queryCameraControls request id_prod.
    	if (getVersion() == 2)
    		return _modelID;
    	
    	return "";
	}
    
    /**
     * The request string serves as the command, and the same string comes back as the output in
     * processFinish. No request type or body is given.
     */
    protected void sendRestfulRequest(String strRequest) {
    	JsonBaseTask task = new JsonBaseTask(strRequest, getAPIFullPath());
        task.executeOnPool(this);
    }
    
    /**
     * The value is wrapped as {para: value} and sent as a PUT. If building the JSON throws, the
     * error is only printed and nothing is sent.
     */
    protected void sendRestfulRequest(String para, int value) {
    	try {
	    	JSONObject obj = new JSONObject();
	        obj.put(para, value);
	        
	        sendRestfulRequest(para, obj);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    protected void sendRestfulRequest(String para, double value) {
    	try {
	    	JSONObject obj = new JSONObject();
	        obj.put(para, value);
	        
	        sendRestfulRequest(para, obj);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * para is used as the command name, so the reply to a write lands in the same processFinish
     * branch as a read of that parameter.
     */
    protected void sendRestfulRequest(String para, JSONObject value) {
    	JsonBaseTask task = new JsonBaseTask(para, getAPIFullPath(), RequestType.Put, value.toString());
        task.executeOnPool(this);
    }

	@Override
	public void enumCameras() {
		int version = getVersion();
		if (version != 2) {
			sendRestfulRequest(JSON_REQUEST_CAMERALIST);
		} else {
			_activeCameraId = 0;

			DeviceUtils.getInstance().getBonjourDiscovery().onCameraListUpdated(this);
		}

		queryCameraThumbnails();
	}
	
	@Override
	protected void reActivateCamera() {
		// The preview is stopped before the camera is activated again.
		stopPreview();
		onActivateCamera();
	}
	
	@Override
	protected void onSwitchingCamera() {
		// The camera id travels in the command string itself. processFinish splits it on '=' to
		// recover the id, so "switchcam?c=2" yields camera 2.
		sendRestfulRequest(JSON_REQUEST_SWITCHCAMERA + "?c=" + _activeCameraId);
	}

	@Override
	public void setLiveFormat(CameraFormatItem format) {
		try {
			JSONArray array = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put(JSON_NAME, "stream0");
			obj.put(JSON_ENC, "mjpg");
			obj.put(JSON_WIDTH, format.width);
			obj.put(JSON_HEIGHT, format.height);
			array.put(obj);
			_liveFormatBody = array.toString();

			JsonBaseTask task = new JsonBaseTask(JSON_ACTIVE_FORMAT, getAPIFullPath(), RequestType.Post, _liveFormatBody);
		    task.executeOnPool(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every read needed for the active camera is issued here, and each reply is handled separately
	 * in processFinish. Cached format lists are published at once instead of fetched, but
	 * activeformat is requested in both branches so the selection is refreshed either way.
	 */
	void queryCameraControls() {
		if ((getVersion() == 2) && (StringUtils.isEmpty(getCameraModelIDString()))) {
			sendRestfulRequest(JSON_REQUEST_CAMERAID);
		}

		if (!isFormatListCached()) {
			sendRestfulRequest(JSON_REQUEST_STILLFORMATLIST);
		} else {
			updateFormatListFromCache();
		}
		if (!isLiveFormatListCached()) {
			sendRestfulRequest(JSON_REQUEST_LIVEFORMATLIST);
			sendRestfulRequest(JSON_ACTIVE_FORMAT);
		} else {
			updateLiveFormatListFromCache();
			sendRestfulRequest(JSON_ACTIVE_FORMAT);
		}

		// Each parameter gets a "<name>range" read and a "<name>" read. processFinish tells them
		// apart by "range" appearing after the start of the command.
		Enumeration<Integer> keys = _cameraParaValueMap.keys();
		while (keys.hasMoreElements()) {
			int para = keys.nextElement();
			String para_name = getCameraParameterString(para);
			sendRestfulRequest(para_name + "range");
			sendRestfulRequest(para_name);
		}

		sendRestfulRequest(JSON_BWMODE);
	}

	/**
	 * This returns false when the active index is negative or past the end of the camera list, so
	 * callers fall back to requesting the list.
	 */
	boolean isFormatListCached() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return false;
		}
		String strCamera = getCameraList().get(getActiveCamera())._name;
		return(_stillFormatListCache.containsKey(strCamera));
	}

	boolean isLiveFormatListCached() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return false;
		}
		String strCamera = getCameraList().get(getActiveCamera())._name;
		return(_liveFormatListCache.containsKey(strCamera));
	}

	/**
	 * The shown list is replaced by the cached copy and then published. A missing cache entry
	 * leaves the list empty, but it is still published.
	 */
	void updateLiveFormatListFromCache() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return;
		}

		getLiveFormatList().clear();
		String strCamera = getCameraList().get(getActiveCamera())._name;
		ArrayList<CameraFormatItem> cached = _liveFormatListCache.get(strCamera);
		if (cached != null) {
			getLiveFormatList().addAll(cached);
		}

		publishLiveFormatList();
	}

	void updateFormatListFromCache() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return;
		}

		getStillFormatList().clear();
		String strCamera = getCameraList().get(getActiveCamera())._name;
		ArrayList<CameraFormatItem> cached = _stillFormatListCache.get(strCamera);
		if (cached != null) {
			getStillFormatList().addAll(cached);
		}

		publishStillFormatList();
	}

	/**
	 * The current live list is copied into a separate cache list, created on first use. Being a
	 * separate object, it keeps its items when the live list is cleared later.
	 */
	void updateLiveFormatListCache() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return;
		}

		String strCamera = getCameraList().get(getActiveCamera())._name;

		ArrayList<CameraFormatItem> formatList = null;
		if (!isLiveFormatListCached()) {
			formatList = new ArrayList();
			_liveFormatListCache.put(strCamera, formatList);
		} else {
			formatList = _liveFormatListCache.get(strCamera);
		}

		formatList.clear();
		formatList.addAll(getLiveFormatList());
	}

	/**
	 * This copies the still list in the same way as the live one, using its own cache map.
	 */
	void updateFormatListCache() {
		if ((getActiveCamera() < 0) || (getCameraList().size() <= getActiveCamera())) {
			return;
		}

		String strCamera = getCameraList().get(getActiveCamera())._name;

		ArrayList<CameraFormatItem> formatList = null;
		if (!isFormatListCached()) {
			formatList = new ArrayList();
			_stillFormatListCache.put(strCamera, formatList);
		} else {
			formatList = _stillFormatListCache.get(strCamera);
		}

		formatList.clear();
		formatList.addAll(getStillFormatList());
	}

	@Override
	protected void onTakePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback callback) {
		// Only an active still index from 1 to size - 1 takes a picture. Any other index returns
		// without a download, and the callback never fires.
		int index = getActiveStillFormat();
		if ((index <= 0) || (index >= getStillFormatList().size())) {
			return;
		}
		final CameraFormatItem format = getStillFormatList().get(index);

		// The image is fetched from snap?size=<width>, re-encoded as JPEG at quality 80 and handed
		// to the picture callback. A null bitmap means no callback.
		AsyncTaskHelperT.executeOnPool(new ImageUtils.DownloadImageAsyncTask(new ImageUtils.IDownloadImageListener() {
			public void onPostImageDownloaded(Bitmap bitmap) {
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					callback.onPictureTaken(stream.toByteArray(), null);
					bitmap.recycle();
				}
			}
		}, null), new String[] { HttpUtils.appendParaToUrl(HttpUtils.appendUrl(getAPIFullPath(), "snap"), "size", "" + format.width) });
	}

	@Override
	public void queryCameraThumbnails() {
		// The peek image is downloaded only when the active camera needs a thumbnail and the
		// camera list is in image mode. It is scaled to 160 and stored under the camera name read
		// when the image arrives.
		if ((needThumbnailForActiveCamera()) && (DeviceUtils.getInstance().isCameraListImageMode())) {
		    BonjourCameraServer server = this;
			AsyncTaskHelperT.executeOnPool(new ImageUtils.DownloadImageAsyncTask(new ImageUtils.IDownloadImageListener() {
							public void onPostImageDownloaded(Bitmap bitmap) {
								if (bitmap != null) {
									String camName = getActiveCameraName();

									DeviceUtils.getInstance().getCameraThumbnailFactory()
											.setCameraThumbnail(server, camName, ImageUtils.scaleImageTo(bitmap, 160));

									bitmap.recycle();
								}
							}
						}, null), new String[] {HttpUtils.appendUrl(getAPIFullPath(), JSON_REQUEST_PEEK) });
		}
	}

    @Override
    public void setCameraParameter(int para, int value) {
        CameraParaValue newValue = getCameraParameter(para);

        if (newValue != null) {
            newValue.value = value;
        }

        String para_name = getCameraParameterString(para);
        if ((newValue != null) && (para_name != "")) {
            sendRestfulRequest(para_name, value / newValue.factor);
        }

        LMSLog.i("set parameter " + value);
    }

	/**
	 * This also clears isFromUICommand, so any colour replies still in flight are ignored
	 * afterwards.
	 */
	void resetAutoWhiteBalanceBooleanVariables() {
		readyStopAWBBlue = false;
		readyStopAWBGreen = false;
		readyStopAWBRed = false;
		firstRedValue = false;
		firstGreenValue = false;
		firstBlueValue = false;
		isFromUICommand = false;
	}

	/**
	 * Each baseline reply calls this, so whichever channel arrives last finishes the
	 * initialization.
	 */
	void lastCheckValueAssignment() {
		if ((redValue == -1) || (blueValue == -1)|| (greenValue == -1)) {
			return;
		}

		callback.finishInitialization();
	}
		
	/**
	 * The three replies reach processFinish separately, in the red, green and blue branches.
	 */
	void sentRGBRestfulRequest() {
		sendRestfulRequest("red");
		sendRestfulRequest("green");
		sendRestfulRequest("blue");
	}

	/**
	 * Each reply passes only its own channel as true, so every unsettled channel keeps polling
	 * itself once a second. For example, when red has settled but green and blue have not, red
	 * sends no further reads. The sleep blocks the thread that delivered the reply.
	 */
	void lastCheckAutoWhiteBalance(boolean red, boolean blue, boolean green) {
		if ((readyStopAWBRed) && (readyStopAWBGreen) && (readyStopAWBBlue)) {
			// Once all three channels are settled, AWB is switched off before the flags are reset
			// and the UI is told.
			setCameraParameter(R.id.action_imagedit_awb_all, 0);
			resetAutoWhiteBalanceBooleanVariables();
			callback.updateStatus();
		} else {
			if ((!readyStopAWBRed) && (red)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendRestfulRequest("red");
			}

			if ((!readyStopAWBBlue) && (blue)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendRestfulRequest("blue");
			}

			if ((!readyStopAWBGreen) && (green)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendRestfulRequest("green");
			}
		}
	}
    
    @Override
	public void setRGB(int red, int green, int blue) {
    	// Auto white balance is turned off first, so the manual channel values are not overridden.
    	setCameraParameter(R.id.action_imagedit_awb_all, 0);
    	setCameraParameter(R.id.action_imagedit_red, red);
    	setCameraParameter(R.id.action_imagedit_green, green);
    	setCameraParameter(R.id.action_imagedit_blue, blue);
    }
    
	@Override
    protected void onCameraSwitched(int cameraId) {
    	// Controls are re-queried for the new camera before the base class handles the switch.
    	queryCameraControls();
    	
    	super.onCameraSwitched(cameraId);
    }
	
	@Override
	public void setImageType(boolean isMono) {
		super.setImageType(isMono);
		// bw_mode is sent as 1 for mono and 0 for colour.
		sendRestfulRequest(JSON_BWMODE, isMono ? 1 : 0);
	}
	
	@Override
    public void setCustomListAdapter(CaptureFormatListDialog.CustomFormatListAdapter adapter) {
		this.adapter = adapter;
	}

    @Override
    public void processFinish(String output, String parameter) {
		// A null reply is treated as a failed request and may be resent as it was sent; an empty
		// reply is dropped. Only the format, camera list, switch, model ID and factory-setting
		// commands are retried. Parameter and colour reads are not.
		if ((parameter == null) || parameter.equals("")) {
			if (parameter == null) {
				if (output.equalsIgnoreCase(JSON_REQUEST_STILLFORMATLIST) || output.equalsIgnoreCase(JSON_REQUEST_LIVEFORMATLIST) || output.equalsIgnoreCase(JSON_ACTIVE_FORMAT)
						 || output.equalsIgnoreCase(JSON_REQUEST_CAMERALIST) || output.startsWith(JSON_REQUEST_SWITCHCAMERA) || output.startsWith(JSON_REQUEST_CAMERAID) || output.equalsIgnoreCase(LOAD_FACTORY_SETTING)) {
					// Retry a failed request at most three times per host and command
					String url = getHostAddress() + output;
					// Example: the first three failures store counts 1, 2 and 3 and resend the
					// command. The fourth failure returns while the count stays at 3. Nothing in
					// this class resets the map, so that command on that host is not retried
					// again.
					int trial = 0;
					if(_failedCommand.containsKey(url))
					    trial = Integer.parseInt(_failedCommand.get(url) + "");
					
					if(++trial > 3)		return;
					else				_failedCommand.put(url, trial);
					
					// A factory reset is resent as a PUT, and activeformat as the stored POST when
					// one exists. Everything else, including switchcam with its id, is resent as a
					// plain read.
					if (output.equalsIgnoreCase(LOAD_FACTORY_SETTING))
						sendRestfulRequest(LOAD_FACTORY_SETTING, 1);
					else if (output.equalsIgnoreCase(JSON_ACTIVE_FORMAT) && _liveFormatBody != null)
						new JsonBaseTask(JSON_ACTIVE_FORMAT, getAPIFullPath(), RequestType.Post, _liveFormatBody).executeOnPool(this);
					else
						sendRestfulRequest(output);
				}
			}

			return;
		}

		// An empty array leaves the current still list untouched, though it is still republished
		// from the cache.
		if (output.equalsIgnoreCase(JSON_REQUEST_STILLFORMATLIST)) {
			try {
				JSONArray array = new JSONArray(parameter);
				int count = array.length();
				if (count > 0) {
					resetStillFormatList();
					for (int i = 0; i < count; i++) {
						JSONObject obj = array.getJSONObject(i);

						int width = obj.getInt(JSON_WIDTH);
						int height = obj.getInt(JSON_HEIGHT);

						String desc = "";
						if (obj.has(JSON_DESC)) {
							desc = obj.getString(JSON_DESC);
						}
						if ((desc == null) || desc.isEmpty()) {
							// When no description is given, the title falls back to a lookup with
							// "WxH" as its default, for example 1920x1080.
							desc = JSONUtils.getString(obj, "", width + "x" + height);
						}

						getStillFormatList().add(new CameraFormatItem(desc, width, height));
					}
					updateFormatListCache();
				}

				updateFormatListFromCache();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (output.equalsIgnoreCase(JSON_REQUEST_LIVEFORMATLIST)) {
			try {
				JSONArray array = new JSONArray(parameter);
				int count = array.length();
				if (count > 0) {
					resetLiveFormatList();
					for (int i = 0; i < count; i++) {
						JSONObject obj = array.getJSONObject(i);
						
						// Entries whose enc is not 2 are left out of the live list.
						int iEnc = obj.getInt(JSON_ENC);
						if(iEnc == 2) {
							int width = obj.getInt(JSON_WIDTH);
							int height = obj.getInt(JSON_HEIGHT);

							String desc = "";
							if (obj.has(JSON_DESC)) {
								desc = obj.getString(JSON_DESC);
							}
							if ((desc == null) || desc.isEmpty()) {
								desc = JSONUtils.getString(obj, "", width + "x" + height);
							}

							getLiveFormatList().add(new CameraFormatItem(desc, width, height));
						}
					}
					updateLiveFormatListCache();
				}

				updateLiveFormatListFromCache();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (output.equalsIgnoreCase(JSON_ACTIVE_FORMAT)) {
			// A reply has arrived, so the stored POST body is dropped and a later failure resends
			// a read instead of a stale POST.
			_liveFormatBody = null;
			try {
				JSONArray array = new JSONArray(parameter);
				int count = array.length();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						JSONObject obj = array.getJSONObject(i);
						String strStream = obj.getString(JSON_NAME);

						if (strStream.equalsIgnoreCase("stream0")) {
							// The title is built the same way as the list titles, so the last
							// entry matching it case-insensitively becomes active. With no match,
							// _activeLiveFormat keeps its old value.
							String desc = JSONUtils.getString(obj, "", obj.getInt(JSON_WIDTH) + "x" + obj.getInt(JSON_HEIGHT));
							ArrayList<CameraFormatItem> list = getLiveFormatList();
							for (int idx = 0; idx < list.size(); idx++)
								if (desc.equalsIgnoreCase(list.get(idx).title)) {
									_activeLiveFormat = idx;
									if (adapter != null)
										adapter.updateActiveIndex(idx);
								}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (output.equalsIgnoreCase("red")) {
			if(isFromUICommand) {
				try {
					int r = new JSONObject(parameter).getInt("red");
					// A first reading after initializeRGBVariables stores the baseline. A later
					// reading during requestAWB is compared with the one before it.
					if(firstRedValue) {
						redValue = r;
						lastCheckValueAssignment();
					} else {
						// A channel counts as settled when it moved by 5 at most: 1024 then 1028
						// settles, 1024 then 1031 does not.
						readyStopAWBRed = Math.abs(redValue - r) <= 5;
						redValue = r;
						lastCheckAutoWhiteBalance(true, false, false);
					}
					
					firstRedValue = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (output.equalsIgnoreCase("green")) {
			// Green follows the same baseline and settle rules as red, but passes only green on to
			// lastCheckAutoWhiteBalance.
			if(isFromUICommand) {
				try {
					int g = new JSONObject(parameter).getInt("green");
					if(firstGreenValue) {
						greenValue = g;
						lastCheckValueAssignment();
					} else {
						readyStopAWBGreen = Math.abs(greenValue - g) <= 5;
						greenValue = g;
						lastCheckAutoWhiteBalance(false, false, true);
					}
					
					firstGreenValue = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (output.equalsIgnoreCase("blue")) {
			// Blue follows the same rules, passing only blue on.
			if(isFromUICommand) {
				try {
					int b = new JSONObject(parameter).getInt("blue");
					if(firstBlueValue) {
						blueValue = b;
						lastCheckValueAssignment();
					} else {
						readyStopAWBBlue = Math.abs(blueValue - b) <= 5;
						blueValue = b;
						lastCheckAutoWhiteBalance(false, true, false);
					}
					
					firstBlueValue = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (output.equalsIgnoreCase(JSON_REQUEST_CAMERALIST)) {
			// The names under "camera" replace the list, and index 0 becomes active. If that array
			// is missing, the list and the switching flag stay as they were.
			String[] cams = JSONUtils.getStringArray(parameter, "camera", null);
			if (cams != null) {
				_supportSwitchingCamera = true;
				_cameraList.clear();
				for (int i = 0; i < cams.length; i++) {
					ListObjectModel obj = new ListObjectModel(this, cams[i]);
					_cameraList.add(obj);
				}
				_activeCameraId = 0;

				DeviceUtils.getInstance().getBonjourDiscovery().onCameraListUpdated(this);
			}
		} else if (output.startsWith(JSON_REQUEST_SWITCHCAMERA)) {
			// For "switchcam?c=3" the split gives ["switchcam?c", "3"], so camera 3 is used.
			// Without an '=', camera 0 is assumed.
			String[] sub_cmd = output.split("=");
			int camId = 0;

			if (sub_cmd.length > 1) {
				camId = Integer.parseInt(sub_cmd[1]);
			}

			onCameraSwitched(camId);
		} else if ((output.startsWith(JSON_REQUEST_CAMERAID))) {
			// The context is notified only when it implements ICameraParameterHandler.
			_modelID = JSONUtils.getString(parameter, JSON_REQUEST_CAMERAID, "");
			
			Context context = DeviceUtils.getInstance().getContext();
			if(context instanceof ICameraParameterHandler) {
				((ICameraParameterHandler) context).onCameraModelIdUpdated();
			}
		} else if(output.equalsIgnoreCase(LOAD_FACTORY_SETTING)) {
			// After a factory reset only the values are re-read, not the ranges.
			Enumeration<Integer> keys = _cameraParaValueMap.keys();
			while(keys.hasMoreElements()) {
				String para_name = getCameraParameterString(keys.nextElement());
				sendRestfulRequest(para_name);
			}
		} else if(output.equalsIgnoreCase(JSON_BWMODE)) {
			// A value of -1 marks mono as unsupported. A missing key defaults to 0, which counts
			// as supported and in colour.
			int mono = JSONUtils.getInt(parameter, JSON_BWMODE, 0);
			this._isMonoSupported = (mono != -1);
			this._isMono = (mono == 1);
		} else {
			// Any other output is treated as a parameter name or name plus "range". Outputs
			// matching no parameter are ignored.
			CameraParaValue newValue = getCameraParameter(output);
			if (newValue != null) {
				int scale = newValue.factor;

				if (output.indexOf("range") > 0) {
					// Min, max and default are scaled by factor, but step is not. With a gain
					// factor of 10, a reply max of 20 becomes 200.
					newValue.minVal = JSONUtils.getInt(parameter, "min", newValue.minVal / scale) * scale;
					newValue.maxVal = JSONUtils.getInt(parameter, "max", newValue.maxVal / scale) * scale;
					newValue.stepVal = JSONUtils.getInt(parameter, "step", newValue.stepVal);
					newValue.defaultVal = JSONUtils.getInt(parameter, "default", newValue.defaultVal / scale) * scale;
					newValue.isAuto = JSONUtils.getInt(parameter, "auto", newValue.isAuto);
				} else {
					// A reply of 15 for gain stores 150. A missing key keeps the default, computed
					// as defaultVal / scale * scale.
					newValue.value = JSONUtils.getInt(parameter, output, newValue.defaultVal / scale) * scale;
					
					Context context = DeviceUtils.getInstance().getContext();
					if(context instanceof ICameraParameterHandler) {
						((ICameraParameterHandler) context).onParameterUpdated(getCameraParameterFromString(output));
					}
					
					LMSLog.i("Get camera param [" + output + "] " + newValue.value);
				}
			}
		}
    }

	@Override
	public void resetCameraParameters() {
		// If a white balance sequence is running, all channels are marked settled, the UI is told,
		// and AWB is turned off before the factory reset is sent.
		if(this.isFromUICommand) {
			this.readyStopAWBRed = true;
			this.readyStopAWBGreen = true;
			this.readyStopAWBBlue = true;

			if(callback != null)
				callback.updateStatus();
			
			setCameraParameter(R.id.action_imagedit_awb_all, 0);
		}

		sendRestfulRequest(LOAD_FACTORY_SETTING, 1);
	}

	@Override
	public void requestAWB(AWBCallback callback) {
		try {
			// The sleep blocks the caller for a second. An interrupt skips the whole request,
			// because the rest shares the same try block.
			Thread.sleep(1000);
			this.callback = callback;
			// The flags are reset before the sequence is marked active, because the reset also
			// clears isFromUICommand. With the first-value flags false, each reply is compared
			// with the channel's reading before it.
			resetAutoWhiteBalanceBooleanVariables();
			isFromUICommand = true;
			sentRGBRestfulRequest();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initializeRGBVariables(AWBCallback callback) {
		this.callback = callback;
		readyStopAWBBlue = false;
		readyStopAWBGreen = false;
		readyStopAWBRed = false;
		firstRedValue = true;
		firstGreenValue = true;
		firstBlueValue = true;
		isFromUICommand = true;
		resetRGBValue();
		sentRGBRestfulRequest();
	}

	/**
	 * -1 is the "not read yet" marker checked by lastCheckValueAssignment.
	 */
	void resetRGBValue() {
		redValue = -1;
		blueValue = -1;
		greenValue = -1;
	}
}
