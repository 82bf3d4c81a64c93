/*
 * Shows the gallery's images and videos full screen in a swipeable pager, and lets the user
 * rotate, flip, crop and tune brightness, contrast, gamma, saturation and sharpness of the current
 * image, or edit measurement shapes drawn over it. Every action finds the current page's path in
 * mImagePaths and its view by the position tag. Edits are run on an OpenCV Mat and pushed into the
 * view's TileBitmapDrawable, and mImageNeedtoSave marks pixels not yet written. saveModifiedImage
 * writes them back before paging, pausing and each discrete edit. Measurements go to and from a
 * side file derived from the image path, through the shared DrawingModel and static
 * MeasurementUtils fields.
 */
package com.ixsaza.leicaair.gallery;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.ViewPager;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ImageDecoderCacheItem;
import com.ixsaza.common.view.ExtendedViewPager;
import com.ixsaza.common.view.SpinnerToggleIcon;
import com.ixsaza.common.view.TileBitmapDrawable;
import com.ixsaza.common.view.ToggleWithIcon;
import com.ixsaza.common.view.TouchImageView;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.Handler.ImageProcessingHandler;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.MeasurementController;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImageInfoDialog;
import com.ixsaza.leicaair.utils.ImageProcessingUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.opencv_core.Mat;

/**
 * The type Image full screen activity.
 */
