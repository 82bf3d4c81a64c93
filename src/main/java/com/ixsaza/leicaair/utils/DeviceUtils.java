package com.ixsaza.leicaair.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.entity.AsyncTaskHelperT;
import com.ixsaza.common.entity.CameraSettings;
import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.util.HttpUtils;
import com.ixsaza.common.util.PreferencesUtils;
import com.ixsaza.common.util.RefreshRateCounter;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.common.util.TCPUtils;
import com.ixsaza.common.view.MatImageDecoder;
import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.airclass.AirClassManager;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.CameraThumbnailFactory;
import com.ixsaza.leicaair.live.CustomCameraServersInfo;
import com.ixsaza.leicaair.live.ListObjectModel;
import com.ixsaza.leicaair.live.LiveActivity;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.live.cameraserver.unknowncamera.UnknownCameraServer;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.serialization.CalibrationSettingSerializer;
import com.ixsaza.leicaair.measurement.serialization.CameraSettingsSerializer;
import com.ixsaza.leicaair.measurement.serialization.DisplayOptionSerializer;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.VideoRecording.VideoRecorderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_core;

/**
 * Instances come only from getInstance because the constructor is private, and the static
 * _instance is assigned only there, so this state lives as long as the loaded class.
 */
public class DeviceUtils {
    /**
     * Request code sent with the batched permission request in checkMyPermission, so the
     * permission result can be matched to that request.
     */
    public static final int MY_PERMISSIONS_REQUEST = 8080;
    /**
     * Set by the first getInstance call; the static preference helpers check it and do nothing
     * while it is null.
     */
    static DeviceUtils _instance;
    /**
     * Replaced by every getInstance call with a non-null context; getActivity casts it, so it must
     * be the base activity type whenever activity-only methods run.
     */
    Context _context;
    /**
     * Created only when the instance is first built; the static preference helpers, setAlbum and
     * getCurrentAlbum treat null as no store and skip or fall back.
     */
    SharedPreferences _sharedPreferences;
    /**
     * Server list used when the class manager reports no login; _activeCameraServerIndex indexes
     * into it.
     */
    ArrayList<ICameraServer> _cameraServers = new ArrayList<ICameraServer>();
    /**
     * Server list used while logged in, indexed by _classRoomActiveCameraServerIndex.
     */
    ArrayList<ICameraServer> _classroomCameraServers = new ArrayList<ICameraServer>();
    CameraThumbnailFactory _cameraThumbnailFactory = new CameraThumbnailFactory();
    /**
     * -1 means no active server; getCameraServer returns null for any value outside 0 to size - 1.
     */
    int _activeCameraServerIndex = -1;
    int _classRoomActiveCameraServerIndex = -1;
    /**
     * True when the stored refresh flag was still true (its default) at creation, which triggers
     * deletion of the built-in calibration files before they are rewritten.
     */
    boolean _appRefreshed = false;

    /**
     * Servers added by hand, stored as JSON in preferences under CUSTOM_CAMERA_SERVERS and turned
     * into server objects at start-up.
     */
    CustomCameraServersInfo _customCameraServersInfo;
    /**
     * Created at start-up only when a context was given; the second service is created only when
     * classroom support is enabled, otherwise it stays null.
     */
    IBonjourDiscovery _bonjourDiscovery;
    IBonjourDiscovery _bonjourDiscoveryAirTeach;

    String _albumName;
    IImageView mLiveView;
    SurfaceHolder mSurfaceHolder;
    /**
     * Live-view orientation flags; this class only stores them and hands them out through the
     * getters.
     */
    boolean _liveFlipVert = false, _liveFlipHor = false;
    boolean _cameraListImageMode = true;
    boolean _isLiteMode = false;
    /**
     * Kept to 0, 90, 180 or 270 by rotateLiveBy90.
     */
    int _liveRotateAngle = 0;

    VideoRecordingHelper _videoRecorder = new VideoRecordingHelper();

    /**
     * Created lazily by getNsdManager from the current context.
     */
    NsdManager nsdManager = null;

    WifiManager wifiManager = null;
    /**
     * Non-null exactly while a lock taken by acquireMulticastLock is held.
     */
    WifiManager.MulticastLock multicastLock = null;

    boolean _isShowFps = false;
    RefreshRateCounter _counter = new RefreshRateCounter();
    AirClassManager _airClassManager = null;
    DemoCamera _demoCamera = null;
    /**
     * Log levels in increasing verbosity; isDebugMode treats any level above LOG_No as debug.
     */
    public static final int LOG_No = 0;
    public static final int LOG_Error = 1;
    public static final int LOG_Info = 2;
    public static final int LOG_Debug = 3;
    public static final int LOG_Verbose = 4;
    /**
     * Starts at LOG_No, so debug mode stays off until setLogLevel raises it.
     */
    int _logLevel = LOG_No;

    /**
     * Preference keys: the custom server JSON, the last chosen album, and a flag that is true
     * until the first start-up has run.
     */
    static String CUSTOM_CAMERA_SERVERS = "customCameraServers";
    static String LAST_ALBUM = "lastAlbum";
    static String REFRESH_APP_STATE = "refresh_app";
    /**
     * File names inside the app data directory, resolved through ImageFileUtils.getDataFilePath;
     * getCalibrationFile chooses among the three calibration names.
     */
    public static String Calibration_File_Name = "calibration_file.xml";
    public static String Temp_Calibration_File_Name = "Temp_Calibration_file.xml";
    public static String Display_Option_File_Name = "display_option_file.xml";
    public static String Live_Drawing_File_Name = "live_measurements.mea.xml";
    public static String EZ4Calibration_File_Name = "calibrate_ez4.xml";
    /**
     * Lower-case markers matched against the lower-cased camera model id in getCalibrationFile.
     */
    public static String EZ4String = "ez4";
    public static String ICC50Calibration_File_Name = "calibrate_icc50.xml";
    public static String ICC50String = "icc50";
    public static String ImageRotationFileName = "_image_rotation.txt";
    /**
     * Guards cleanUpForStartingUp so the live measurement file is deleted and demo media checked
     * once per instance.
     */
    boolean mCleanUpForStartingUp = false;


    static {
        // Runs once when the class loads, before any instance exists: loads the native OpenCV core
        // through JavaCPP, logging an exception from the load instead of stopping class loading,
        // then registers the Mat-based decoder factory with the shared image decoder cache.
        try {
            Loader.load(opencv_core.class);
        } catch (Exception e) {
            LMSLog.e(e.getMessage());

        }
        ImageDecoderCache.getInstance().setImageDecoderFactory(new MatImageDecoder.ImageDecoderFactory());
    }

