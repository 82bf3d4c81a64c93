/*
 * Base activity shared by the app's screens. onCreate sets up the window, the storage permission
 * request, the locale number format and a one-time privacy prompt, and setContentView installs the
 * toolbar. Toolbar clicks and action-view clicks funnel into processCommand, which picks
 * measurement tools, image-processing modes and screen switches. Network command packets enter
 * through processNetworkMessage and change the camera server list, login state and menu
 * visibility. Most state lives in singletons (DeviceUtils, DrawingModel,
 * MeasurementUtils.measurementContext), so every subclass instance reads and writes the same
 * drawing model and application mode. Popups are built on first use, reused afterwards, and
 * released in onStop.
 */
package com.ixsaza.leicaair.uibase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.ixsaza.ambilwarna.ColorPickerPopUp;
import com.ixsaza.ambilwarna.enumerator.ColorState;
import com.ixsaza.ambilwarna.interfacing.IColorSelectedListener;
import com.ixsaza.ambilwarna.interfacing.IDisplayOptionListener;
import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.util.CommunicationUtils;
import com.ixsaza.common.util.JSONUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.common.util.ToastUtils;
import com.ixsaza.common.util.UdpUtils;
import com.ixsaza.common.view.SpinnerToggleIcon;
import com.ixsaza.common.view.ToggleGroup;
import com.ixsaza.common.view.ToggleWithIcon;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.airclass.AirClassManager;
import com.ixsaza.leicaair.gallery.GalleryActivity;
import com.ixsaza.leicaair.gallery.GallerySelectionDrawer;
import com.ixsaza.leicaair.gallery.ISaveModifiedImage;
import com.ixsaza.leicaair.live.CameraServerInfo;
import com.ixsaza.leicaair.live.LiveActivity;
import com.ixsaza.leicaair.live.cameraserver.BonjourCameraServer;
import com.ixsaza.leicaair.live.cameraserver.CameraServerBase;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCameraStub;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.MeasurementStatus;
import com.ixsaza.leicaair.measurement.SelectedColor;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.BonjourDiscovery;
import com.ixsaza.leicaair.utils.CommDataPacket;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.DisplayOption;
import com.ixsaza.leicaair.utils.DisplayOptionPopUp;
import com.ixsaza.leicaair.utils.FontPickerDialog;
import com.ixsaza.leicaair.utils.ILineWidthSelectedListener;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.utils.VideoRecordingHelper;
import com.ixsaza.leicaair.utils.font.FontPickerPopUp;
import com.ixsaza.leicaair.utils.font.FontUtils;
import com.ixsaza.leicaair.utils.font.IFontSelectedListener;
import com.ixsaza.leicaair.utils.font.SelectedFont;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply the measurement view and the tool create/destroy hooks. The class acts as
 * its own touch, click, action-expand and font-dialog listener, so views and menu items can
 * register the activity directly.
 */
