package com.ixsaza.leicaair.measurement;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.gallery.CapturedImageView;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Joins a CapturedImageView, its DrawingManager and a fresh DrawingModel the way the program
 * does, on a 1000x1000 image shown at scale 1, without starting the activity. DeviceUtils gets
 * the activity as its context, so shapes find their resources and report updates to it.
 */
public class MeasurementTestHost {

    public static class HostActivity extends LeicaAirActivityBase implements DrawingManager.MeasurementsHost {
        public CapturedImageView view;
        public int updates;

        @Override
        public IMeasurementView getMeasurementView() {
            return view;
        }

        @Override
        protected void createTool(MeasurementType measurementType, View.OnTouchListener touchListener) {
        }

        @Override
        protected void destroyTool() {
        }

        /**
         * Gives an effective pixel factor of 1, so sizes read in screen pixels.
         */
        @Override
        public int getImageWidth() {
            return 2080;
        }

        @Override
        public void measurementsUpdated() {
            updates++;
        }
    }

    public static HostActivity setUp() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).get();
        Constructor<DeviceUtils> constructor = DeviceUtils.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DeviceUtils deviceUtils = constructor.newInstance();
        setField(deviceUtils, "_context", activity);
        setField(deviceUtils, "_resources", activity.getResources());
        setField(null, "_instance", deviceUtils);

        MeasurementUtils.measurementContext = new MeasurementContext();
        MeasurementUtils.IS_SELECT_ALL = false;
        DrawingModel.model = null;
        activity.view = new CapturedImageView(activity);
        activity.view.setImageBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        activity.view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        activity.view.layout(0, 0, 1000, 1000);
        // Adds the scale bar and the calibration line, both at (50,50)-(350,50).
        DrawingModel.getInstance().setShapes(null);
        MeasurementUtils.measurementContext.setImageRect(new Rect(0, 0, 1000, 1000));
        MeasurementUtils.measurementContext.setIsInMeasurementMode(true);
        return activity;
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = DeviceUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down at the first point, a move through each further point, and up at the last.
     */
    public static void drag(View view, int... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** The first of the shapes that is of the type, or null. */
    public static <T extends CustomShapeDrawable> T find(List<CustomShapeDrawable> shapes, Class<T> type) {
        for (CustomShapeDrawable shape : shapes) {
            if (type.isInstance(shape)) {
                return type.cast(shape);
            }
        }
        return null;
    }

    /** The text typed into the latest dialog's text field, then OK. */
    public static void answerText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
    }
}