    /**
     * Builds the action bar title from the login state and whether the current activity is the
     * live view. Logged in: the role tag alone outside live view; inside it, the tag, the login
     * display name and, in brackets, a fixed marker for teachers or else the active server's name,
     * falling back to the login camera name when no server is active. Not logged in: the base
     * title, plus the active server's name in brackets only in live view with a server selected.
     */
    public String getAppTitle() {
        boolean isLogin = getAirClassManager() != null && getAirClassManager().isLogin();
        boolean isLive = getActivity() instanceof LiveActivity;
        if (isLogin) {
            boolean bTeacher = getAirClassManager().isTeacher();
            String title_tag = bTeacher ? "Airteach" : "Airclass";
            return !isLive ? title_tag : title_tag + " - " + getAirClassManager().getLoginDisplayName() + " (" + (bTeacher ? "I am teacher!!!" : getCameraServer() != null ? getCameraServer().getServerName() : getAirClassManager().getLoginCameraName()) + ")";
        }
        StringBuilder sb = new StringBuilder("AirLab");
        sb.append(isLive && getCameraServer() != null ? " - (" + getCameraServer().getServerName() + ")" : "");
        return sb.toString();
    }


    /**
     * Checks against the stored context cast to the base activity, so a context of another type
     * throws ClassCastException here.
     */
    boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Appends the permission to the list when it is not yet granted and then reports whether the
     * system suggests showing a rationale; a granted permission adds nothing and returns false.
     * The caller below ignores the return value.
     */
    boolean checkMyPermission(ArrayList<String> listPermissionsNeeded, String permission) {
        if (!isPermissionGranted(permission)) {
            listPermissionsNeeded.add(permission);
            return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
        }
        return false;
    }