public class ImageFullScreenActivity extends LeicaAirActivityBase implements View.OnClickListener,
        ImageProcessingHandler.ImageProcessListener, DrawingManager.MeasurementsHost,ISaveModifiedImage {

    /**
     * Used as both drag corners when an operation has no drag area; only the crop branch of
     * processImage reads the points.
     */
    private static Point nullPoint = new Point(-1,-1);
    /**
     * Indexed by pager position; the same list object is handed to the adapter, so both see the
     * same positions.
     */
    private ArrayList<String> mImagePaths;
    /**
     * Last selected page, kept by onPageSelected and used for sharing and when the menu is built.
     */
    private int mPage = 0;
    private ExtendedViewPager mImageViewPager;
    private SaveImageDialog mSaveImageDialog;
    /**
     * Set after a full-resolution edit is pushed into the drawable and cleared only by
     * saveModifiedImage once it is written.
     */
    private boolean mImageNeedtoSave = false;

    private ImageFullScreenAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_screen);
        showActionBar(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mImagePaths = ImageFileUtils.getFilePaths(this);
        mAdapter = new ImageFullScreenAdapter(getSupportFragmentManager(), mImagePaths);
        mImageViewPager = (ExtendedViewPager) findViewById(R.id.pager);
        mImageViewPager.setAdapter(mAdapter);

        // displaying selected image first
        mImageViewPager.setPageMargin(12);
        // The "position" extra picks the first page shown, 0 when it is absent.
        int position = getIntent().getIntExtra("position", 0);
        mPage = position;
        mImageViewPager.setCurrentItem(position);

        // On selection the per-page state is refreshed in this order: share file and menu
        // visibility, image reload from disk, then measurements for the new path.
        mImageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mPage = position;
                updateShareIntent(position);
                reloadImage(false);
                loadMeasurements();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Fires many times during a swipe; the first call writes any pending edit for the
                // pager's current item and clears the flag, so later calls return at once.
                saveModifiedImage(false);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending edits are flushed whenever the activity leaves the foreground.
        saveModifiedImage(false);
    }

    @Override
    public int getImageWidth() {
        // Images read the width from the page view, with 1 rather than 0 when that view is not
        // found; videos ask the page fragment instead.
        if (!isVideo()) {
            if (getImageView() == null) {
                return 1;
            }
            return getImageView().getImageWidth();
        } else {
            return imageFullScreenFragment().getImageWidth();
        }
    }

    private boolean isVideo() {
        return (ImageFileUtils.fileIsVideo(currentImageFilePath()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
       ((ImageFullScreenFragment) mAdapter.getRegisteredFragment(mImageViewPager.getCurrentItem())).dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Used by Share Image button
     */
    public void onShareButtonClick() {
        // The measurements are merged for page mPage before the share intent starts.
        createMergeImage(mPage);
        startShareIntent(this);
    }

    ImageFullScreenFragment imageFullScreenFragment() {
        return ((ImageFullScreenFragment) mAdapter.getRegisteredFragment(mImageViewPager.getCurrentItem()));
    }

    /**
     * Sets the share file to the page's path, hides the image edit and measurement items for
     * videos, and for videos shows the player controls, prepares a player if one is attached, and
     * shows the action bar.
     */
    private void updateShareIntent(int position) {
        String path = mImagePaths.get(position);
        updateShareFile(path);
        boolean isVideo = ImageFileUtils.fileIsVideo(path);
        // _menu is null until onCreateOptionsMenu runs, so the visibility step is skipped before
        // then.
        if (_menu != null) {
            MenuItem imageMenuItem = _menu.findItem(R.id.imageedit);
            MenuItem measMenuItem = _menu.findItem(R.id.measurement);

            if (imageMenuItem != null) {
                imageMenuItem.setVisible(!isVideo);
            }
            if (measMenuItem != null) {
                measMenuItem.setVisible(!isVideo);
            }
        }
        if (isVideo) {
            PlayerView pv = imageFullScreenFragment().getPlayerView();
            pv.showController();
            Player p = pv.getPlayer();
            if (p != null) {
                p.prepare();
            }
            showActionBar(true);
        }
    }

    /**
     * Merge screen-image with measurement data.
     *
     * @param position merge this position and share
     */
    void createMergeImage(int position) {
        DrawingModel dm = DrawingModel.getInstance();
        String path = mImagePaths.get(position);
		dm.mergeMeasurements(this,path,false);
    }

    /**
     * This will be touched once this activity first loaded,
     * and current giving position when swipe image.
     *
     * @return the image view of the current page
     */
    CapturedImageView getImageView() {
        int position = mImageViewPager.getCurrentItem();
        // Page views are tagged with their position; the result is null while no view carries the
        // current position's tag.
        return (CapturedImageView) mImageViewPager.findViewWithTag(position);
    }

    /**
     * Switches the measurement context to gallery mode, hides the calibration bar, and loads the
     * page's shapes and scale bar values into DrawingModel, mirroring the scale bar values into
     * static MeasurementUtils fields.
     */
    void loadMeasurements() {
        MeasurementUtils.applicationMode = ApplicationMode.GALLERY;
        MeasurementUtils.measurementContext.getDrawingModel().setIsShowCalibrationModifyBar(false);
        int position = mImageViewPager.getCurrentItem();
        String path = mImagePaths.get(position);
        path = ImageFileUtils.getMeasurementFilePath(path);
        List<CustomShapeDrawable> shapes = CustomShapeDrawableSerializer.loadShapes(path);
        // The scale bar getters take no path and are called right after loadShapes for this file.
        String length = CustomShapeDrawableSerializer.getScaleBarLength();
        String unit = CustomShapeDrawableSerializer.getScaleBarUnit();

	double magnification = CustomShapeDrawableSerializer.getScaleBarMagnification();
        DrawingModel.getInstance().setShapes(shapes);
        DrawingModel.getInstance().setScaleBarLength(length);
        DrawingModel.getInstance().setScaleBarUnit(unit);
        MeasurementUtils.ScaleBarUnit = unit;
        MeasurementUtils.ScaleBarLength = length;
        MeasurementUtils.ScaleBarMagnification = magnification;
    }

    /**
     * Writes the DrawingModel shapes to the current page's measurement file; an IO failure is only
     * logged.
     */
    void saveMeasurements() {
        try {
            int position = mImageViewPager.getCurrentItem();
            String path = mImagePaths.get(position);
            path = ImageFileUtils.getMeasurementFilePath(path);
            DrawingModel.getInstance().saveShapes(path);
        } catch (IOException ex) {
            LMSLog.e(ex.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from disk, so the drawable shows the file's contents; onPause has written
        // pending edits first.
        reloadImage(false);
        loadMeasurements();
    }

    @Override
    public IMeasurementView getMeasurementView() {
        // May be null while the current page's view is not found.
        return getImageView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        _menu = menu;
        getMenuInflater().inflate(R.menu.image, menu);

        menu.findItem(R.id.action_share).setIcon(R.drawable.ic_action_share);
        // Also run here because a page can be selected before the menu exists.
        updateShareIntent(mPage);

        registerCustomerViewAction(menu);

        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean processCommand(int actionId) {
        // Any of the four rotation icons or the rotate id performs the same quarter turn.
        if ((actionId == R.drawable.ic_action_rotate_0) || (actionId
                == R.drawable.ic_action_rotate_90) || (actionId
                == R.drawable.ic_action_rotate_180) || (actionId
                == R.drawable.ic_action_rotate_270) || (actionId
                == R.id.action_imagedit_rotate)) {
            // Each discrete edit follows the same order: write earlier pending edits, edit the
            // full-resolution image, then write and reload.
            saveModifiedImage(false);
            processImage(R.id.action_imagedit_rotate, 90, false);
            // The stored angle cycles 0, 90, 180, 270, 0: a stored 180 becomes 270, and a stored
            // 270 becomes 0.
            int angle = 0;
            int currentAngle = getCurrentRotationAngle();
            if (currentAngle != 270) {
                angle = currentAngle + 90;
            }
            changeIcon(actionId, angle);
            saveModifiedImage(true);
            return true;
        } else if (actionId == R.id.action_imagedit_flipVert) {
            saveModifiedImage(false);
            processImage(R.id.action_imagedit_flipVert, 0, false);
            saveModifiedImage(true);
            return true;
        } else if (actionId == R.id.action_imagedit_flipHor) {
            saveModifiedImage(false);
            processImage(R.id.action_imagedit_flipHor, 0, false);
            saveModifiedImage(true);
            return true;
        } else if (actionId == R.id.action_imagedit_reset) {
            // Restores the original file, reloads it and stores angle 0, since changeIcon also
            // persists the angle.
            reloadImage(true);
            changeIcon(R.id.action_imagedit_rotate, 0);
            return true;
        } else if (actionId == R.id.image_info) {
            // Shows information for the current path; OK returns true and cancel returns false.
            new ImageInfoDialog(mImagePaths.get(mImageViewPager.getCurrentItem()),
                    this, getRootView(), new IOkCancelListener<String>() {
                @Override
                public boolean onOk(IOkCancelUI ui, String param) {
                    return true;
                }

                @Override
                public boolean onCancel(IOkCancelUI ui) {
                    return false;
                }
            }).showOnTopRight();

            return true;

        }
        // Any other id goes to the base class.
        return super.processCommand(actionId);
    }

    /**
     * A ToggleWithIcon gets the rotation icon for the angle, and a SpinnerToggleIcon parent gets
     * its list replaced by that icon plus the vertical and send icons; any other view is treated
     * as an ImageButton. The angle is stored for the current image even when no view is found.
     */
    void changeIcon(int actionId, int angle) {
        if (findViewById(actionId) instanceof ToggleWithIcon) {
            ToggleWithIcon togleIcon = (ToggleWithIcon) findViewById(actionId);
            if (togleIcon != null) {
                int resId = getRotationIconId(angle);
                togleIcon.setIcon(resId);
                List<Integer> iconList = new ArrayList<Integer>();
                iconList.add(resId);
                iconList.add(R.drawable.ic_action_vert);
                iconList.add(R.drawable.ic_action_send);
                if (togleIcon.getParent() != null) {
                    View view = findViewById(((View) togleIcon.getParent()).getId());
                    if (view instanceof SpinnerToggleIcon) {
                        ((SpinnerToggleIcon) (view)).updateIconList(iconList);
                    }
                }
            }
        } else {
            ImageButton ib = (ImageButton) findViewById(actionId);
            if (ib != null) {
                int resId = getRotationIconId(angle);
                ib.setImageResource(resId);
            }
        }
        setCurrentRotationAngle(angle);
    }

    @Override
    protected void createTool(MeasurementType type, View.OnTouchListener touchListener) {
        MeasurementController.getInstance().createTool(type, touchListener);
    }

    @Override
    protected void destroyTool() {
        MeasurementController.getInstance().deactivateMeasurementTool();
    }

    /**
     * For operations without a drag area; both corners are nullPoint.
     */
    void processImage(int param, int parameter, boolean preview) {
        processImage(param, parameter, preview, nullPoint, nullPoint);
    }

    /**
     * Preview runs the edit on a copy of the cached screen-nail Mat and replaces the screen nail.
     * A final edit loads the full file, pushes the result into the drawable and marks it unsaved.
     * A negative parameter is ignored.
     */
    void processImage(int param, int parameter, boolean preview, Point start, Point end) {
        if (parameter < 0) {
            return;
        }
        int position = mImageViewPager.getCurrentItem();
        TouchImageView view = ((TouchImageView) mImageViewPager.findViewWithTag(position));
        if (view == null) {
            return;
        }
        int titleRes = getProcessIndicatorIcon(param);
        // A crop preview only shows the drag rectangle as text, e.g. start (10,20) and end
        // (300,400) give "10:20-300:400".
        if (param == R.id.action_imagedit_crop && preview) {
            view.updateProgressIndicator(titleRes, 0, 0, 0, start.x + ":" + start.y + "-" + end.x + ":" + end.y);
            return;
        }
        try {
            Mat image = null;
            TileBitmapDrawable image_draw = (TileBitmapDrawable) view.getDrawable();
            ImageDecoderCacheItem item = null;

            if (image_draw != null) {
                String path = mImagePaths.get(position);

                try {
                    // A cache read failure aborts the edit with nothing changed.
                    item = ImageDecoderCache.getInstance().getImageItem(path, false);
                } catch (IOException e) {
                    LMSLog.e(e.getMessage());
                    return;
                }

                if (preview) {
                    if (item != null && item.mScreenNailMat != null) {
                        // Filters below write into their input (source and target are the same
                        // Mat), so the clone keeps the cached screen-nail Mat unchanged.
                        image = item.mScreenNailMat.clone();
                    }
                } else {
                    image = ImageProcessingUtils.loadImage(path);
                }
                if (image == null) {
                    return;
                }

                if (param == R.id.action_imagedit_brightness) {
                    // The same parameter is applied to all three channels.
                    ImageProcessingUtils.brightness(image, image, parameter, parameter, parameter);
                } else if (param == R.id.action_imagedit_contrast) {
                    ImageProcessingUtils.contrast(image, image, parameter);
                } else if (param == R.id.action_imagedit_gamma) {
                    ImageProcessingUtils.gamma(image, image, parameter);
                } else if (param == R.id.action_imagedit_saturation) {
                    ImageProcessingUtils.saturation(image, image, parameter);
                } else if (param == R.id.action_imagedit_sharpness) {
                    ImageProcessingUtils.sharpness(image, image, parameter);
                } else if (param == R.id.action_imagedit_flipHor) {
                    ImageProcessingUtils.flip(image, image, true, false);
                } else if (param == R.id.action_imagedit_flipVert) {
                    ImageProcessingUtils.flip(image, image, false, true);
                } else if (param == R.id.action_imagedit_rotate) {
                    // rotate90 returns a new Mat; the input is released and replaced, as with crop
                    // below.
                    Mat temp = ImageProcessingUtils.rotate90(image);
                    image.release();
                    image = temp;
                } else if (param == R.id.action_imagedit_crop) {
                    // Rect takes left, top, right, bottom, so start is the top-left and end the
                    // bottom-right corner.
                    Rect rect = new Rect(start.x, start.y, end.x, end.y);
                    // ignore crop areas smaller than 5% of the image in either direction
                    if (rect.width() * 100 < image.cols() * 5 ||
                            rect.height() * 100 < image.rows() * 5) {
                        image.release();
                        return;
                    }
                    Mat temp = ImageProcessingUtils.cropImage(image, rect);
                    image.release();
                    image = temp;
                }
            }

            if (param != R.id.action_imagedit_crop) {
                // The indicator shows parameter relative to NORMAL_VALUE: equal gives 1.0, as
                // after a reset, and twice NORMAL_VALUE gives 2.0.
                float pvalue = (float) parameter / NORMAL_VALUE;
                LMSLog.e("processImage:" + pvalue);
                view.updateProgressIndicator(titleRes, pvalue);
            }

            if (preview) {
                // The Mat is turned into a bitmap for the screen nail and then released.
                item.releaseTile();
                item.replaceScreenNail(ImageProcessingUtils.matToBitmap(image));
                image.release();
                view.invalidate();
            } else {
                // The next saveModifiedImage will write the drawable's image to the file.
                mImageNeedtoSave = true;
                refreshImage(image, false);

                if (param == R.id.action_imagedit_crop) {
                    // A crop is written at once, and all measurement shapes are deleted and the
                    // empty set saved to the side file.
                    saveModifiedImage(true);
                    DrawingModel dm = MeasurementUtils.measurementContext.getDrawingModel();
                    dm.deleteShapes();
                    saveMeasurements();
                    view.invalidate();
                }
            }

        } catch (Exception e) {
            // Any exception is logged at debug level and the edit is dropped.
            LMSLog.d(e.getMessage());
        }
    }

    @Override
    protected void setImageProcessingMode(int imProcMode) {
        // Switching mode writes and reloads any pending edit from the previous mode.
        super.setImageProcessingMode(imProcMode);
        saveModifiedImage(true);
    }

    @Override
    public void onImageProcessStart() {
        int position = mImageViewPager.getCurrentItem();
        TouchImageView view = ((TouchImageView) mImageViewPager.findViewWithTag(position));
        if (view == null) {
            return;
        }
        try {

            // Tile decoding on the current drawable is stopped before processing begins.
            TileBitmapDrawable image = (TileBitmapDrawable) view.getDrawable();
            if (image != null) {
                image.stopDecodeTile();
            }
        } catch (Exception e) {
            LMSLog.d(e.getMessage());
        }
    }

    @Override
    public void onImageProcessUpdate(boolean end, boolean isVerticalAxis, float delta, float deltaY, Point start, Point endPoint) {
        // While dragging, the preview uses the committed position plus delta times
        // mImageProcessFullSize; on release the same sum is committed and applied at full
        // resolution. With position 100, full size 200 and delta 0.25 the preview uses 150, and
        // release stores 150. The int cast truncates, so delta -0.004 adds 0.
        int parameter = mImageProcessPosition;
        if (end) {
            mImageProcessPosition += (int) (delta * mImageProcessFullSize);
            parameter = mImageProcessPosition;
        } else {
            parameter += (int) (delta * mImageProcessFullSize);
        }
        processImage(_imageProcessingMode, parameter, !end, start, endPoint);
    }

    @Override
    public int getImageProcessingMode() {
        return _imageProcessingMode;
    }

    /**
     * Does nothing without a view or drawable; with updateScreenNail and a non-null Mat, the
     * view's bitmap size is set to the Mat's columns and rows.
     */
    void refreshImage(Mat image, boolean updateScreenNail) {
        CapturedImageView view = getImageView();
        if (view == null) {
            return;
        }
        TileBitmapDrawable bitmapDrawable = (TileBitmapDrawable) view.getDrawable();
        if (bitmapDrawable != null) {
            bitmapDrawable.refreshImage(image, updateScreenNail);
            if (updateScreenNail && image != null) {
                view.setBitmapSize(image.cols(), image.rows());
            }
            view.invalidate();
            System.gc();
        }
    }

    /**
     * Resets the indicator, optionally restores the original file, then reloads the file and
     * refreshes the drawable and its screen nail.
     */
    public void reloadImage(boolean clearFlags) {
        resetImageProcessProgress();
        int position = mImageViewPager.getCurrentItem();
        CapturedImageView view = ((CapturedImageView) mImageViewPager.findViewWithTag(position));
        if (view == null) {
            return;
        }
        TileBitmapDrawable bitmapDrawable = (TileBitmapDrawable) view.getDrawable();
        if (bitmapDrawable != null) {
            String path = mImagePaths.get(position);
            if (clearFlags) {
                ImageFileUtils.restoreOriginalImage(path);
            }
            Mat image = ImageProcessingUtils.loadImage(path);
            refreshImage(image, true);
        }
    }

    @Override
    public boolean saveModifiedImage(boolean reload) {
        if (!mImageNeedtoSave) {
            return false;
        }

        int position = mImageViewPager.getCurrentItem();
        TouchImageView view = ((TouchImageView) mImageViewPager.findViewWithTag(position));
        if (view == null) {
            return false;
        }
        TileBitmapDrawable bitmapDrawable = (TileBitmapDrawable) view.getDrawable();
        if (bitmapDrawable != null) {
            Object toSave = bitmapDrawable.getImage();
            if (toSave instanceof Mat) {
                ImageProcessingUtils.saveImage(mImagePaths.get(position), (Mat) toSave);
            }
        }
        resetImageProcessProgress();
        mImageNeedtoSave = false;
        if (reload) {
            reloadImage(false);
        }
        return true;
    }

    String currentImageFilePath() {
        return mImagePaths.get(mImageViewPager.getCurrentItem());
    }

    /**
     * Each image's rotation angle is kept in its own side file through ImageStatusManager.
     */
    void setCurrentRotationAngle(int angle) {
        ImageStatusManager is = new ImageStatusManager();
        is.saveRotationAngle(angle, getImageRotationFilePath(currentImageFilePath()));
    }

    int getCurrentRotationAngle() {
        ImageStatusManager is = new ImageStatusManager();
        return is.readRotationAngle(getImageRotationFilePath(currentImageFilePath()));
    }

    String getImageRotationFilePath(String s) {
        // "/d/a.jpg" becomes "/d/a" plus ImageRotationFileName; replace removes each ".jpg"
        // occurrence, and a path without one keeps its full name.
        return s.replace(".jpg", "") + DeviceUtils.ImageRotationFileName;
    }

    void resetImageProcessProgress() {
        // The committed parameter returns to NORMAL_VALUE and the indicator to 1.0.
        mImageProcessPosition = NORMAL_VALUE;
        LMSLog.e("processImage:1.0");
        int titleRes = getProcessIndicatorIcon(getImageProcessingMode());
        int position = mImageViewPager.getCurrentItem();
        TouchImageView view = ((TouchImageView) mImageViewPager.findViewWithTag(position));
        if (view == null) {
            return;
        }
        view.updateProgressIndicator(titleRes, 1.0f);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save dialog is stopped and dropped when the activity stops.
        if (mSaveImageDialog != null) {
            mSaveImageDialog.stop();
            mSaveImageDialog = null;
        }
    }

    protected int getRotationIconId() {
        // Icon for the rotation angle stored for the current image.
        return getRotationIconId(getCurrentRotationAngle());
    }

    @Override
    protected void onActionItemsExpanded(MenuItem item) {
        // Image edit leaves measurement mode, shows the stored rotation on the rotate button and
        // creates the image processing tool; measurement enters measurement mode with the
        // selection tool. Both turn paging off while the tool is active.
        int itemId = item.getItemId();
        if (itemId == R.id.imageedit) {
            MeasurementUtils.measurementContext.setIsInMeasurementMode(false);
            highlightActionButton(item, _imageProcessingMode);
            ImageButton v = (ImageButton) (item.getActionView().findViewById(R.id.action_imagedit_rotate));
            if (v != null) {
                v.setImageResource(getRotationIconId());
            }
            createTool(MeasurementType.IMAGE_PROCESS, touchListener);
            adjustImageEditIcon(item);
            mImageViewPager.setPagingEnabled(false);
        } else if (itemId == R.id.measurement) {
            MeasurementUtils.measurementContext.setIsInMeasurementMode(true);
            createTool(MeasurementType.SELECTION, touchListener);
            highlightActionButton(item, ToolBox.getToolActionId(MeasurementType.SELECTION));
            adjustMeasurementIcon(item);
            mImageViewPager.setPagingEnabled(false);
        }
        super.onActionItemsExpanded(item);
    }

    @Override
    protected void onActionItemsCollapsed(MenuItem item) {
        int itemId = item.getItemId();
        // Collapsing either item switches to the hand command and turns paging back on.
        if (itemId == R.id.imageedit || itemId == R.id.measurement) {
            processCommand(R.id.action_hand);
            mImageViewPager.setPagingEnabled(true);
        }
        super.onActionItemsCollapsed(item);
    }

    @Override
    public void measurementsUpdated() {
        // Each change to the shapes is written to the side file at once.
        saveMeasurements();
    }

    public void onShareButtonClick(MenuItem item) {
        // Only the share item starts a share.
        if (item.getItemId() == R.id.action_share) {
            onShareButtonClick();
        }
    }
}