public abstract class LeicaAirActivityBase extends AppCompatActivity implements View.OnTouchListener, MenuItemCompat.OnActionExpandListener,
        LeicaAirFragmentBase.OnLeicaAirInteractionListener,
        FontPickerDialog.FontPickerDialogListener, View.OnClickListener {

    /**
     * Holds a view id from the camera control action view, not a drawable id. processCommand turns
     * drawable ids into these view ids through setImageProcessingMode, and
     * showHideCameraActionControl shows or hides the view with this id.
     */
    protected int _imageProcessingMode = R.id.action_imagedit_brightness;
    /**
     * Captured in onCreateOptionsMenu. It stays null until the menu is created, and
     * updateVideoRecordingActionBar does nothing while it is null.
     */
    protected Menu _menu;
    /**
     * Replaced by each ToggleGroup that registerCustomerViewAction(ViewGroup) builds, so it holds
     * the list from the most recently built group only.
     */
    protected List<Checkable> spinnerToggleButtons;

    /**
     * The three action menu items are assigned outside this file. Every use here checks for null,
     * either directly or through showHideActionControl and getActionViewItem.
     */
    protected MenuItem _calibrationMenu;

    protected MenuItem _measurementMenu;

    protected MenuItem _cameraControlMenu;

    /**
     * The popups are created lazily the first time they are opened and refreshed with new values
     * on later opens. onStop stops them and sets them to null so that the next open builds them
     * again.
     */
    protected ColorPickerPopUp _colorPickerPopUp;
    protected FontPickerPopUp _fontPicker;
    protected DisplayOptionPopUp _displayOptionPopUp;

    /**
     * Set in onMenuItemActionExpand to the item whose action view last expanded. Collapsing does
     * not clear it, so it can refer to an item that is already collapsed.
     */
    protected MenuItem _expandedMenuItem = null;
    /**
     * Both fields are set by the command 7 branch of processNetworkMessage. The flag is true when
     * the newly chosen server has the same name as the previous one, and _liveShapes then keeps a
     * copy of the shape list taken before the switch.
     */
    protected boolean _needToLoadLiveMeasurement = false;
    protected List<CustomShapeDrawable> _liveShapes;
    /**
     * Created in onCreate and handed to createTool. It toggles the action bar on every touch event
     * it receives and always consumes the event.
     */
    protected View.OnTouchListener touchListener = null;
    /**
     * Starting value of mImageProcessPosition.
     */
    public static final int NORMAL_VALUE = 128;
    public static final int mImageProcessFullSize = 256;
    protected int mImageProcessPosition = NORMAL_VALUE;

    /**
     * Fixed default width. Subclasses can override it.
     */
    public int getImageWidth() {
        return 1280;
    }

    /**
     * No fragment in the base class; subclasses that host one override this.
     */
    public LeicaAirFragmentBase getFragment() {
        return null;
    }

    public abstract IMeasurementView getMeasurementView();

    protected abstract void createTool(MeasurementType measurementType, View.OnTouchListener touchListener);

    protected abstract void destroyTool();

    /**
     * Static list filled once when the class loads and shared by every instance.
     * showHideActionControl hides any control whose id is listed here while DeviceUtils reports
     * lite mode, even when a caller asks for it to be visible.
     */
    public static ArrayList<Integer> CamHardwareControls = new ArrayList<Integer>();
    static{
        CamHardwareControls.add(R.id.action_imagedit_awb_all);
        CamHardwareControls.add(R.id.action_imagedit_ae);
        CamHardwareControls.add(R.id.action_imagedit_brightness);
        CamHardwareControls.add(R.id.action_imagedit_exposure);
        CamHardwareControls.add(R.id.action_imagedit_gain);
        CamHardwareControls.add(R.id.action_imagedit_contrast);
        CamHardwareControls.add(R.id.action_imagedit_gamma);
        CamHardwareControls.add(R.id.action_imagedit_awb_roi);
        CamHardwareControls.add(R.id.action_imagedit_saturation);
        CamHardwareControls.add(R.id.action_imagedit_sharpness);
        CamHardwareControls.add(R.id.action_imagedit_red);
        CamHardwareControls.add(R.id.action_imagedit_green);
        CamHardwareControls.add(R.id.action_imagedit_blue);
        CamHardwareControls.add(R.id.action_stillformat);
        CamHardwareControls.add(R.id.action_imagedit_reset);
    }

    /**
     * Each popup is stopped and dropped once the activity is no longer visible, so the next
     * request constructs it again against the current layout.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (_colorPickerPopUp != null) {
            _colorPickerPopUp.stop();
            _colorPickerPopUp = null;
        }
        if (_fontPicker != null) {
            _fontPicker.stop();
            _fontPicker = null;
        }
        if (_displayOptionPopUp != null) {
            _displayOptionPopUp.stop();
            _displayOptionPopUp = null;
        }
    }

    /**
     * The permission request is asynchronous; its outcome arrives in onRequestPermissionsResult,
     * which calls OnPermissionGranted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Request permissions
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DeviceUtils.MY_PERMISSIONS_REQUEST);
        // requestFeature must be called before any content view is set, so these window calls come
        // before super.onCreate and before a subclass inflates its layout.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // A builder with no detect or penalty calls yields a VM policy that checks nothing, and it
        // replaces whatever VM policy was set before.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder()
                .build();
        StrictMode.setVmPolicy(policy);
        // Passes this activity to the DeviceUtils singleton. onResume makes the same call after
        // comparing the stored activity with this one.
        DeviceUtils.getInstance(this);
        // Drops cached decoded images at every activity creation.
        ImageDecoderCache.getInstance().clearAll();
        // Unlike onTouch below, which reacts only to ACTION_DOWN, this listener toggles the action
        // bar for every event of a gesture.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleActionBar();
                return true;
            }
        };
        // Runs before the privacy prompt so that the number format is ready before any measurement
        // text is formatted.
        setCurrentLocale();
        ShowPrivacyPolicy();
    }

    /**
     * The preference read falls back to the "No acknowledgement" sentinel when the key is missing,
     * and any other stored value counts as accepted. The method runs from onCreate, so the dialog
     * reappears each time an activity is created until the user accepts it.
     */
    public void ShowPrivacyPolicy(){
        SharedPreferences sh = getSharedPreferences("PrivacyPolicyPreference.txt",MODE_PRIVATE);
        String text = sh.getString("AcknowledgedPrivacyPolicy","No acknowledgement");
        if (text.equals("No acknowledgement")){
            // Linkify.ALL turns web addresses, email addresses and phone numbers in the message
            // into tappable links.
            SpannableString msg = getSpannableString();
            Linkify.addLinks(msg, Linkify.ALL);
            // Because the dialog is not cancelable, back presses and taps outside it do not
            // dismiss it. Only the positive button closes it.
            AlertDialog dialog = new AlertDialog.Builder(this,R.style.AlertDialogStyle)
                    .setTitle("Privacy Policy")
                    .setMessage(msg)
                    .setPositiveButton("I understand and agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // apply() writes asynchronously. The stored value just has to differ
                            // from the sentinel checked above.
                            SharedPreferences.Editor editor = getSharedPreferences("PrivacyPolicyPreference.txt",MODE_PRIVATE).edit();
                            editor.putString("AcknowledgedPrivacyPolicy","Acknowledged");
                            editor.apply();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Builds the fixed consent text shown by ShowPrivacyPolicy.
     */
    private SpannableString getSpannableString(){
        SpannableString msg = new SpannableString("By agreeing to this privacy policy, you have accepted and understood our full privacy policy regarding the information collected when you use our application.\n\n" +
                "Northwind Optics collects Personal Data that you provide on Northwind Optics Sites including registration Information, " +
                "employment and contact information.\n\n" +
                "Your IP address and non-identifying information about your use of Northwind Optics Sites may also be collected automatically using tracking technologies.\n\n" +
                "We may share information about your use of Northwind Optics Sites with third parties for certain business purposes\n\n\n\n" +
                "For more information and the full version of our Privacy Policy, please go to https://www.northwind-optics.example/company/privacy-policy/");
        return msg;
    }

    /**
     * Every layout set by a subclass gets the toolbar wiring right after inflation, which is what
     * lets restoreActionBar find R.id.my_toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        restoreActionBar();
    }

    // Set default/current locale
    void setCurrentLocale() {
        // Stores a locale-specific number formatter in a static field so that measurement labels
        // follow the device locale; under a German locale, for example, the decimal separator
        // becomes a comma. The cast relies on getNumberInstance returning a DecimalFormat.
        Configuration configuration = getResources().getConfiguration();
        MeasurementUtils.currentDecimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(configuration.locale);

    }

    /**
     * Installs the toolbar only once per activity. Precondition: the current layout contains
     * R.id.my_toolbar, otherwise the toolbar calls fail with a NullPointerException. The title is
     * reset on every call.
     */
    public void restoreActionBar() {
        if (getSupportActionBar() == null) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            toolbar.setContentInsetStartWithNavigation(0);
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setTitleMarginStart(20);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.actionbar_image);
        }
        resetActionBarTitle();
    }

    /**
     * Does nothing when there is no support action bar yet.
     */
    public void setActionBarTitle(String title){
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
        }
    }

    public void resetActionBarTitle(){
        setActionBarTitle(DeviceUtils.getInstance().getAppTitle());
    }

    /**
     * Precondition: the support action bar already exists, because this overload does not check
     * for null.
     */
    public void setActionBarTitle(int resid){
        getSupportActionBar().setTitle(resid);
    }

    /**
     * Keeps the menu so that updateVideoRecordingActionBar can look up items later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        _menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing when a subclass has no measurement view at the moment.
     */
    protected void invalidateMeasurementView(){
        IMeasurementView view = getMeasurementView();
        if (view != null){
            view.invalidateView();
        }
    }

    /**
     * Only activities that implement IGalleryRefresher react, by reloading their gallery once
     * storage access is granted.
     */
    protected void OnPermissionGranted(){
        if (this instanceof GallerySelectionDrawer.IGalleryRefresher){
            ((GallerySelectionDrawer.IGalleryRefresher)this).refreshGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int resCode, String[] perms, int[]result){
        super.onRequestPermissionsResult(resCode, perms, result);

        // Acts only for request code MY_PERMISSIONS_REQUEST and when the first permission was granted.
        if (resCode == DeviceUtils.MY_PERMISSIONS_REQUEST && perms.length >0 && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED){
            OnPermissionGranted();
        }
    }

    /**
     * Returns the action bar's new visibility, or false when there is no action bar. In
     * calibration-bar mode the bar is forced to show and a tap cannot hide it.
     */
    public boolean toggleActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (MeasurementStatus.CurrentMode == MeasurementType.CALIBRATION_BAR){
                showActionBar(true);
                return true;
            }
            else if (actionBar.isShowing()){
                showActionBar(false);
                return false;
            }
            else{
                showActionBar(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Precondition: the support action bar exists.
     */
    public void showActionBar(boolean show){
        if (show) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    /**
     * Only exact values 90, 180 and 270 get their own icon. Any other value, such as 45, -90 or
     * 360, falls back to the 0-degree icon.
     */
    protected int getRotationIconId(int degree) {
        int ret = R.drawable.ic_action_rotate_0;
        if (degree == 90) {
            ret = R.drawable.ic_action_rotate_90;
        }
        else if (degree == 180) {
            ret = R.drawable.ic_action_rotate_180;
        }
        else if (degree == 270) {
            ret = R.drawable.ic_action_rotate_270;
        }
        return ret;
    }

    /**
     * Reacting only to ACTION_DOWN makes one tap toggle the bar once. The other actions of the
     * gesture are returned unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            toggleActionBar();
            return true;
        }
        return false;
    }

    /**
     * Ids that processCommand does not handle go to the framework's default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (processCommand(item.getItemId())) return true;
        // Handle your other action bar items as you want
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the context is exactly the target class; a subclass of the target counts
     * as different. Otherwise it saves pending image edits and clears the image cache before
     * building the intent, and it does so even if the caller never starts the activity. SINGLE_TOP
     * together with REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
     * one.
     */
    public static Intent createActivityIntent(Context context, Class<?>cls) {
        if (context.getClass() == cls) {
            LMSLog.w("no need to re-launch\r\n");
            return null;
        }
        // saveImage acts on the context stored in DeviceUtils, not on the context passed in.
        saveImage(false);
        ImageDecoderCache.getInstance().clearAll();
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Leaving the live screen stops any running video recorder and refreshes the recording icons
     * before the switch.
     */
    protected void startNewActivity(Class<?>cls) {
        Intent i = createActivityIntent(this, cls);
        if (i != null) {
            if (this instanceof LiveActivity && getRecordingHelper() != null) {
                getRecordingHelper().stopVideoRecorder();
                updateVideoRecordingActionBar();
            }
            startActivity(i);
        }
    }

    /**
     * Can return null, so every caller in this file checks the result.
     */
    protected VideoRecordingHelper getRecordingHelper() {
        return DeviceUtils.getInstance().getVideoRecorder();
    }

    /**
     * Central command dispatcher. Both view ids and drawable resource ids are accepted, and
     * several commands match either kind. It returns true when the id was handled. Two clean-up
     * steps run before dispatch: clearing the select-all flag and discarding an unfinished angle.
     */
    public boolean processCommand(int id) {
        // Select-all state lasts only until the next command. Any other id, such as a tool change,
        // clears it.
        if (id != R.drawable.select_all && id != R.id.select_all) {
            MeasurementUtils.IS_SELECT_ALL = false;
        }
        // When a command other than the angle tool arrives, an angle that is the first selected
        // shape and is missing its second or third point gets removed. For example, placing one
        // angle point and then tapping the rectangle tool deletes that half-drawn angle.
        if (id != R.drawable.ic_action_angle) {
            DrawingModel drawingModel = MeasurementUtils.measurementContext.getDrawingModel();
            if (!drawingModel.getSelectedShapes().isEmpty()) {
                CustomShapeDrawable shp = drawingModel.getSelectedShapes().get(0);
                if (shp.measurementType() == MeasurementType.ANGLE) {
                    AngleDrawable angleDrawable = (AngleDrawable) shp;
                    if (angleDrawable.getThirdPoint() == null || angleDrawable.getSecondPoint() == null) {
                        List<CustomShapeDrawable> shapes = drawingModel.getShapes();
                        shapes.remove(angleDrawable);
                        invalidateMeasurementView();
                    }
                }
            }
        }
        // Live shapes are reloaded only when switching in from another mode. Tapping Live while
        // already live skips the reload.
        if (id == R.id.action_live) {
            if (MeasurementUtils.applicationMode != ApplicationMode.LIVE) {
                DrawingModel.getInstance().reloadLive();
                invalidateMeasurementView();
            }
            MeasurementUtils.applicationMode = ApplicationMode.LIVE;
            startNewActivity(LiveActivity.class);
            return true;
        } else if (id == R.id.action_gallery) {
            MeasurementUtils.applicationMode = ApplicationMode.GALLERY;
            startNewActivity(GalleryActivity.class);
            MeasurementUtils.measurementContext.getDrawingModel().setIsShowCalibrationModifyBar(false);
            return true;
        } else if (id == R.drawable.ic_action_edit) {
            onSelectMeasurementColor();
            return true;
        } else if (id == R.drawable.ic_font) {
            SelectedFont currentFont = MeasurementUtils.measurementContext.getCurrentSelectedFont();
            String typeFaceString = currentFont != null ? currentFont.getTypefaceString() : FontUtils.DefaultTypefaceString;
            boolean isBold = currentFont != null && currentFont.isBold();
            boolean isItalic = currentFont == null || currentFont.isItalic();
            boolean isUnderline = currentFont == null || currentFont.isUnderline();
            boolean isStrike = currentFont != null && currentFont.isStrikeThru();
            int fontSize = currentFont != null ? currentFont.getFontSize() : 29;

            int lineWidth = MeasurementUtils.measurementContext.getLineWidth();
            // The first open creates the popup anchored to the option tools spinner, and later
            // opens only push the current values into it. Each listener redraws and notifies the
            // host only when the context setter reports a change.
            if (_fontPicker == null) {
                View anchor = findViewById(R.id.spinnerOptionTools);;
                _fontPicker = new FontPickerPopUp(this, anchor, typeFaceString, isBold, isItalic, isUnderline, isStrike, fontSize, lineWidth, new IFontSelectedListener() {
                    @Override
                    public void onFontSelected(SelectedFont selectedFont) {
                        if (MeasurementUtils.measurementContext.setTextFont(selectedFont)) {
                            invalidateMeasurementView();
                            onMeasurementsUpdated();
                        }
                    }
                }, new ILineWidthSelectedListener() {
                    @Override
                    public void onLineWidthSelected(int width) {
                        if (MeasurementUtils.measurementContext.setLineWidth(width)) {
                            invalidateMeasurementView();
                            onMeasurementsUpdated();
                        }
                    }
                });
            }
            else {
                _fontPicker.updateSelectedFont(typeFaceString, isBold, isItalic, isUnderline, isStrike, fontSize, lineWidth);
            }
            _fontPicker.show();
            return true;
        } else if (id == R.drawable.ic_action_display_option) {
            onSelectDisplayOption();
            return true;
        } else if (id == R.drawable.ic_action_line) {
            createTool(MeasurementType.STRAIGHT, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_distance) {
            createTool(MeasurementType.DISTANCE_LINE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_arrow) {
            createTool(MeasurementType.ARROW, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_angle) {
            createTool(MeasurementType.ANGLE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_freehand) {
            createTool(MeasurementType.FREEHAND, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_rectangle) {
            createTool(MeasurementType.RECTANGLE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_picture) {
            createTool(MeasurementType.IMAGE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_ellipse) {
            createTool(MeasurementType.ELLIPSE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_circle) {
            createTool(MeasurementType.CIRCLE, touchListener);
            return true;
        } else if (id == R.drawable.ic_action_circle_radius) {
            createTool(MeasurementType.RADIUS_CIRCLE, touchListener);
            return true;
        } else if (id == R.id.action_selection || id == R.drawable.ic_action_select) {
            createTool(MeasurementType.SELECTION, touchListener);
            return true;
        } else if (id == R.drawable.select_all || id == R.id.select_all) {
            DrawingModel.getInstance().selectAllShapes();
            MeasurementUtils.IS_SELECT_ALL = true;
            invalidateMeasurementView();
            return true;
        } else if (id == R.drawable.ic_action_text) {
            createTool(MeasurementType.TEXT, touchListener);
            return true;
        } else if  (id == R.id.action_hand) {
            createTool(MeasurementType.NONE, touchListener);
            return true;
        } else if (id == R.id.action_delete || id == R.drawable.ic_action_delete) {
            createTool(MeasurementType.DELETE, touchListener);
            return true;
        } else if (id == R.id.action_imageprocess_hand) {
            ToggleWithIcon ipTool = (ToggleWithIcon) findViewById(R.id.action_imageprocess_hand);
            if (ipTool != null) {
                createTool(ipTool.isChecked() ? MeasurementType.NONE : MeasurementType.IMAGE_PROCESS, touchListener);
                return true;
            }
        } else if (id == R.drawable.gamma) {
            setImageProcessingMode(R.id.action_imagedit_gamma);
            return true;
        } else if (id == R.drawable.contrast) {
            setImageProcessingMode(R.id.action_imagedit_contrast);
            return true;
        } else if (id == R.drawable.editbrightness || id == R.drawable.brightness) {
            setImageProcessingMode(R.id.action_imagedit_brightness);
            return true;
        } else if (id == R.drawable.saturation) {
            setImageProcessingMode(R.id.action_imagedit_saturation);
            return true;
        } else if (id == R.drawable.ic_action_crop) {
            setImageProcessingMode(R.id.action_imagedit_crop);
            return true;
        } else if (id == R.drawable.ic_action_awb) {
            setImageProcessingMode(R.id.action_imagedit_awb_roi);
            return true;
        } else if (id == R.drawable.sharpness) {
            setImageProcessingMode(R.id.action_imagedit_sharpness);
            return true;
        } else if (id == R.id.action_imagedit_brightness || id == R.id.action_imagedit_contrast || id == R.id.action_imagedit_gamma || id == R.id.action_imagedit_saturation || id == R.id.action_imagedit_sharpness  || id == R.id.action_imagedit_crop || id == R.id.action_imagedit_awb_roi) {
            setImageProcessingMode(id);
            if (id == R.id.action_imagedit_awb_roi){
                updateAWBButtonStatus();
            }
            return true;
        }
        else if (id == R.id.toggle_video_capture) {
            if (getRecordingHelper() != null) {
                getRecordingHelper().setCaptureVideo(!getRecordingHelper().isCaptureVideo());
                updateVideoRecordingActionBar();
            }
        }

        return false;
    }

    /**
     * setChecked is posted to the toggle's own queue, so it runs after the current click handling
     * finishes rather than in the middle of it.
     */
    protected void updateAWBButtonStatus(){
        ToggleWithIcon ipTool = (ToggleWithIcon) findViewById(R.id.action_imagedit_awb_all);
        if (ipTool != null && ipTool.isChecked()) {
            ipTool.post(new Runnable() {
                @Override
                public void run() {
                    ipTool.setChecked(false);
                }
            });
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {}

    @Override
    public void onFontSelected(FontPickerDialog dialog) {
    }

    /**
     * Notifies the context stored in DeviceUtils, which may be a different object from this
     * activity, and only when that context implements MeasurementsHost.
     */
    protected void onMeasurementsUpdated() {
        if (DeviceUtils.getInstance().getContext() instanceof DrawingManager.MeasurementsHost) {
            DrawingManager.MeasurementsHost host = (DrawingManager.MeasurementsHost) DeviceUtils.getInstance().getContext();
            host.measurementsUpdated();
        }
    }

    /**
     * Empty here; subclasses can override it to show recording progress.
     */
    public void onVideoRecordingProgressUpdated(long time) {

    }

    /**
     * Static so that createActivityIntent can call it. The request reaches the DeviceUtils context
     * only when that context implements ISaveModifiedImage, and saveChecking is passed through
     * unchanged.
     */
    protected static void saveImage(boolean saveChecking) {
        if (DeviceUtils.getInstance().getContext() instanceof ISaveModifiedImage) {
            ISaveModifiedImage imageSaver = (ISaveModifiedImage) DeviceUtils.getInstance().getContext();
            imageSaver.saveModifiedImage(saveChecking);
        }
    }

    /**
     * The stored activity is compared with this one before this one is registered. Only when a
     * different activity was active are the cache cleared and the application mode set for this
     * subclass, and the live screen also reloads its drawings.
     */
    @Override
    protected void onResume(){
        LeicaAirActivityBase activityBase = DeviceUtils.getInstance().getActivity();
        if (activityBase != null && activityBase != this){
            ImageDecoderCache.getInstance().clearAll();
            if (this instanceof LiveActivity){
                MeasurementUtils.applicationMode = ApplicationMode.LIVE;
                DrawingModel.getInstance().reloadLive();
            }
            else if (this instanceof GalleryActivity){
                MeasurementUtils.applicationMode = ApplicationMode.GALLERY;
            }
        }
        DeviceUtils.getInstance(this);
        super.onResume();
    }
    /**
     * Runs only when Build.MODEL exactly matches one of two device names. It sets the top margin
     * in pixels by orientation, and leaves it unchanged when the orientation is neither portrait
     * nor landscape. Precondition: each button's layout params are LinearLayout params, otherwise
     * the cast throws.
     */
    protected void adjustImageEditIcon(MenuItem item){
        if (Build.MODEL.equals("Nexus 7") || Build.MODEL.equals("SM-T705")){
            ImageButton stillFormatButton = (ImageButton) this.getActionViewItem(item, R.id.action_stillformat);
            ImageButton imageEditResetButton = (ImageButton) this.getActionViewItem(item, R.id.action_imagedit_reset);
            ImageButton imageEditRotateButton = (ImageButton) this.getActionViewItem(item, R.id.action_imagedit_rotate);

            if (stillFormatButton != null){
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)stillFormatButton.getLayoutParams();
                // Landscape uses a top margin of 7. Portrait uses 10 for the still-format and
                // reset buttons and 14 for the rotate button below.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    lparams.setMargins(0,7,0,0);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    lparams.setMargins(0,10,0,0);
                }
                stillFormatButton.setLayoutParams(lparams);
            }
            if (imageEditResetButton != null){
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)imageEditResetButton.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    lparams.setMargins(0,7,0,0);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    lparams.setMargins(0,10,0,0);
                }
                imageEditResetButton.setLayoutParams(lparams);
            }
            if (imageEditRotateButton != null){
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)imageEditRotateButton.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    lparams.setMargins(0,7,0,0);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    lparams.setMargins(0,14,0,0);
                }
                imageEditRotateButton.setLayoutParams(lparams);
            }
        }
    }
    /**
     * Same device and orientation check as adjustImageEditIcon, applied to the select-all and
     * delete buttons with a landscape margin of 7 and a portrait margin of 14.
     */
    protected void adjustMeasurementIcon(MenuItem item){
        if (Build.MODEL.equals("Nexus 7") || Build.MODEL.equals("SM-T705")){

            ImageButton imageMeasurementSelectAllButton = (ImageButton) this.getActionViewItem(item, R.id.select_all);
            ImageButton imageMeasurementDeleteButton = (ImageButton) this.getActionViewItem(item, R.id.action_delete);
            if (imageMeasurementSelectAllButton != null){
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)imageMeasurementSelectAllButton.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    lparams.setMargins(0,7,0,0);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    lparams.setMargins(0,14,0,0);
                }
                imageMeasurementSelectAllButton.setLayoutParams(lparams);
            }

            if (imageMeasurementDeleteButton != null){
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)imageMeasurementDeleteButton.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    lparams.setMargins(0,7,0,0);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    lparams.setMargins(0,14,0,0);
                }
                imageMeasurementDeleteButton.setLayoutParams(lparams);
            }
        }
    }

    /**
     * Dispatches on the packet's command number, and unknown numbers are ignored. Toasts go
     * through runOnUiThread, so they work whichever thread delivers the packet. Most branches end
     * by marking the camera image as not blank, which shows the function menus again.
     */
    public void processNetworkMessage(int command, CommDataPacket packet){
        String cookie = "";
        int usertype = 0;
        JSONObject commandObj = null;
        switch (command){
            // Stores the cookie and the user type (2 when the field is missing) before asking
            // whether the client is logged in. On success it shows a toast and resets the camera
            // servers; on failure it shows the packet's "message" text.
            case 2: {
                    commandObj = packet.jsonObject;
                    cookie = JSONUtils.getString(commandObj, "cookie", "");
                    DeviceUtils.getInstance().getAirClassManager().getAirClassClient().setCookie(cookie);
                    usertype = JSONUtils.getInt(commandObj, "usertype", 2);
                    DeviceUtils.getInstance().getAirClassManager().setUseType(usertype);
                    final String user = JSONUtils.getString(commandObj, "user", "");
                    if (DeviceUtils.getInstance().getAirClassManager().isLogin()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showInfo(LeicaAirActivityBase.this, "Login successfully to " + user);
                                }
                            });
                            DeviceUtils.getInstance().resetCameraServer();
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showError(LeicaAirActivityBase.this, "Login failed: " + JSONUtils.getString(packet.jsonObject, "message", ""));
                            }
                        });
                    }
                    setCameraImageStatus(false);
                }
                break;
            // Rebuilds the camera server list from "online-users". Only entries whose usertype is
            // 1 become servers: names that isDemoCamera accepts get a demo stub, and the rest get
            // a network camera server built from their "version" object.
            case 6:
                try {
                    DeviceUtils.getInstance().resetCameraServer();
                    JSONArray userArray = JSONUtils.getJSONArray(packet.jsonObject, "online-users", null);
                    int userCount = userArray != null ? userArray.length() : 0;
                    if (userArray != null && userCount > 0) {
                        // Locks this activity while the list is rebuilt, so it does not interleave
                        // with other code that synchronizes on the same activity.
                        synchronized (this) {
                            for (int i = 0; i < userCount; i++) {
                                JSONObject user = userArray.getJSONObject(i);
                                int type = JSONUtils.getInt(user, "usertype", 0);
                                if (type == 1) {
                                    CameraServerBase svr = null;
                                    String name = JSONUtils.getString(user, "user", "");
                                    if (isDemoCamera(name)) {
                                        svr = new DemoCameraStub(DeviceUtils.getInstance().getDemoCamera());
                                        ((DemoCameraStub)svr).setServerName(name);
                                    } else {
                                        // The info starts out blank and is filled from the entry's
                                        // "version" object. A missing object yields an empty JSON
                                        // object.
                                        CameraServerInfo info = new CameraServerInfo("", "", "", "/");
                                        JSONObject json = JSONUtils.getJSONObject(user, "version", new JSONObject());
                                        info.handleJsonResolver(json.toString());
                                        svr = BonjourCameraServer.createBonjourCamera(info);
                                    }
                                    if (svr != null) {
                                        DeviceUtils.getInstance().addCameraServer(svr);
                                        svr.enumCameras();
                                    }
                                }
                            }
                        }
                        // Selects the first server only when the array had entries. With no online
                        // users the list stays reset and nothing is selected.
                        DeviceUtils.getInstance().setCameraServer(0);
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
                break;
            // Deselects the camera server (-1), clears live measurements, hides the expanded menu
            // item, empties the cookie and shows the black image from AirClassManager in the live
            // viewer.
            case 3: {
                    String locked = "";
                    DeviceUtils.getInstance().setCameraServer(-1);
                    DeviceUtils.getInstance().clearLiveMeasurements();
                    showHideMenuItem(false);
                    DeviceUtils.getInstance().getAirClassManager().getAirClassClient().setCookie(locked);
                    DeviceUtils.getInstance().getLiveImageViewer().setImageBitmap(DeviceUtils.getInstance().getAirClassManager().getBlackImage());
                    DeviceUtils.getInstance().getAirClassManager().setBlack(true);
                    setCameraImageStatus(false);
                }
                break;
            // Acts only when classroom mode is enabled and the packet arrived over UDP. The host
            // name falls back to the sender's address. A missing "port" throws, which also skips
            // the setCameraImageStatus call.
            case 14:
                try {
                    if (AirClassManager.isClassroomEnabled()){
                        if (packet instanceof UdpUtils.UdpDataPacket) {
                            String address = ((UdpUtils.UdpDataPacket) packet).packet.getAddress().getHostAddress();
                            String hostName = JSONUtils.getString(packet.jsonObject, "hostname", address);
                            BonjourDiscovery bonjourDiscovery = (BonjourDiscovery) DeviceUtils.getInstance().getBonjourDiscoveryAirTeach();
                            bonjourDiscovery.onServiceDiscovered(BonjourDiscovery.AirTeachTcpServiceType, hostName,
                                    address, packet.jsonObject.getInt("port"));
                        }
                    }
                    setCameraImageStatus(false);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            // Registers a discovered service under the UDP sender's address, and skips it when no
            // discovery object exists.
            case 11: {
                    if (packet instanceof UdpUtils.UdpDataPacket) {
                        BonjourDiscovery bonjourDiscovery = (BonjourDiscovery)DeviceUtils.getInstance().getBonjourDiscovery();
                        if (bonjourDiscovery != null) {
                            DatagramPacket udpPacket = ((UdpUtils.UdpDataPacket) packet).packet;
                            bonjourDiscovery.addServiceByAddress(udpPacket.getAddress(), packet.jsonObject);
                        }
                    }
                    setCameraImageStatus(false);
                }
                break;
            // Applies only when the current server is a demo stub whose name equals "from"
            // ignoring case; for example, "demo camera 1" matches a server named "Demo Camera 1".
            // When the packet omits them, left and top default to 0 and width and height to -1.
            case 18: {
                    if (DeviceUtils.getInstance().getCameraServer() instanceof DemoCameraStub) {
                        DemoCameraStub demoCameraStub = (DemoCameraStub) DeviceUtils.getInstance().getCameraServer();
                        String commFrom = JSONUtils.getString(packet.jsonObject, "from", "");
                        if (demoCameraStub.getServerName().compareToIgnoreCase(commFrom) == 0) {
                            String commimg = JSONUtils.getString(packet.jsonObject, "to", "");
                            int pleft = JSONUtils.getInt(packet.jsonObject, "left", 0);
                            int ptop = JSONUtils.getInt(packet.jsonObject, "top", 0);
                            int pwidth = JSONUtils.getInt(packet.jsonObject, "width", -1);
                            int pheight = JSONUtils.getInt(packet.jsonObject, "height", -1);
                            demoCameraStub.setServerCameraImage(commimg, ptop, pleft, pwidth, pheight);
                        }
                    }
                }
                break;
            // Switches to the server described in the packet's "version" object. The old server's
            // name is read before resetCameraServer runs, so it can be compared with the new one.
            // The menus are shown before parsing, so a missing "version" leaves them visible while
            // skipping the switch.
            case 7:
                try{
                    CameraServerInfo currentServerInfo = null;
                    ICameraServer currentServer = DeviceUtils.getInstance().getCameraServer();
                    // With no current server the old name is empty, and it then matches only a new
                    // server whose name is also empty.
                    String oldName = currentServer != null ? currentServer.getServerName() : "";
                    showHideMenuItem(true);
                    setCameraImageStatus(false);
                    currentServerInfo = new CameraServerInfo("", "", "", "/");
                    JSONObject json = packet.jsonObject.getJSONObject("version");
                    currentServerInfo.handleJsonResolver(json.toString());
                    DeviceUtils.getInstance().resetCameraServer();

                    boolean isDemoCamera = isDemoCamera(currentServerInfo);
                    // A case-insensitive name match keeps a copy of the current shapes for
                    // reloading. Any other name clears live measurements, so drawings survive only
                    // a reconnect to the same camera.
                    _needToLoadLiveMeasurement = oldName.compareToIgnoreCase(currentServerInfo.getName()) == 0;
                    if (_needToLoadLiveMeasurement) {
                        _liveShapes = new ArrayList<CustomShapeDrawable>();
                        _liveShapes.addAll(DrawingModel.getInstance().getShapes());
                    } else {
                        DeviceUtils.getInstance().clearLiveMeasurements();
                        _liveShapes = null;
                    }

                    // Stops the previous server's preview before the replacement is created.
                    if (currentServer != null) {
                        currentServer.stopPreview();
                    }

                    // The network camera factory can return null, and in that case no server is
                    // added.
                    ICameraServer server = isDemoCamera ? new DemoCameraStub(DeviceUtils.getInstance().getDemoCamera()) : BonjourCameraServer.createBonjourCamera(currentServerInfo);
                    if (server != null) {
                        DeviceUtils.getInstance().addCameraServer(server);
                        // Only a non-demo server with a logged-in client records its name and
                        // starts previewing. A demo stub just gets its name and enumerates its
                        // cameras.
                        if (!isDemoCamera && DeviceUtils.getInstance().getAirClassManager().isLogin())
                            DeviceUtils.getInstance().getAirClassManager().setCurrentCameraName(server.getServerName());
                        if (isDemoCamera) {
                            ((DemoCameraStub) server).setServerName(currentServerInfo.getName());
                            server.enumCameras();
                        }
                        else if (DeviceUtils.getInstance().getAirClassManager().isLogin()) {
                            server.enumCameras();
                            server.startPreview();
                        }
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
                break;
            // The heartbeat timestamp updates before the flag is read, whatever the flag is. The
            // reply is built from the same command number: flag 0 gets flag 1 and turns on
            // heartbeat monitoring, flag 3 gets flag 4, and a flag such as 2 gets no reply.
            case 23:
                try{
                    DeviceUtils.getInstance().getAirClassManager().updateHeartBeat();
                    setCameraImageStatus(false);
                    int flag = JSONUtils.getInt(packet.jsonObject, "flag", 0);
                    JSONObject replyObj = null;
                    JSONObject commandReply = CommunicationUtils.createCommandObject(command);
                    // only flags 0 and 3 are answered
                    if (flag == 0) {
                        commandReply.put("flag", 1);
                        DeviceUtils.getInstance().getAirClassManager().enableHeartBeatMonitoring(true);
                        replyObj = commandReply;
                    } else if (flag == 3) {
                        commandReply.put("flag", 4);
                        replyObj = commandReply;
                    }
                    if (replyObj != null) {
                        DeviceUtils.getInstance().getAirClassManager().getAirClassClient().sendMessage(replyObj, false);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Stores the blank state in AirClassManager and shows the function menus only while the image
     * is not blank.
     */
    protected void setCameraImageStatus(boolean isBlank){
        DeviceUtils.getInstance().getAirClassManager().setBlank(isBlank);
        setFunctionButtonVisibility(!isBlank);
    }

    /**
     * Runs on the UI thread of the activity registered in DeviceUtils, yet changes this instance's
     * menu fields. Hiding also collapses the expanded action view.
     */
    public void setFunctionButtonVisibility(final boolean isShown){
        DeviceUtils.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each menu item is null-checked because subclasses may not have assigned it.
                if (_calibrationMenu != null) {
                    _calibrationMenu.setVisible(isShown);
                }
                if (_measurementMenu != null) {
                    _measurementMenu.setVisible(isShown);
                }
                if (_cameraControlMenu != null) {
                    _cameraControlMenu.setVisible(isShown);
                }
                if (!isShown){
                    collapseActionMenu(_calibrationMenu);
                    collapseActionMenu(_measurementMenu);
                    collapseActionMenu(_cameraControlMenu);
                }
            }
        });
    }

    /**
     * A null info counts as a demo camera.
     */
    protected static boolean isDemoCamera(CameraServerInfo camera){
        return camera == null || isDemoCamera(camera.getName());
    }

    /**
     * The prefix check is case-sensitive: "Demo Camera 2" matches, "demo camera 2" does not. An
     * empty name also counts as demo.
     */
    protected static boolean isDemoCamera(String name){
        return StringUtils.isEmpty(name) || name.startsWith("Demo Camera");
    }

    /**
     * Entry point for raw packets. It ignores packets without a JSON body or that fail
     * isValidCommandObject, and a missing "commandID" is logged through the JSONException.
     */
    public void processNetworkMessage(CommDataPacket dataPacket){
        if (dataPacket != null && dataPacket.jsonObject != null &&
                CommunicationUtils.isValidCommandObject(dataPacket.jsonObject)){
            try {
                int command = dataPacket.jsonObject.getInt("commandID");
                processNetworkMessage(command, dataPacket);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * android.R.id.content is the frame that holds the activity's layout.
     */
    protected View getRootView() {
        int id = android.R.id.content;
        return findViewById(id);
    }

    /**
     * Recording counts as active when the recorder is enabled or already capturing, and while it
     * does, the camera and calibration controls are hidden. The capture icon shows the stop icon
     * in video mode while recording, the recording icon in video mode while idle, and the
     * still-capture icon outside video mode.
     */
    public void updateVideoRecordingActionBar() {
        if (_menu != null) {
            VideoRecordingHelper recordingHelper = getRecordingHelper();
            boolean isCapture = recordingHelper != null && recordingHelper.isCaptureVideo();
            boolean isRecordingVideo = recordingHelper != null && recordingHelper.isVideoRecordingEnabled();
            boolean isCapturing = recordingHelper != null && recordingHelper.isCapturingVideo();
            boolean isVideoRecording = isRecordingVideo || isCapturing;
            if (_cameraControlMenu != null) {
                setCameraControlVisibility(_cameraControlMenu, !isVideoRecording);
            }
            showHideCalibrationActionControl(!isVideoRecording);
            MenuItem toggleVideoCapture = _menu.findItem(R.id.toggle_video_capture);
            if (toggleVideoCapture != null) {
                toggleVideoCapture.setChecked(isCapture);
                toggleVideoCapture.setIcon(isCapture ? R.drawable.ic_action_video : R.drawable.ic_action_photo);
            }
            MenuItem captureImage = _menu.findItem(R.id.captureImage);
            if (captureImage != null) {
                int icon = isCapture ?
                        (isVideoRecording ? R.drawable.ic_action_video_stop : R.drawable.ic_action_recording) : R.drawable.ic_action_capture;
                captureImage.setIcon(icon);
            }
        }
    }

    /**
     * Empty here; subclasses decide how the camera control menu reacts.
     */
    protected void setCameraControlVisibility(MenuItem _cameraControlMenu, boolean enabled) {
    }

    /**
     * A blank image or an unknown camera forces the measurement controls hidden, whatever the
     * caller asked for.
     */
    protected void showHideMeasurementActionControl(boolean isMeasurementMode){
        if (DeviceUtils.getInstance().getAirClassManager().isBlank() || DeviceUtils.getInstance().isUnknownCamera()) isMeasurementMode = false;
        showHideActionControl(_measurementMenu, R.id.action_hand, isMeasurementMode);
        showHideActionControl(_measurementMenu, R.id.action_selection, isMeasurementMode);
        showHideActionControl(_measurementMenu, R.id.action_delete, isMeasurementMode);
        showHideActionControl(_measurementMenu, R.id.spinnerLineTools, isMeasurementMode);
        showHideActionControl(_measurementMenu, R.id.spinnerShapeTools, isMeasurementMode);
        showHideActionControl(_measurementMenu, R.id.spinnerOptionTools, isMeasurementMode);
    }

    /**
     * The list ends with the current _imageProcessingMode id, which may repeat a control already
     * listed; setting its visibility twice gives the same result.
     */
    protected void showHideCameraActionControl(boolean isCameraMode){
        if (DeviceUtils.getInstance().getAirClassManager().isBlank() || DeviceUtils.getInstance().isUnknownCamera()) isCameraMode = false;
        if (_cameraControlMenu != null){
            showHideActionControl(_cameraControlMenu, R.id.action_imageprocess_hand, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_flipVert, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_flipHor, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_rotate, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_ae, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_brightness, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_gamma, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_contrast, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_awb_all, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_awb_roi, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_saturation, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_sharpness, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_imagedit_reset, isCameraMode);
            showHideActionControl(_cameraControlMenu, R.id.action_stillformat, isCameraMode);
            showHideActionControl(_cameraControlMenu, _imageProcessingMode, isCameraMode);
        }
    }

    /**
     * A blank image or an unknown camera forces the calibration edit control hidden.
     */
    protected void showHideCalibrationActionControl(boolean isCalibrationEnabled){
        if (DeviceUtils.getInstance().getAirClassManager().isBlank() || DeviceUtils.getInstance().isUnknownCamera()) isCalibrationEnabled = false;
        showHideActionControl(_calibrationMenu, R.id.action_edit_calibration, isCalibrationEnabled);
    }

    /**
     * Looks the control up inside the item's action view and does nothing if it is absent. GONE
     * also frees its layout space. In lite mode, ids in CamHardwareControls stay hidden even when
     * isVisible is true.
     */
    protected void showHideActionControl(MenuItem item, int id, boolean isVisible){
        if (item != null) {
            View v = this.getActionViewItem(item, id);
            if (v != null) {
                if (DeviceUtils.getInstance().isLiteMode()){
                    if (CamHardwareControls.contains(id))
                        isVisible = false;
                }
                v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Handles the result of picking a picture for an image shape. Only the first selected shape is
     * considered, and only when it is an ImageDrawable. Any exception in this block is logged
     * rather than thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getSelectedShapes();
            if (shapes.size() > 0) {
                CustomShapeDrawable shp = shapes.get(0);
                if (!(shp instanceof ImageDrawable)) {
                    return;
                }
                ImageDrawable shpImg = (ImageDrawable) shp;
                // On cancel, a placeholder that has no image yet is deleted and the selection tool
                // becomes active. A cancel on a shape that already has an image leaves it
                // untouched.
                if (resultCode == RESULT_CANCELED) {
                    if (StringUtils.isEmpty(shpImg.getImagePath())) {
                        processCommand(R.id.action_selection);
                        highlightActionButton(_measurementMenu, R.id.action_selection);
                        shpImg.setShapeSelected(true);
                        DrawingModel.getInstance().deleteSelectedShapes();
                        DrawingModel.getInstance().resetSelectShape();
                    }
                } else if (resultCode == RESULT_OK) {
                    // On success without a path, the placeholder is deleted and a toast is shown.
                    String resPath = data.getStringExtra("RESULT_PATH");
                    if (StringUtils.isEmpty(resPath)) {
                        shpImg.setShapeSelected(true);
                        DrawingModel.getInstance().deleteSelectedShapes();
                        Toast.makeText(this, "Unable to insert image", Toast.LENGTH_SHORT).show();
                    } else {
                        // The shape stores the path of a copy inside the app's folder, not the
                        // picked file's path.
                        String inputName = ImageFileUtils.copyImageToInternalFolder(resPath);
                        shpImg.setImagePath(inputName);
                        shpImg.setShapeSelected(false);
                        onMeasurementsUpdated();
                        invalidateMeasurementView();
                        processCommand(R.id.action_selection);
                        highlightActionButton(_measurementMenu, R.id.action_selection);
                        Log.w("path of gallery image", resPath);
                    }
                }
            }
        }
        catch (Exception e){
            LMSLog.e(e.toString());
        }

    }

    /**
     * Unknown ids fall back to the brightness icon. For example, the horizontal flip id maps to
     * ic_action_send, and any id not listed here returns editbrightness.
     */
    protected static int getProcessIndicatorIcon(int id) {
        int res = R.drawable.editbrightness;
        if (id == R.id.action_imagedit_brightness) {
            res = R.drawable.editbrightness;
        } else if (id == R.id.action_imagedit_exposure) {
            res = R.drawable.exposure;
        } else if (id == R.id.action_imagedit_gain) {
            res = R.drawable.gain;
        } else if (id == R.id.action_imagedit_contrast) {
            res = R.drawable.contrast;
        } else if (id == R.id.action_imagedit_gamma) {
            res = R.drawable.gamma;
        } else if (id == R.id.action_imagedit_saturation) {
            res = R.drawable.saturation;
        } else if (id == R.id.action_imagedit_sharpness) {
            res = R.drawable.sharpness;
        } else if (id == R.id.action_imagedit_flipHor) {
            res = R.drawable.ic_action_send;
        } else if (id == R.id.action_imagedit_flipVert) {
            res = R.drawable.ic_action_vert;
        } else if (id == R.id.action_imagedit_rotate) {
            res = R.drawable.ic_action_rotate_left;
        } else if (id == R.id.action_imagedit_awb_roi) {
            res = R.drawable.ic_action_awb;
        } else if (id == R.id.action_imagedit_crop) {
            res = R.drawable.ic_action_crop;
        }
        return res;
    }

    protected void setImageProcessingMode(int id) {
        _imageProcessingMode = id;
    }

    /**
     * Only top-level menu items whose action view is a ViewGroup are wired. Each one gets this
     * activity as its expand listener, and its view tree is then walked.
     */
    protected void registerCustomerViewAction(Menu menu) {
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem menuItem = menu.getItem(i);
            View view = menuItem.getActionView();
            if (view != null && view instanceof ViewGroup) {
                MenuItemCompat.setOnActionExpandListener(menuItem, this);
                registerCustomerViewAction((ViewGroup)view);
            }
        }
    }

    /**
     * Toggle group excluded views get a plain click listener. Other ToggleButtons and
     * SpinnerToggleIcons at this level form one ToggleGroup. Plain buttons get a click listener,
     * and nested groups are walked recursively, each forming a group of its own.
     */
    protected void registerCustomerViewAction(ViewGroup viewGroup) {
        List<Checkable> toggleButtons = new ArrayList();
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = viewGroup.getChildAt(i);
            // The excluded checks must come before the general toggle branch, otherwise excluded
            // spinners would join the group.
            if (v instanceof ToggleWithIcon && ((ToggleWithIcon)v).isExcludedFromGroup()) {
                v.setOnClickListener(this);
            }
            else if (v instanceof SpinnerToggleIcon && ((SpinnerToggleIcon)v).isExcludedFromGroup()) {
                ((SpinnerToggleIcon)v).setToogleClickListener(this);
            }
            else if (v instanceof ToggleButton || v instanceof SpinnerToggleIcon) {
                toggleButtons.add((Checkable) v);
            } else if (v instanceof ImageButton || v instanceof Button) {
                v.setOnClickListener(this);
            }
            else if (v instanceof ViewGroup) {
                registerCustomerViewAction((ViewGroup) v);
            }
        }
        // Nested calls run inside the loop, before this level builds its group. So when this level
        // has toggles, its group's list is the last one written to spinnerToggleButtons.
        if (!toggleButtons.isEmpty()) {
            Checkable[] buttons = new Checkable[toggleButtons.size()];
            toggleButtons.toArray(buttons);
            ToggleGroup group = new ToggleGroup(buttons);
            group.addClickListener(this);
            spinnerToggleButtons = group.spinnerToggleButtons();
        }
    }

    /**
     * Any view id that processCommand does not handle toggles the action bar instead.
     */
    @Override
    public void onClick(View view) {
        if (!processCommand(view.getId())) {
            toggleActionBar();
        }
    }

    /**
     * Each flag comes from currentDisplayOption, with the context's option as a fallback when that
     * method returns null; the base version always returns an object. In live mode the scale bar
     * flag and color always come from the context.
     */
    public void onSelectDisplayOption() {
        DisplayOption currentDisplayOption = currentDisplayOption();
        boolean isRectangleShowSize = currentDisplayOption != null ? currentDisplayOption.getIsRectangleShowSize() : getDisplayOption().getIsRectangleShowSize();
        boolean isRectangleShowArea = currentDisplayOption != null ? currentDisplayOption.getIsRectangleShowArea() : getDisplayOption().getIsRectangleShowArea();
        boolean isEllipseCircleShowSize = currentDisplayOption != null ? currentDisplayOption.getIsEllipseCircleShowSize() : getDisplayOption().getIsEllipseCircleShowSize();
        boolean isEllipseCircleShowArea = currentDisplayOption != null ? currentDisplayOption.getIsEllipseCircleShowArea() : getDisplayOption().getIsEllipseCircleShowArea();
        boolean isLineShowSize = currentDisplayOption != null ? currentDisplayOption.getIsLineShowSize() : getDisplayOption().getIsLineShowSize();
        boolean isAngleShowSize = currentDisplayOption != null ? currentDisplayOption.getIsAngleShowSize() : getDisplayOption().getIsAngleShowSize();
        boolean isShowScaleBar = (MeasurementUtils.applicationMode == ApplicationMode.LIVE || currentDisplayOption == null) ? getDisplayOption().getIsShowScaleBar() : currentDisplayOption.getIsShowScaleBar();
        boolean isShowFps = currentDisplayOption != null ? currentDisplayOption.getIsShowFps() : getDisplayOption().getIsShowFps();
        boolean isAnnotation = MeasurementUtils.measurementContext.getDisplayOption().getIsShowAnnotation();
        // Sets the scale bar in the drawing model before the popup opens, and only while
        // measurement mode is on.
        DrawingModel.getInstance().setIsShowScaleBar(MeasurementUtils.measurementContext.getIsInMeasurementMode() && isShowScaleBar);

        int color = (MeasurementUtils.applicationMode == ApplicationMode.LIVE || currentDisplayOption == null) ? getDisplayOption().getScaleBarColor() : currentDisplayOption.getScaleBarColor();
        boolean calibrationStatus = MeasurementUtils.applicationMode == ApplicationMode.LIVE ? MeasurementUtils.measurementContext.hasCalibration() : MeasurementUtils.measurementContext.getDrawingModel().hasCalibration();
        int decimalPlace = currentDisplayOption != null ? currentDisplayOption.getDecimalPlace() : getDisplayOption().getDecimalPlace();
        // The popup is created only if the anchor view exists; otherwise nothing is shown. An
        // existing popup is refreshed with the current display option and the calibration status.
        if (_displayOptionPopUp == null) {
            View anchor = findViewById(R.id.spinnerOptionTools);
            if (anchor != null) {
                _displayOptionPopUp = new DisplayOptionPopUp(this, anchor, isAngleShowSize, isLineShowSize, isRectangleShowArea, isRectangleShowSize, isEllipseCircleShowArea, isEllipseCircleShowSize, isAnnotation, isShowScaleBar, isShowFps, color, decimalPlace, calibrationStatus, new IDisplayOptionListener() {
                    @Override
                    public void onDisplayOptionSelected(DisplayOption displayOption) {
                        if (MeasurementUtils.measurementContext.setMeasurementDisplayOption(displayOption)) {
                            invalidateMeasurementView();
                            onMeasurementsUpdated();
                        }
                    }
                });
            }
        }
        else {
            _displayOptionPopUp.UpdateDisplayOption(currentDisplayOption, calibrationStatus);
        }
        if (_displayOptionPopUp != null) {
            _displayOptionPopUp.show();
        }
    }

    /**
     * Uses the colors of the last selected shape, or the context's colors when nothing is
     * selected, and feeds them to the lazily created color popup.
     */
    public void onSelectMeasurementColor() {
        SelectedColor selectedColor = currentMeasurementBackgroundColor();
        int lineColor = selectedColor != null ? selectedColor.getLineColor() : getSelectedColor().getLineColor();
        int backgroundColor = selectedColor != null ? selectedColor.getBackgroundColor() : getSelectedColor().getBackgroundColor();
        int textColor = selectedColor != null ? selectedColor.getTextColor() : getSelectedColor().getTextColor();
        int textBackgroundColor = selectedColor != null ? selectedColor.getTextBackgroundColor() : getSelectedColor().getTextBackgroundColor();

        if (_colorPickerPopUp == null) {
            View anchor = findViewById(R.id.spinnerOptionTools);
            _colorPickerPopUp = new ColorPickerPopUp(this, anchor, lineColor, textColor,
                    backgroundColor, textBackgroundColor, new IColorSelectedListener() {
                @Override
                public void onColorSelected(int color, ColorState colorMode) {
                    if (MeasurementUtils.measurementContext.setMeasurementColor(color, colorMode)) {
                        invalidateMeasurementView();
                        onMeasurementsUpdated();
                    }
                }
            });
        }
        else {
            _colorPickerPopUp.updateColorSelection(lineColor, textColor, backgroundColor, textBackgroundColor);
        }
        _colorPickerPopUp.show();
    }

    /**
     * Acts on the item recorded in _expandedMenuItem, collapsing it only when its action view is
     * expanded.
     */
    void collapseActionMenu(MenuItem menuItem) {
        if (_expandedMenuItem != null && _expandedMenuItem.isActionViewExpanded()) {
            MenuItemCompat.collapseActionView(_expandedMenuItem);
        }
    }
    /**
     * Collapsing the previous item first keeps only one action view open at a time. Returning true
     * lets the expansion go ahead.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        collapseActionMenu(_expandedMenuItem);
        this._expandedMenuItem = item;
        if (_expandedMenuItem != null) {
            onActionItemsExpanded(_expandedMenuItem);
        }
        return true;
    }

    /**
     * Empty here; subclasses react to an expanded action item.
     */
    protected void onActionItemsExpanded(MenuItem item) {

    }

    /**
     * Changes only the currently tracked expanded item, and does so on the UI thread.
     */
    public void showHideMenuItem(final boolean isShow){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_expandedMenuItem != null) {
                    _expandedMenuItem.setVisible(isShow);
                }
            }
        });
    }

    /**
     * Enables icons in the menu before it is displayed.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        enableIconForMenu(menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Uses reflection on a menu whose class is named MenuBuilder. A missing method is only logged,
     * while any other reflection failure is rethrown and stops the menu from opening.
     */
    public void enableIconForMenu(Menu menu){
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")){
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch(NoSuchMethodException e){
                LMSLog.e("onMenuOpened" + e);
            }
            catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only when the tracked item has this id and its action view is expanded right now.
     */
    protected boolean isActionViewExpanded(int id) {
        return _expandedMenuItem != null && _expandedMenuItem.getItemId() == id && _expandedMenuItem.isActionViewExpanded();
    }

    /**
     * Empty here; subclasses react to a collapsed action item.
     */
    protected void onActionItemsCollapsed(MenuItem item) {

    }

    /**
     * Returning true lets the collapse go ahead.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        onActionItemsCollapsed(item);
        return true;
    }

    /**
     * Searches only inside the item's action view, and returns null for a null item or an item
     * without an action view.
     */
    protected View getActionViewItem(MenuItem item, int id) {
        View v = item != null ? item.getActionView() : null;
        return v != null ? v.findViewById(id) : null;
    }
    /**
     * Precondition: the found view is a ToggleWithIcon, otherwise the cast throws. An excluded
     * toggle is set directly. A grouped toggle is clicked instead, so the group's listener and
     * this activity's onClick run and call processCommand with that id.
     */
    protected void highlightActionButton(MenuItem item, int id, boolean isSelected) {
        ToggleWithIcon toggle = (ToggleWithIcon) getActionViewItem(item, id);
        if (toggle != null) {
            if (toggle.isExcludedFromGroup()) {
                toggle.setChecked(isSelected);
            }
            else {
                toggle.performClick();
            }
        }
    }
    protected void highlightActionButton(MenuItem item, int id) {
        highlightActionButton(item, id, true);
    }

    /**
     * Starts from the global display flags and the scale bar settings, then applies the per-shape
     * flags of the selected shape with the highest index. The scan runs from the end of the list
     * and returns at the first match. For a list of [selected rectangle, selected circle], the
     * circle's size and area flags are used.
     */
    protected DisplayOption currentDisplayOption() {
        List<CustomShapeDrawable> shapes = DrawingModel.getInstance().getShapes();
        DisplayOption displayOption = new DisplayOption();
        displayOption.setIsShowAnnotation(DrawingModel.getInstance().getIsShowAnnotation());
        displayOption.setIsShowScaleBar(DrawingModel.getInstance().getIsShowScaleBar());
        displayOption.setIsShowFps(DeviceUtils.getInstance().getIsShowFps());
        displayOption.setScaleBarColor(DrawingModel.getInstance().getScaleBarColor());
        displayOption.setIsLineShowSize(MeasurementUtils.measurementContext.getDisplayOption().getIsLineShowSize());
        displayOption.setIsAngleShowSize(MeasurementUtils.measurementContext.getDisplayOption().getIsAngleShowSize());
        displayOption.setIsRectangleShowSize(MeasurementUtils.measurementContext.getDisplayOption().getIsRectangleShowSize());
        displayOption.setIsRectangleShowArea(MeasurementUtils.measurementContext.getDisplayOption().getIsRectangleShowArea());
        displayOption.setIsEllipseCircleShowArea(MeasurementUtils.measurementContext.getDisplayOption().getIsEllipseCircleShowArea());
        displayOption.setIsEllipseCircleShowSize(MeasurementUtils.measurementContext.getDisplayOption().getIsEllipseCircleShowSize());
        displayOption.setDecimalPlace(MeasurementUtils.measurementContext.getDisplayOption().getDecimalPlace());
        for (int i = shapes.size() - 1; i >= 0; i--) {
            CustomShapeDrawable shape = shapes.get(i);
            if (shape.isShapeSelected()) {
                MeasurementType type = shape.measurementType();
                switch (type) {
                    case RECTANGLE:
                        displayOption.setIsRectangleShowSize(shape.is_isShowSize());
                        displayOption.setIsRectangleShowArea(shape.is_isShowArea());
                        break;
                    case DISTANCE_LINE:
                        displayOption.setIsLineShowSize(shape.is_isShowSize());
                        break;
                    case CIRCLE:
                    case RADIUS_CIRCLE:
                    case ELLIPSE:
                        displayOption.setIsEllipseCircleShowArea(shape.is_isShowArea());
                        displayOption.setIsEllipseCircleShowSize(shape.is_isShowSize());
                        break;
                    case ANGLE:
                        displayOption.setIsAngleShowSize(((AngleDrawable) shape).is_isShowSize());
                        break;
                    // A selected scale bar contributes only its color.
                    case SCALEBAR:
                        displayOption.setScaleBarColor(shape.getStrokePaintColor());
                        break;
                }
                return displayOption;
            }
        }
        return displayOption;
    }

    /**
     * Takes the line and background colors and alphas from the selected shape with the highest
     * index. It returns null when nothing is selected, and callers then fall back to
     * getSelectedColor.
     */
    SelectedColor currentMeasurementBackgroundColor() {
        List<CustomShapeDrawable> drawableList = DrawingModel.getInstance().getShapes();
        for (int i = drawableList.size() - 1; i >= 0; i--) {
            CustomShapeDrawable shape = drawableList.get(i);
            if (shape.isShapeSelected()) {
                SelectedColor selectedColor = new SelectedColor();
                selectedColor.setLineColor(shape.getStrokePaintColor());
                selectedColor.setBackgroundColor(shape.getBackgroundColor());
                selectedColor.setLineAlpha(shape.getStrokePaintAlpha());
                selectedColor.setBackgroundAlpha(shape.getBackgroundAlpha());
                return selectedColor;
            }
        }
        return null;
    }

    SelectedColor getSelectedColor() {
        return MeasurementUtils.measurementContext.getSelectedColor();
    }

    protected DisplayOption getDisplayOption() {
        return MeasurementUtils.measurementContext.getDisplayOption();
    }

    /**
     * Set through updateShareFile. It must hold a path before startShareIntent runs, because the
     * merge reads it.
     */
    protected String shareFileUri;
    protected void updateShareFile(String fileUri){
        shareFileUri = fileUri;
    }
    /**
     * Merges the measurements into an image file, makes it readable by all, and shares it through
     * a chooser. The chooser starts only when the given context is an Activity; otherwise the
     * share is just logged.
     */
    protected void startShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Log.println(Log.DEBUG, "share uri", shareFileUri);
        File shareFile = new File(DrawingModel.getInstance().mergeMeasurements(this, shareFileUri, true));
        shareFile.setReadable(true, false);
        // The authority is the package name plus ".provider", which must match the FileProvider
        // declared in the manifest or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", shareFile);
        // The read grant lets the receiving app open the content URI without holding storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri,"image/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.CapturedImages));
        String appTitle = DeviceUtils.getInstance().getAppTitle();
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.ImageCreatedBy_), appTitle));
        Intent chooserIntent = Intent.createChooser(intent, "Share via");

        if (context instanceof Activity) {
            context.startActivity(chooserIntent);
        } else {
            Log.e("LeicaAirActivityBase", "Context is not an Activity");
        }
    }

}