    /**
     * Collects each listed permission that is not yet granted and asks for all of them in one
     * request; when all are granted no request is made. The request is asynchronous, so the answer
     * arrives later through the activity's permission callback with MY_PERMISSIONS_REQUEST.
     */
    public void checkMyPermission() {
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        checkMyPermission(listPermissionsNeeded, Manifest.permission.CAMERA);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.RECORD_AUDIO);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.INTERNET);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.ACCESS_NETWORK_STATE);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.ACCESS_WIFI_STATE);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION);
        checkMyPermission(listPermissionsNeeded, Manifest.permission.DISABLE_KEYGUARD);
        if (listPermissionsNeeded.isEmpty())    return;
        ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST);
    }

    /**
     * Disk access is judged by the write-external-storage permission alone.
     */
    public boolean canAccessDisk() {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Creates the single instance on the first call and runs the whole start-up sequence once;
     * later calls only replace the context and resources when one is passed. The first call needs
     * a non-null context, because the creation block reads the application info from it.
     */
    public static DeviceUtils getInstance(Context context) {
        boolean create = _instance == null;
        if (create) {
            _instance = new DeviceUtils();
        }
        // A non-null context always replaces the stored one, so the latest caller's context is
        // what getActivity and the file paths use; permissions are requested only at creation.
        if (context != null) {
            _instance._context = context;
            if (create) {
                _instance.checkMyPermission();
            }
            _instance._resources = context.getResources();
        }
        if (create) {
            // The application info name is used both as the PreferencesUtils store name and as the
            // name of the private preferences file.
            PreferencesUtils.PREFERENCE_NAME = context.getApplicationInfo().name;
            _instance._sharedPreferences = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
            // The refresh flag defaults to true, so on a start with no stored flag the built-in
            // calibration files are deleted; the flag is then written false and later starts skip
            // this. The deletion itself needs disk permission at that moment.
            _instance._appRefreshed = PreferencesUtils.getBoolean(context, REFRESH_APP_STATE, true);
            if (_instance._appRefreshed) {
                _instance.cleanUpForRefreshInstallation();
            }
            PreferencesUtils.putBoolean(context, REFRESH_APP_STATE, false);
            // Runs after the refresh cleanup, so calibration files deleted there are rewritten
            // with defaults straight away.
            _instance.addDefaultCalibration();
            // Deactivates the active server in both lists and clears the non-classroom list before
            // the demo camera is added.
            _instance.resetCameraServer(false);
            _instance._demoCamera = new DemoCamera();
            _instance.addCameraServer(_instance._demoCamera);
            // The info object must exist before readCustomCameraServers fills it from the stored
            // JSON; that call also needs the _sharedPreferences set above, or it returns without
            // reading.
            _instance._customCameraServersInfo = new CustomCameraServersInfo();
            readCustomCameraServers();
            {
                int count = _instance._customCameraServersInfo.getSize();
                for (int i = 0; i < count; i++) {
                    ICameraServer cameraServer = null;
                    CameraServerInfo cameraServerInfo = _instance._customCameraServersInfo.getObjectAt(i);
                    // A stored version of -1 yields an UnknownCameraServer; any other version goes
                    // through the discovery camera factory, and a null result is skipped.
                    if (cameraServerInfo.getVersion() == -1) {
                        cameraServer = new UnknownCameraServer(cameraServerInfo);
                    } else {
                        cameraServer = BonjourCameraServer.createBonjourCamera(_instance._customCameraServersInfo.getObjectAt(i));
                    }
                    if (cameraServer != null) {
                        _instance.addCameraServer(cameraServer);
                    }
                }
            }

            // Deletes the previous live measurement file and adds any missing demo media, using
            // the context stored above.
            _instance.cleanUpForStartingUp();

            if (context != null) {
                _instance._bonjourDiscovery = IBonjourDiscovery.BonjourDiscoveryFactory.createBonjourDiscoveryService(BonjourDiscovery.CameraHttpServiceType);
                if (AirClassManager.isClassroomEnabled()) {
                    _instance._bonjourDiscoveryAirTeach = IBonjourDiscovery.BonjourDiscoveryFactory.createBonjourDiscoveryService(BonjourDiscovery.AirTeachTcpServiceType);
                }
            }
            // Both active indices start at -1, so selecting 0 is not skipped as a repeat; outside
            // a login entry 0 is the demo camera added first, and the call also posts a title
            // update to the activity.
            _instance.setCameraServer(0);
        }
        return _instance;
    }

    /**
     * Copies each raw resource into the current album as format + index + extension; for example
     * format "demo" with ".jpg" and two resources gives demo0.jpg and demo1.jpg. Files that
     * already exist are left alone, and a failed copy is logged before the loop moves on.
     */
    void createDemoFilesHelper(int[] nRes, String format, String extension) {
        int count = nRes.length;
        for (int i = 0; i < count; i++) {
            String fileName = ImageFileUtils.getAlbumPath(getCurrentAlbum()) + File.separator + format + i + extension;
            File file = new File(fileName);
            if (!file.exists()) {
                try (InputStream inps = getResources().openRawResource(nRes[i])) {
                    FileUtils.writeFile(fileName, inps);
                    if (inps != null) {
                        inps.close();
                    }
                } catch (Exception e) {
                    LMSLog.e(e.toString());
                }
            }
        }
    }

    /**
     * Checks each name plus extension in the default album's folder and creates it from app
     * resources only when missing; only ".jpg" and ".mp4" are handled, any other extension does
     * nothing.
     */
    private void createDemoFilesHelper(String[] DemoFiles, String fileFormat) {
        for (String t : DemoFiles) {
            String fileName = t + fileFormat;
            File fileCheck = new File(ImageFileUtils.getAlbumPath(ImageFileUtils.DEFAULT_ALBUM) + File.separator + fileName);
            if (fileCheck.exists()) {
                LMSLog.i(fileName + " exists");
            } else {
                if (Objects.equals(fileFormat, ".jpg")) {
                    createDemoImage(t);
                } else if (Objects.equals(fileFormat, ".mp4")) {
                    createDemoVideo(t);
                }
            }
        }
    }

    /**
     * Inserts a new image row in the shared media store under DCIM, in the app folder's default
     * album, then decodes the drawable resource of the same name and writes it as a JPEG at
     * quality 100. If the insert returns null nothing is written; I/O errors are logged, not
     * thrown.
     */
    private void createDemoImage(String resourceName) {
        try {
            LMSLog.i(resourceName + ".jpg creates");
            ContentResolver resolver = getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, resourceName + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + ImageFileUtils.APP_NAME + File.separator + ImageFileUtils.DEFAULT_ALBUM);

            Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            Uri imageUri = resolver.insert(contentUri, values);

            // The android.resource URI lets the content resolver open a packaged drawable by its
            // resource name.
            String resourcePath = "android.resource://" + getContext().getPackageName() + "/drawable/" + resourceName;
            try (InputStream inputStream = resolver.openInputStream(Uri.parse(resourcePath))) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (imageUri != null) {
                    try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                }
            }
            LMSLog.i(resourceName + ".jpg created");
        } catch (IOException e) {
            LMSLog.e("createDemoImage: " + e);
        }
    }

    /**
     * Creates a media store video row marked pending, streams the raw resource of the same name
     * into it, then clears the pending mark so the file becomes visible to other apps. I/O errors
     * are logged, not thrown.
     */
    private void createDemoVideo(String resourceName) {
        try {
            LMSLog.i(resourceName + ".mp4 creates");
            ContentResolver mContentResolver = getContext().getContentResolver();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, resourceName + ".mp4");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + ImageFileUtils.APP_NAME + File.separator + ImageFileUtils.DEFAULT_ALBUM);
            // DATE_TAKEN is in milliseconds while DATE_MODIFIED is in seconds, hence the division
            // by 1000.
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            // IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after the
            // copy.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri uri = mContentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);

            // Copy the raw resource into the new media entry
            String path = "android.resource://" + getContext().getPackageName() + "/raw/" + resourceName;
            try (InputStream inputStream = mContentResolver.openInputStream(Uri.parse(path));
                 ParcelFileDescriptor pfd = mContentResolver.openFileDescriptor(uri, "w");) {
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                int bytesRead;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
                fos.close();
                inputStream.close();
                // Reuses the values object to send only the pending flag change, so the other
                // columns are not written again.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                mContentResolver.update(uri, values, null, null);
            }

            LMSLog.i(resourceName + ".mp4 created");
        } catch (IOException e) {
            LMSLog.e("createDemoVideo: " + e);
        }
    }

    /**
     * Runs its body once per instance: deletes the saved live measurements so each start begins
     * with none, then adds any missing demo images and videos to the default album.
     */
    public void cleanUpForStartingUp() {
        if (mCleanUpForStartingUp) return;
        FileUtils.deleteFile(getLiveMeasurementFilePath());
        createDemoFilesHelper(DemoCamera.DemoImages, ".jpg");
        createDemoFilesHelper(DemoCamera.DemoVideos, ".mp4");
        mCleanUpForStartingUp = true;
    }

    /**
     * Deletes both built-in calibration files so addDefaultCalibration rewrites them with
     * defaults; does nothing without disk permission.
     */
    public void cleanUpForRefreshInstallation() {
        if (!canAccessDisk())    return;
        FileUtils.deleteFile(ImageFileUtils.getDataFilePath(getContext(), ICC50Calibration_File_Name));
        FileUtils.deleteFile(ImageFileUtils.getDataFilePath(getContext(), EZ4Calibration_File_Name));
    }

    /**
     * Forwards the packet to the stored context, which must be the base activity type.
     */
    public void processNetworkMessage(CommDataPacket dataPacket) {
        ((LeicaAirActivityBase) getContext()).processNetworkMessage(dataPacket);
    }

    /**
     * The static preference helpers do nothing until the instance and its preference store exist;
     * apply commits the change asynchronously.
     */
    public static void clearCustomCameraServers() {
        if (_instance == null || _instance._sharedPreferences == null) return;
        SharedPreferences.Editor editor = _instance._sharedPreferences.edit();
        editor.remove(CUSTOM_CAMERA_SERVERS);
        editor.apply();
    }

    /**
     * Serialises the whole custom server list, replacing any earlier JSON under the key.
     */
    public static void writeCustomCameraServers() {
        if (_instance == null || _instance._sharedPreferences == null) return;
        SharedPreferences.Editor editor = _instance._sharedPreferences.edit();
        editor.putString(CUSTOM_CAMERA_SERVERS, _instance._customCameraServersInfo.toJson());
        editor.apply();
    }

    /**
     * A missing key reads as an empty string, which is handed to fromJson as it is.
     */
    public static void readCustomCameraServers() {
        if (_instance == null || _instance._sharedPreferences == null) return;
        String json = _instance._sharedPreferences.getString(CUSTOM_CAMERA_SERVERS, "");
        _instance._customCameraServersInfo.fromJson(json);
    }


    /**
     * True only when the active server is an UnknownCameraServer; false when none is active.
     */
    public boolean isUnknownCamera() {
        return getCameraServer() instanceof UnknownCameraServer;
    }

    /**
     * Fixed path in the app data directory; cleanUpForStartingUp and clearLiveMeasurements delete
     * it, saveLiveMeasurements writes it.
     */
    public String getLiveMeasurementFilePath(){
        return ImageFileUtils.getDataFilePath(getContext(), Live_Drawing_File_Name);
    }

    /**
     * Depends on the active camera through getCalibrationFile, so switching servers switches the
     * file.
     */
    public String getCalibrationFilePath() {
        return ImageFileUtils.getDataFilePath(getContext(), getCalibrationFile());
    }

    /**
     * Writes a default calibration list to each of the two model-specific files only when that
     * file is missing, so this method never overwrites an existing file; both are saved with the
     * ALWAYS_ASK option and write errors are logged.
     */
    public void addDefaultCalibration() {
        ArrayList<CalibrationSettings> calibrationSettingsList = new ArrayList<>();
        //create default setup@4x,10x,40x,100x
        String ICC50CalibrationFileName = ImageFileUtils.getDataFilePath(getContext(), ICC50Calibration_File_Name);
        File file = new File(ICC50CalibrationFileName);
        if (!file.exists()) {
            calibrationSettingsList.add(new CalibrationSettings("@4X", 2, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@10X", 5, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@40X", 20, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@100X", 50, "1","mm", false, Color.GREEN));

            try (OutputStream out = new FileOutputStream(ICC50CalibrationFileName)) {
                CalibrationSettingSerializer.writeCalibrationSettingsList(CalibrationOption.ALWAYS_ASK, calibrationSettingsList, out);
            } catch (IOException e) {
                LMSLog.e(e.getMessage());
            }
        }
        // Cleared so the entries of the first file are not written into the second.
        calibrationSettingsList.clear();
        String EZ4CalibrationFileName = ImageFileUtils.getDataFilePath(getContext(), EZ4Calibration_File_Name);
        file = new File(EZ4CalibrationFileName);
        if (!file.exists()) {
            calibrationSettingsList.add(new CalibrationSettings("@8X", 0.4832, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@10X", 0.6016, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@12.5X", 0.7456, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@16X", 0.9504, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@20X", 1.2032, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@25X", 1.4848, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@30X", 1.7664, "1","mm", false, Color.GREEN));
            calibrationSettingsList.add(new CalibrationSettings("@35X", 2.0832, "1","mm", false, Color.GREEN));

            try (OutputStream out = new FileOutputStream(EZ4CalibrationFileName)) {
                CalibrationSettingSerializer.writeCalibrationSettingsList(CalibrationOption.ALWAYS_ASK, calibrationSettingsList, out);
            } catch (IOException e) {
                LMSLog.e(e.getMessage());
            }
        }
    }

    /**
     * Chooses the calibration file name for the active server; no server gives the general file.
     * With a model id, it is lower-cased and tested for both markers, and the second test wins, so
     * an id containing both gives ICC50Calibration_File_Name. With an empty model id, the demo
     * camera's name gives the general file, a server name containing the fixed marker in any case
     * gives EZ4Calibration_File_Name, and anything else the general file.
     */
    public String getCalibrationFile() {
        String ret = Calibration_File_Name;
        if (DeviceUtils.getInstance().getCameraServer() == null) {
            return ret;
        }
        String cameraName = getCameraServer().getCameraModelIDString();
        if (StringUtils.isEmpty(cameraName)) {
            if(DeviceUtils.getInstance().getCameraServer() != null && DeviceUtils.getInstance().getCameraServer().getServerName().equalsIgnoreCase(_context.getString(R.string.DemoCameras))){
                return ret;
            }

            if(DeviceUtils.getInstance().getCameraServer() != null && DeviceUtils.getInstance().getCameraServer().getServerName().toLowerCase().contains("DMshare".toLowerCase())){
                return EZ4Calibration_File_Name;
            }
            return ret;
        }

        cameraName = cameraName.toLowerCase();
        if (cameraName.contains(EZ4String)) {
            ret = EZ4Calibration_File_Name;
        }
        if (cameraName.contains(ICC50String)) {
            ret = ICC50Calibration_File_Name;
        }

        return ret;
    }

    /**
     * True when the active server reports an empty model id and its name does not contain "demo"
     * in any case; false with no server. This accepts more names than the name test in
     * getCalibrationFile, which needs the fixed marker.
     */
    public boolean IsDMShareCamera(){
        if (DeviceUtils.getInstance().getCameraServer() == null) {
            return  false;
        }
        String cameraModel =  getCameraServer().getCameraModelIDString();
        String cameraName = getCameraServer().getServerName();
        if (StringUtils.isEmpty(cameraModel) && !cameraName.toLowerCase().contains("demo")){
            return true;
        }
        return false;
    }

    /**
     * Snapshots the camera's current parameters under the current calibration's name; a
     * calibration with a null or empty name saves nothing.
     */
    public void saveCameraSettings() {
        String calibrationName = MeasurementUtils.measurementContext.getCurrentCalibration().getName();
        if (calibrationName == null || calibrationName.isEmpty()) return;
        saveCameraInfoByCalibrationName(calibrationName);
    }

    /**
     * Updates one setting, chosen by the drawable resource id of the menu entry, on a snapshot of
     * the camera's current values, then saves the whole snapshot. The other six fields keep the
     * camera's values, and an unknown menu id saves nothing.
     */
    public void saveCameraSettings(int menuId, int nValue) {
        boolean needToSaveCameraSetting = false;
        CameraSettings cameraSettings = getCameraServerSettings();
        if (menuId == R.drawable.editbrightness) {
            cameraSettings.setBrightness(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.exposure) {
            cameraSettings.setExposure(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.gain) {
            cameraSettings.setGain(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.contrast) {
            cameraSettings.setContrast(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.gamma) {
            cameraSettings.setGamma(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.saturation) {
            cameraSettings.setSaturation(nValue);
            needToSaveCameraSetting = true;
        }
        if (menuId == R.drawable.sharpness) {
            cameraSettings.setSharpness(nValue);
            needToSaveCameraSetting = true;
        }

        if (needToSaveCameraSetting) {
            saveCameraSettings(cameraSettings);
        }
    }

    /**
     * Reads the seven image parameters from the active server, using 1 for any parameter it does
     * not report; no server yields a default CameraSettings. The constructor order is brightness,
     * exposure, gain, saturation, sharpness, gamma, contrast, which differs from the read order,
     * so keep the arguments matched by name.
     */
    CameraSettings getCameraServerSettings(){
        ICameraServer cameraServer = getCameraServer();
        if (cameraServer == null) {
            return new CameraSettings();
        }
        int brightnessValue = cameraServer.getCameraParameter(R.id.action_imagedit_brightness) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_brightness).value : 1;
        int exposureValue = cameraServer.getCameraParameter(R.id.action_imagedit_exposure) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_exposure).value : 1;
        int gainValue = cameraServer.getCameraParameter(R.id.action_imagedit_gain) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_gain).value : 1;
        int contrastValue = cameraServer.getCameraParameter(R.id.action_imagedit_contrast) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_contrast).value : 1;
        int gammaValue = cameraServer.getCameraParameter(R.id.action_imagedit_gamma) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_gamma).value : 1;
        int saturationValue = cameraServer.getCameraParameter(R.id.action_imagedit_saturation) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_saturation).value : 1;
        int sharpnessValue = cameraServer.getCameraParameter(R.id.action_imagedit_sharpness) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_sharpness).value : 1;
        return new CameraSettings(brightnessValue, exposureValue, gainValue,saturationValue, sharpnessValue, gammaValue, contrastValue);
    }

    /**
     * Writes the settings to a file named from the active server's name and the calibration name,
     * deleting an existing file first. A null or empty name or no active server saves nothing;
     * write errors are logged.
     */
    public void saveCameraSettings(CameraSettings cameraSettings, String calibrationName) {
        if (calibrationName == null || calibrationName.isEmpty()) return;
        if (DeviceUtils.getInstance().getCameraServer() == null) {
            return;
        }

        String pathToCalibratedCameraSettings = ImageFileUtils.getCalibratedCameraSettingsFilePath(getCameraServer().getServerName(), calibrationName);
        try {
            File file = new File(pathToCalibratedCameraSettings);
            if (file.exists()) {
                file.delete();
            }
            try (OutputStream out = new FileOutputStream(pathToCalibratedCameraSettings)) {
                CameraSettingsSerializer.writeCameraSettings(cameraSettings, out);
            }
        } catch (IOException e) {
            LMSLog.e(e.getMessage());
        }
    }

    /**
     * Takes the calibration name from the measurement context; the null and empty checks happen in
     * the two-argument overload.
     */
    public void saveCameraSettings(CameraSettings cameraSettings) {
        String calibrationName = MeasurementUtils.measurementContext.getCurrentCalibration().getName();
        saveCameraSettings(cameraSettings, calibrationName);
    }

    /**
     * Builds the same snapshot as getCameraServerSettings and writes it for the given calibration;
     * no active server saves nothing.
     */
    public void saveCameraInfoByCalibrationName(String calibrationName) {
        ICameraServer cameraServer = getCameraServer();
        if (cameraServer == null) {
            return;
        }
        int brightnessValue = cameraServer.getCameraParameter(R.id.action_imagedit_brightness) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_brightness).value : 1;
        int exposureValue = cameraServer.getCameraParameter(R.id.action_imagedit_exposure) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_exposure).value : 1;
        int gainValue = cameraServer.getCameraParameter(R.id.action_imagedit_gain) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_gain).value : 1;
        int contrastValue = cameraServer.getCameraParameter(R.id.action_imagedit_contrast) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_contrast).value : 1;
        int gammaValue = cameraServer.getCameraParameter(R.id.action_imagedit_gamma) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_gamma).value : 1;
        int saturationValue = cameraServer.getCameraParameter(R.id.action_imagedit_saturation) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_saturation).value : 1;
        int sharpnessValue = cameraServer.getCameraParameter(R.id.action_imagedit_sharpness) != null ? cameraServer.getCameraParameter(R.id.action_imagedit_sharpness).value : 1;
        CameraSettings cameraSettings = new CameraSettings(brightnessValue, exposureValue, gainValue,  saturationValue, sharpnessValue, gammaValue, contrastValue);
        saveCameraSettings(cameraSettings, calibrationName);
    }

    /**
     * Pushes the stored settings for this calibration to the active server, one parameter at a
     * time. When no file exists yet, the camera's current values are saved instead, so the next
     * load for this calibration finds a file. Read errors are logged.
     */
    public void loadCameraSettingsByCalibrationName(String calibrationName) {
        ICameraServer cameraServer = getCameraServer();
        if (cameraServer == null) {
            return;
        }

        String pathToCalibratedCameraSettings = ImageFileUtils.getCalibratedCameraSettingsFilePath(cameraServer.getServerName(), calibrationName);
        File file = new File(pathToCalibratedCameraSettings);
        if (file.exists()) {
            try (InputStream inputStream = new FileInputStream(pathToCalibratedCameraSettings)) {
                CameraSettings cameraSettings = CameraSettingsSerializer.readCalibratedCameraSettings(inputStream);
                getCameraServer().setCameraParameter(R.id.action_imagedit_brightness, cameraSettings.getBrightness());
                getCameraServer().setCameraParameter(R.id.action_imagedit_exposure, cameraSettings.getExposure());
                getCameraServer().setCameraParameter(R.id.action_imagedit_gain, cameraSettings.getGain());
                getCameraServer().setCameraParameter(R.id.action_imagedit_contrast, cameraSettings.getContrast());
                getCameraServer().setCameraParameter(R.id.action_imagedit_gamma, cameraSettings.getGamma());
                getCameraServer().setCameraParameter(R.id.action_imagedit_saturation, cameraSettings.getSaturation());
                getCameraServer().setCameraParameter(R.id.action_imagedit_sharpness, cameraSettings.getSharpness());
            } catch (IOException e) {
                LMSLog.e(e.getMessage());
            }
        } else {
            saveCameraInfoByCalibrationName(calibrationName);
        }
    }

    /**
     * Removes the per-calibration settings file for the active server; no server or no file does
     * nothing.
     */
    public void deleteCalibratedCameraSettingsFile(String calibrationName) {
        ICameraServer cameraServer = getCameraServer();
        if (cameraServer == null) {
            return;
        }

        String pathToCalibratedCameraSettings = ImageFileUtils.getCalibratedCameraSettingsFilePath(cameraServer.getServerName(), calibrationName);
        File file = new File(pathToCalibratedCameraSettings);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * True when the context option is NO_CALIBRATION or the capture-without-calibration flag is
     * set.
     */
    public boolean isNoCalibrationOptionSelected() {
        return MeasurementUtils.measurementContext.getCalibrationOption().equals(CalibrationOption.NO_CALIBRATION) || MeasurementUtils.isCaptureNoCalibration;
    }

    /**
     * Installs the new list in the measurement context, then sets the scale bar from the current
     * calibration: its length, unit and magnification are converted to a screen width, applied
     * only if that calibration is selected. With no calibration the bar width is set to 0 and
     * hidden. The list is then saved to the active camera's calibration file, and a file that
     * cannot be opened is logged.
     */
    public void updateCalibrationList(ArrayList<CalibrationSettings> calibrationSettingsArrayList) {
        MeasurementUtils.measurementContext.setCalibrationSettingsList(calibrationSettingsArrayList);
        if (MeasurementUtils.measurementContext.hasCalibration()) {
            CalibrationSettings calibrationSettings = MeasurementUtils.measurementContext.getCurrentCalibration();
            // The int cast truncates the converted length, so a result of 120.9 becomes 120.
            int scale_bar_width = (int) CalibrationConversionUtil.getScreenLength(calibrationSettings.getLength(), calibrationSettings.getSetupUnit(), calibrationSettings.getSetupMagnification());
            if (calibrationSettings.getIsSelected())
                DrawingModel.getInstance().setScaleBarWidth(scale_bar_width, true);
        } else{
            DrawingModel.getInstance().setScaleBarWidth(0, false);
        }
        try {
            saveCalibration(getCalibrationFilePath(), MeasurementUtils.measurementContext.getCalibrationSettingsList(), MeasurementUtils.measurementContext.getCalibrationOption());
        } catch (FileNotFoundException e) {
            LMSLog.e(e.getMessage());
        }
    }

    /**
     * The stream opens before the try, so FileNotFoundException reaches the caller; the finally
     * block closes the stream even if serialising fails, and errors on close are logged.
     */
    public void saveCalibration(String calibrationFilePath, ArrayList<CalibrationSettings> calibrationSettingsArrayList, CalibrationOption calibrationOption) throws FileNotFoundException {
        OutputStream out = new FileOutputStream(calibrationFilePath);
        try {
            CalibrationSettingSerializer.writeCalibrationSettingsList(calibrationOption, calibrationSettingsArrayList, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                LMSLog.e(e.getMessage());
            }
        }
    }

    public String getTempCalibrationFilePath() {
        return ImageFileUtils.getDataFilePath(getContext(), Temp_Calibration_File_Name);
    }

    public String getDisplayOptionFilePath() {
        return ImageFileUtils.getDataFilePath(getContext(), Display_Option_File_Name);
    }

    /**
     * Removes both the saved file and the drawing model's shapes in memory.
     */
    public void clearLiveMeasurements(){
        FileUtils.deleteFile(getLiveMeasurementFilePath());
        MeasurementUtils.measurementContext.getDrawingModel().setShapes(null);
    }

    /**
     * Writes the current drawing model's shapes to the live measurement file; errors are logged.
     */
    public void saveLiveMeasurements() {
        try {
            DrawingModel.getInstance().saveShapes(getLiveMeasurementFilePath());
        } catch (IOException e) {
            LMSLog.e(e.getMessage());
        }
    }

    /**
     * The field is set even without a preference store, but getCurrentAlbum overwrites it from
     * preferences on each call, so the choice lasts only once it is stored.
     */
    public void setAlbum(String albumName) {
        _albumName = albumName;
        if (_instance == null || _instance._sharedPreferences == null) return;
        SharedPreferences.Editor editor = _instance._sharedPreferences.edit();
        editor.putString(LAST_ALBUM, _albumName);
        editor.apply();
    }

    /**
     * Returns the base activity's image width, not the display width; getDeviceScreenWidth gives
     * that.
     */
    public int getScreenWidth()    {
        return DeviceUtils.getInstance().getActivity().getImageWidth();
    }

    /**
     * Falls back to the default album when there is no preference store or the stored album no
     * longer exists. The result also overwrites _albumName.
     */
    public String getCurrentAlbum() {
        _albumName = ImageFileUtils.DEFAULT_ALBUM;
        if (_instance == null || _instance._sharedPreferences == null) return _albumName;
        _albumName = _instance._sharedPreferences.getString(LAST_ALBUM, ImageFileUtils.DEFAULT_ALBUM);
        if (!ImageFileUtils.isAlbumExist(_albumName))
            _albumName = ImageFileUtils.DEFAULT_ALBUM;
        return _albumName;
    }


    /**
     * Name lookups and changes go to the custom server info; add and remove persist the whole list
     * at once.
     */
    public boolean containCustomServerName(String name) {
        return _customCameraServersInfo.contains(name);
    }

    public void addCustomServer(CameraServerInfo cameraServerInfo) {
        _customCameraServersInfo.add(cameraServerInfo);
        writeCustomCameraServers();
    }

    public void removeCustomServer(String name) {
        _customCameraServersInfo.remove(name);
        writeCustomCameraServers();
    }

    /**
     * Passes null, so it never changes the stored context; it cannot be the first call, since
     * creation needs a context.
     */
    public static DeviceUtils getInstance() {
        return getInstance(null);
    }

    /**
     * Set from the context on every getInstance call that passes one.
     */
    Resources _resources;

    public Resources getResources() {
        return _resources;
    }

    public Context getContext() {
        return _context;
    }


    private DeviceUtils() {
    }


    /**
     * Cached after the first lookup, which needs a stored context.
     */
    public NsdManager getNsdManager() {
        if (nsdManager == null) {
            nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        }
        return nsdManager;
    }

    /**
     * Created on first use; getCameraServerList and getCameraServerIndex call this, so reading
     * either creates the manager.
     */
    public AirClassManager getAirClassManager() {
        if (_airClassManager == null)
            _airClassManager = new AirClassManager();
        return _airClassManager;
    }

    /**
     * Takes one reference-counted multicast lock the first time so the Wi-Fi stack delivers
     * multicast packets, which local service discovery relies on. While the field holds a lock,
     * further calls do nothing, so one release balances any number of acquires.
     */
    public void acquireMulticastLock() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        }
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("exampleairlab");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }
    }

    /**
     * Releases the lock and drops it, so the next acquire creates a new one.
     */
    public void releaseMulticastLock() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    public IBonjourDiscovery getBonjourDiscovery() {
        return _bonjourDiscovery;
    }

    public IBonjourDiscovery getBonjourDiscoveryAirTeach() {
        return _bonjourDiscoveryAirTeach;
    }

    /**
     * The login state picks the list; getCameraServerIndex uses the same test, so the list and the
     * index always come from the same pair.
     */
    public ArrayList<ICameraServer> getCameraServerList() {
        return getAirClassManager().isLogin() ? _classroomCameraServers : _cameraServers;
    }

    public DemoCamera getDemoCamera() {
        return _demoCamera;
    }

    public int getCameraServerIndex() {
        return getAirClassManager().isLogin() ? _classRoomActiveCameraServerIndex : _activeCameraServerIndex;
    }

    /**
     * The models are sorted, so a position in the returned list need not match the server's index
     * in getCameraServerList.
     */
    public ArrayList<ListObjectModel> getCameraServerListModel() {
        ArrayList<ListObjectModel> models = new ArrayList<>();
        for (ICameraServer cameraServer : getCameraServerList()) {
            models.add(cameraServer.getCameraServerModel());
        }
        Collections.sort(models);
        return models;
    }

    /**
     * Outside a login only: each named BonjourCameraServer that reports itself not activated is
     * pinged, and removed later if unreachable. The port comes from getPortAPI through
     * Integer.parseInt, which throws NumberFormatException for a non-numeric value.
     */
    public void updateServerList() {
        if (getAirClassManager().isLogin())
            return;
        CameraThumbnailFactory cameraThumbnailFactory = getCameraThumbnailFactory();
        ArrayList<ICameraServer> cameraServerList = getCameraServerList();
        if (cameraThumbnailFactory == null || getCameraServerList() == null) {
            return;
        }

        for (int j = 0; j < cameraServerList.size(); j++) {
            if (cameraServerList.get(j) == null) {
                continue;
            }
            ICameraServer cameraServer = cameraServerList.get(j);
            String cameraName = cameraServer.getServerName();
            if (StringUtils.isEmpty(cameraName))
                continue;
            if (!cameraServer.isCameraActivated(cameraName) && cameraServer instanceof BonjourCameraServer) {
                String ipAddress = cameraServer.getHostAddress();
                int port = Integer.parseInt(cameraServer.getPortAPI());
                if (!StringUtils.isEmpty(ipAddress) && port > 0) {
                    pingBonjourServer(ipAddress, port);
                }
            }
        }
    }

    /**
     * Starts an asynchronous reachability check on the shared pool. The callback removes a server
     * only if the host was unreachable and its address is still in the list in use when the answer
     * arrives, looking up the name by address first.
     */
    public void pingBonjourServer(String ipAddress, int port) {
        if (!StringUtils.isEmpty(ipAddress) && port > 0) {
            TCPUtils.PingHostAsyncTask pingHost = new TCPUtils.PingHostAsyncTask(new TCPUtils.IPingHostListener() {
                @Override
                public void onHostReachable(HttpUtils.URLObject url) {
                    if (!url.isReachable && isContainCameraServer(url.ipAddress)) {
                        String cameraName = getCameraName(url.ipAddress);
                        removeCameraServer(cameraName);
                    }
                }
            }, 2000);
            AsyncTaskHelperT.executeOnPool(pingHost, new HttpUtils.URLObject(ipAddress, port));
        }
    }

    /**
     * First match by host address in the list in use; the name lookup below returns an empty
     * string when nothing matches.
     */
    boolean isContainCameraServer(String ipAddress) {
        for (ICameraServer cameraServer : getCameraServerList()) {
            if ((cameraServer.getHostAddress()).equals(ipAddress)) {
                return true;
            }
        }
        return false;
    }

    String getCameraName(String ipAddress) {
        for (ICameraServer cameraServer : getCameraServerList()) {
            if ((cameraServer.getHostAddress()).equals(ipAddress)) {
                return cameraServer.getServerName();
            }
        }
        return "";
    }

    /**
     * Null when the active index is -1 or lies beyond the list.
     */
    public ICameraServer getCameraServer() {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        int index = getCameraServerIndex();
        if (index < 0 || index >= cameraServers.size())
            return null;
        return cameraServers.get(index);
    }

    /**
     * Names are compared exactly, unlike the case-insensitive duplicate check in addCameraServer;
     * the first match wins.
     */
    public ICameraServer getCameraServer(String cameraServerName) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        int serverCount = cameraServers.size();
        for (int j = 0; j < serverCount; j++)
            if (cameraServers.get(j).getServerName().equals(cameraServerName))
                return cameraServers.get(j);
        return null;
    }

    public int getCameraServerIndex(String cameraServerName) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        int serverCount = cameraServers.size();
        for (int j = 0; j < serverCount; j++)
            if (cameraServers.get(j).getServerName().equals(cameraServerName))
                return j;
        return -1;
    }

    public ICameraServer getCameraServerByAddress(String ipAddress) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        int serverCount = cameraServers.size();
        for (int j = 0; j < serverCount; j++)
            if (cameraServers.get(j).getHostAddress().equals(ipAddress))
                return cameraServers.get(j);
        return null;
    }

    /**
     * Deactivates every server in the list in use without changing the active index.
     */
    public void deactiveAllCameraServer()    {
        for (ICameraServer cameraServer : getCameraServerList())    {
            cameraServer.deactive();
        }
    }

    /**
     * Selects the server at index in the list in use; a repeat of the current index does nothing.
     * Otherwise live measurements are cleared, the old server is deactivated, the index is stored
     * for the current login state, and an in-range server is activated and setBlack(false) called
     * on the class manager; an out-of-range index such as -1 leaves no server active. Teachers
     * then request annotations, and the title refresh is posted.
     */
    public void setCameraServer(int index) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        int current = getCameraServerIndex();
        if (index == current)
            return;
        clearLiveMeasurements();
        int serverCount = cameraServers.size();
        if (current >= 0 && current < serverCount) {
            cameraServers.get(current).deactive();
        }
        if (getAirClassManager().isLogin()) {
            _classRoomActiveCameraServerIndex = index;
        } else {
            _activeCameraServerIndex = index;
        }
        if (index >= 0 && index < serverCount) {
            cameraServers.get(index).active();
            getAirClassManager().setBlack(false);
        }

        if (DeviceUtils.getInstance().getAirClassManager().isTeacher()) {
            DeviceUtils.getInstance().getAirClassManager().queryAnnotationsFromServer();
        }

        // Action bar changes must happen on the UI thread; runOnUiThread runs the update at once
        // when already there and queues it otherwise.
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().resetActionBarTitle();
            }
        });
    }

    /**
     * Adds to the list in use unless a server with the same name in any letter case is already
     * there; a duplicate is not added and an alert built on the stored context is shown instead.
     */
    public void addCameraServer(ICameraServer cameraServer) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        if(!isCameraNameExist(cameraServer, cameraServers))
            cameraServers.add(cameraServer);
        else {
            CustomAlertDialog alertDialog = new CustomAlertDialog(_context, _context.getResources().getText(R.string.CameraServers), _context.getResources().getText(R.string.ExistingCamera));
            alertDialog.setMessage(R.string.ExistingCamera);
            alertDialog.setButton(R.string.OK, DialogInterface.BUTTON_POSITIVE, null);
            alertDialog.show();
        }
    }

    boolean isCameraNameExist(ICameraServer cameraServer, ArrayList<ICameraServer> cameraServers){
        for (ICameraServer camera : cameraServers){
            if (camera.getServerName().equalsIgnoreCase(cameraServer.getServerName())){
                return true;
            }
        }
        return false;
    }

    /**
     * The no-argument form clears the classroom list.
     */
    public void resetCameraServer() {
        resetCameraServer(true);
    }

    /**
     * Deactivates the active server of both lists, then clears only the chosen list: true clears
     * the classroom list, false the other one. Active indices keep their values.
     */
    public void resetCameraServer(boolean classroomCamera){
        if (_activeCameraServerIndex >= 0 && _activeCameraServerIndex < _cameraServers.size()) {
            _cameraServers.get(_activeCameraServerIndex).deactive();
        }
        if (_classRoomActiveCameraServerIndex >= 0 && _classRoomActiveCameraServerIndex < _classroomCameraServers.size()) {
            _classroomCameraServers.get(_classRoomActiveCameraServerIndex).deactive();
        }
        if (classroomCamera){
            _classroomCameraServers.clear();
        }
        else {
            _cameraServers.clear();
        }
    }

    /**
     * Deactivates before removing; the active index is not adjusted here, unlike the name-based
     * overload.
     */
    public void removeCameraServer(ICameraServer camera) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();
        if (cameraServers.contains(camera)) {
            camera.deactive();
            cameraServers.remove(camera);
        }
    }

    /**
     * Removes the first server with exactly this name, without deactivating it. Removing an entry
     * before the active one shifts the active index down so it still names the same server: with
     * active index 3, removing entry 1 gives 2.
     */
    public void removeCameraServer(String cameraServerServiceName) {
        ArrayList<ICameraServer> cameraServers = getCameraServerList();

        int serverCount = cameraServers.size();
        for (int j = 0; j < serverCount; j++) {
            if (cameraServers.get(j).getServerName().equals(cameraServerServiceName)) {
                cameraServers.remove(j);
                if (j < getCameraServerIndex()) {
                    if (getAirClassManager().isLogin()) {
                        _classRoomActiveCameraServerIndex--;
                    } else {
                        _activeCameraServerIndex--;
                    }
                }
                break;
            }
        }
    }

    /**
     * Keeps the view and holder so getLiveImageViewer and getLiveSurfaceHolder can return them,
     * and passes them to the active server if there is one.
     */
    public void setPreviewDisplay(IImageView liveImg, SurfaceHolder holder) {
        mLiveView = liveImg;
        mSurfaceHolder = holder;
        ICameraServer cameraServer = DeviceUtils.getInstance().getCameraServer();
        if (cameraServer != null)   cameraServer.setPreviewDisplay(mLiveView, mSurfaceHolder);
    }

    public IImageView getLiveImageViewer() {
        return mLiveView;
    }

    public SurfaceHolder getLiveSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * Reads the default display's width in pixels; returns the fixed value 1920 when the context
     * is null.
     */
    public static int getDeviceScreenWidth(Context context) {
        if (context != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
        return 1920;
    }

    /**
     * Display density scale factor, or 1.0 when the context is null.
     */
    public static float getDeviceDensity(Context context) {
        if (context != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.density;
        }
        return 1.0f;
    }

    /**
     * Rotation constant of the default display; 0, the value of Surface.ROTATION_0, when the
     * context is null.
     */
    public static int getDeviceRotation(Context context) {
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getRotation();
        }
        return 0;
    }


    public void setLiveFlipVert(boolean isFlipVert) {
        _liveFlipVert = isFlipVert;
    }

    public void setLiveFlipHor(boolean isFlipHor) {
        _liveFlipHor = isFlipHor;
    }

    /**
     * Steps through 0, 90, 180, 270 and wraps: 270 + 90 = 360 becomes 0.
     */
    public void rotateLiveBy90() {
        _liveRotateAngle += 90;
        if (_liveRotateAngle >= 360)
            _liveRotateAngle -= 360;
    }

    public boolean isLiveFlipVert() {
        return _liveFlipVert;
    }

    public boolean isLiveFlipHor() {
        return _liveFlipHor;
    }

    public int getLiveRotateAngle() {
        return _liveRotateAngle;
    }

    public RefreshRateCounter getRefreshCounter() {
        return _counter;
    }

    /**
     * Stores the flag, then writes the measurement context's display options to the display option
     * file; write errors are logged.
     */
    public void setIsShowFps(boolean isShowFps) {
        _isShowFps = isShowFps;
        String displayOptionsFileName = ImageFileUtils.getDataFilePath(_context, Display_Option_File_Name);
        try (OutputStream out = new FileOutputStream(displayOptionsFileName)) {
            DisplayOptionSerializer.writeDisplayOption(MeasurementUtils.measurementContext.getDisplayOption(), out);
        } catch (IOException e) {
            LMSLog.e(e.getMessage());
        }
    }

    public IMeasurementView getMeasurementView(){
        return getActivity().getMeasurementView();
    }

    /**
     * Plain cast of the stored context; a context of any other type throws ClassCastException.
     */
    public LeicaAirActivityBase getActivity(){
        return (LeicaAirActivityBase)getContext();
    }

    public boolean getIsShowFps() {
        return _isShowFps;
    }

    public boolean isCameraListImageMode() {
        return _cameraListImageMode;
    }

    public boolean isLiteMode() {
        return _isLiteMode;
    }

    public void setLiteMode(boolean isLiteMode) {
        _isLiteMode = isLiteMode;
    }

    public void setCameraListImageMode(boolean isImage) {
        _cameraListImageMode = isImage;
    }

    /**
     * Null when VideoRecorderFactory reports no recording support, so callers must check the
     * result.
     */
    public VideoRecordingHelper getVideoRecorder() {
        return VideoRecorderFactory.supportVideoRecording() ? _videoRecorder : null;
    }

    public CameraThumbnailFactory getCameraThumbnailFactory() {
        return _cameraThumbnailFactory;
    }

    public int logLevel() {
        return _logLevel;
    }

    public void setLogLevel(int logLevel) {
        _logLevel = logLevel;
    }

    /**
     * True for any log level above LOG_No.
     */
    public boolean isDebugMode() {
        return logLevel() > LOG_No;
    }
}
