/*
 * Holds the measurement-panel jobs shared by the live and viewer tests, plus a few helpers. Each
 * job gets a started screen, expands a panel through MeasurementScreens, picks tools by command id
 * or panel button, and drives the image view with drag and tap. It then checks the shapes in the
 * DrawingModel singleton, popups found through LiveHost.popup, or files written by the
 * serializers. The calibration and save jobs also read the saved calibration list and the
 * measurement files. The jobs' steps build on each other, so their order inside a job matters.
 */
package com.ixsaza.leicaair.measurement;

import static com.ixsaza.leicaair.LiveHost.popup;
import static com.ixsaza.leicaair.measurement.MeasurementScreens.*;
import static com.ixsaza.leicaair.measurement.MeasurementTestHost.answerText;
import static com.ixsaza.leicaair.measurement.MeasurementTestHost.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.Shapes.*;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImagePickerFileDialog;
import com.ixsaza.leicaair.utils.MeasurementUtils;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.measurement.serialization.CalibrationSettingSerializer;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import android.widget.Button;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/**
 * The jobs of the measurement panel, each run the same way on the live screen and on the
 * full-screen viewer: panel expanded, tool chosen by its command id, touches on the image view.
 */
public class MeasurementJobs {

    /**
     * Each row gives a tool's command id, the shape class it must draw and a pattern its size
     * label must match in full. An empty pattern matches only an empty label.
     */
    static Object[][] TOOLS = {
            {R.drawable.ic_action_line, LineDrawable.class, ""},
            {R.drawable.ic_action_distance, DistanceLineDrawable.class, "Length: [0-9.]+ px"},
            {R.drawable.ic_action_arrow, ArrowLineDrawable.class, ""},
            {R.drawable.ic_action_freehand, FreeHandLineDrawable.class, ""},
            {R.drawable.ic_action_rectangle, RectangleDrawable.class, "Size: [0-9.]+ x [0-9.]+ px"},
            {R.drawable.ic_action_ellipse, EllipseDrawable.class, "Size: \\(a, b\\) \\([0-9.]+, [0-9.]+\\) px"},
            {R.drawable.ic_action_circle, CircleDrawable.class, "Diameter: [0-9.]+ px"},
            {R.drawable.ic_action_circle_radius, RadiusCircleDrawable.class, "Radius: [0-9.]+ px"},
    };

    /** Each drawing tool of the panel: a drag draws its shape with its label; angle, text. */
    public static void drawingTools(LeicaAirActivityBase activity) throws Exception {
        expand(activity, R.id.measurement);
        // Each shape starts 40 pixels lower than the one before. Every drag covers 150 pixels
        // across and 60 down from (300,y).
        int y = 100;
        for (Object[] tool : TOOLS) {
            activity.processCommand((Integer) tool[0]);
            // The drag goes from (300,y) through (350,y+30) to (450,y+60).
            drag(activity, 300, y, 350, y + 30, 450, y + 60);
            CustomShapeDrawable shape = last();
            assertEquals(tool[1], shape.getClass());
            assertTrue(shape.getSize(), shape.getSize().matches((String) tool[2]));
            y += 40;
        }
        // drawn() positions 4 and 6 are the rectangle and circle rows of TOOLS, drawn in that
        // order, and both carry an area label.
        assertTrue(drawn().get(4).getArea().matches("Area: [0-9.]+ px²"));
        assertTrue(drawn().get(6).getArea().matches("Area: [0-9.]+ px²"));

        activity.processCommand(R.drawable.ic_action_angle);
        // The first stroke runs from (700,100) to the vertex (600,200). The second stroke ends at
        // (700,300), giving arms (100,-100) and (100,100) with a dot product of 0, so 90.0°.
        drag(activity, 700, 100, 650, 150, 600, 200);
        drag(activity, 650, 250, 700, 300);
        assertEquals(activity.getString(R.string.angle) + ": 90.0°", last().getSize());

        activity.processCommand(R.drawable.ic_action_text);
        // The text tool places a text shape, and answerText then fills it.
        drag(activity, 700, 400, 750, 430);
        answerText("Cell");
        assertEquals("Cell", ((TextDrawable) last()).getText());
    }

    /** Insert a picture: the picker lists the album's pictures; the chosen one fills the placeholder. */
    public static void insertPicture(LeicaAirActivityBase activity) throws Exception {
        picture();
        expand(activity, R.id.measurement);
        activity.processCommand(R.drawable.ic_action_picture);
        // The picture command adds the placeholder shape at once, before any picture is chosen.
        ImageDrawable placeholder = (ImageDrawable) last();
        // The picker request started by the command is taken from the shadow activity, and the
        // picker is built from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ImagePickerFileDialog picker = Robolectric.buildActivity(ImagePickerFileDialog.class, request.intent).setup().visible().get();
        int row = -1;
        // The last .jpg row is kept as the choice. No row may be an .mp4, because the picker lists
        // pictures only.
        for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
            String name = (String) ((HashMap<?, ?>) picker.getListAdapter().getItem(i)).get("key");
            if (name.endsWith(".jpg")) {
                row = i;
            }
            assertFalse(name, name.endsWith(".mp4"));
        }
        picker.getListView().performItemClick(null, row, row);
        picker.findViewById(R.id.btnSelect).performClick();
        // The picker's result code and intent are delivered back to the screen by hand, as the
        // system would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(new File(ImageFileUtils.imageRoot(), ".img/" + placeholder.getImagePath()).exists()
                || placeholder.getImagePath().length() > 0);
        // Filling the placeholder leaves it unselected and keeps it among the drawn shapes.
        assertFalse(placeholder.isShapeSelected());
        assertTrue(drawn().contains(placeholder));
    }

    /** Hand: a double tap zooms the image in, a drag then pans it; no shape is drawn. */
    public static void hand(LeicaAirActivityBase activity) throws Exception {
        View panel = expand(activity, R.id.measurement);
        panel.findViewById(R.id.action_hand).performClick();
        IImageView image = (IImageView) view(activity);
        // The zoom is read first, so the double tap can be shown to raise it.
        float zoom = image.getCurrentZoom();
        tap(activity, 600, 300, 0);
        // Two taps 150 ms apart at the same point form a double tap.
        tap(activity, 600, 300, 150);
        assertTrue(image.getCurrentZoom() > zoom);
        // Value 2 of a 3x3 Android Matrix is the x translation.
        float[] before = new float[9], after = new float[9];
        image.getImageMatrix().getValues(before);
        // The drag moves x from 600 to 500, so the x translation must fall by 100, to within 1
        // pixel.
        drag(activity, 600, 300, 560, 280, 500, 250);
        image.getImageMatrix().getValues(after);
        assertEquals(before[2] - 100, after[2], 1);
        assertTrue(drawn().isEmpty());
    }

    /**
     * Sends one touch down and up at the same point, 50 ms apart, starting at the given event
     * time. The caller picks the times, so taps can be spaced. frame(activity) runs first, and
     * both events are recycled after dispatch.
     */
    public static void tap(LeicaAirActivityBase activity, int x, int y, long time) {
        frame(activity);
        View view = view(activity);
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Select: move a shape, resize it by its corner, the rubber band, a comment, select all, delete. */
    public static void select(LeicaAirActivityBase activity) throws Exception {
        View panel = expand(activity, R.id.measurement);
        activity.processCommand(R.drawable.ic_action_rectangle);
        // The first rectangle spans (250,150) to (550,450). Its middle, where the label sits, is
        // near (400,300).
        drag(activity, 250, 150, 400, 300, 550, 450);
        CustomShapeDrawable first = last();
        drag(activity, 700, 200, 750, 250, 800, 300);
        CustomShapeDrawable second = last();
        panel.findViewById(R.id.action_selection).performClick();

        // Away from the corner handles and the label in the middle, a drag moves the shape.
        Rect bounds = new Rect(first.getBounds());
        // The drag presses at (400,410), inside the shape and away from corners and label, and
        // moves it by (40,40).
        drag(activity, 400, 410, 420, 430, 440, 450);
        assertEquals(bounds.width(), first.getBounds().width());
        assertTrue(first.getBounds().left > bounds.left && first.getBounds().top > bounds.top);

        // A corner handle resizes it.
        bounds = new Rect(first.getBounds());
        // After the move the first rectangle ends at (590,490). A press on that corner drags it to
        // (640,540), widening the shape with its left edge fixed.
        drag(activity, 590, 490, 610, 510, 640, 540);
        assertEquals(bounds.left, first.getBounds().left);
        assertTrue(first.getBounds().width() > bounds.width());

        // The band from (650,150) to (850,350) contains the second rectangle (700,200)-(800,300)
        // but not the enlarged first one.
        drag(activity, 650, 150, 700, 200, 850, 350);
        assertTrue(second.isShapeSelected());
        assertFalse(first.isShapeSelected());
        // The tap inside the selected second rectangle asks for its comment.
        drag(activity, 750, 250);
        answerText("Note");
        assertEquals("Note", second.getCommentText());

        // A tap on a selected text edits the text.
        activity.processCommand(R.drawable.ic_action_text);
        drag(activity, 900, 500, 950, 550);
        answerText("Cell");
        TextDrawable text = (TextDrawable) last();
        panel.findViewById(R.id.action_selection).performClick();
        // The tap lands inside the new text, so its text popup opens again.
        drag(activity, 925, 525);
        answerText("Nucleus");
        assertEquals("Nucleus", text.getText());

        panel.findViewById(R.id.select_all).performClick();
        assertTrue(first.isShapeSelected() && second.isShapeSelected());
        // Delete removes every selected shape, and both were selected by select-all.
        panel.findViewById(R.id.action_delete).performClick();
        assertTrue(drawn().isEmpty());
    }

    /** Styling: colour picker (text colour), font and line width, display options. */
    public static void styling(LeicaAirActivityBase activity) throws Exception {
        expand(activity, R.id.measurement);
        // A distance line is drawn first, so its label shows each style change.
        activity.processCommand(R.drawable.ic_action_distance);
        drag(activity, 300, 200, 350, 250, 400, 300);
        CustomShapeDrawable line = last();

        activity.processCommand(R.drawable.ic_action_edit);
        View picker = popup();
        picker.findViewById(R.id.toggleText).performClick();
        // The text colour toggle is chosen before white, so white reaches the line's text colour.
        picker.findViewById(R.id.viewSelectWhiteColor).performClick();
        assertEquals(Color.WHITE, line.getTextColor());

        activity.processCommand(R.drawable.ic_font);
        View fonts = popup();
        fonts.findViewById(R.id.fontBold).performClick();
        ((SeekBar) fonts.findViewById(R.id.seekLineWidth)).setProgress(9);
        assertTrue(line.getTextFont().isBold());
        assertEquals(9, line.toJSON().getInt("ot"));

        activity.processCommand(R.drawable.ic_action_display_option);
        View options = popup();
        assertTrue(line.is_isShowSize());
        // The size toggle hides the line's size label.
        options.findViewById(R.id.isShowLineSize).performClick();
        assertFalse(line.is_isShowSize());
    }

    /**
     * Searches the popup's views breadth first for the first view whose tag_row tag equals row as
     * text and that has a click listener. It returns null if none matches. String.valueOf turns a
     * missing tag into "null", which never equals a number.
     */
    public static View row(View popup, int row) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(popup);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (String.valueOf(row).equals(String.valueOf(v.getTag(R.id.tag_row))) && v.hasOnClickListeners()) {
                return v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Returns the first scale bar in the model that is not the calibration line, or null. The
     * second test excludes the calibration line, which is itself a ScaleBarDrawable.
     */
    static CustomShapeDrawable scaleBar() {
        for (CustomShapeDrawable shape : DrawingModel.getInstance().getShapes()) {
            if (shape instanceof ScaleBarDrawable && !(shape instanceof CalibrationLineDrawable)) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Reloads the calibration list from the saved calibration file, so each check sees what was
     * written rather than the panel's copy.
     */
    static ArrayList<CalibrationSettings> saved() {
        return CalibrationSettingSerializer.loadCalibrationSettingsList(DeviceUtils.getInstance().getCalibrationFilePath());
    }

    /**
     * Calibration panel: option, add, set (the scale bar and new measurements in the calibrated
     * unit), unset, modify against the calibration line, delete.
     */
    public static void calibration(LeicaAirActivityBase activity) throws Exception {
        // Expanding the calibration panel opens the table popup; its edit button is kept to reopen
        // the table later.
        View button = expand(activity, R.id.calibrationSetUp).findViewById(R.id.action_edit_calibration);
        View table = popup();
        table.findViewById(R.id.useExistingOption).performClick();
        assertEquals(CalibrationOption.USE_EXISTING, MeasurementUtils.measurementContext.getCalibrationOption());
        table.findViewById(R.id.addCalibration).performClick();
        table.findViewById(R.id.addCalibration).performClick();
        // The wait gives the two additions time to be written before the file is read.
        settle(100);
        assertEquals(2, saved().size());

        // The first row is selected, then set, so the scale bar switches to µm and back to px when
        // it is unset.
        row(table, 0).performClick();
        Button set = table.findViewById(R.id.setCalibration);
        set.performClick();
        assertTrue(saved().get(0).getIsSelected());
        assertEquals(activity.getString(R.string.Unset), set.getText().toString());
        assertTrue(scaleBar().getSize(), scaleBar().getSize().endsWith(" µm"));
        set.performClick();
        assertFalse(saved().get(0).getIsSelected());
        assertTrue(scaleBar().getSize(), scaleBar().getSize().endsWith(" px"));

        table.findViewById(R.id.modifyCalibration).performClick();
        // The calibration line is dragged longer by its right end, over a known length.
        int before = DrawingModel.getInstance().getCalibrationBarLength();
        CustomShapeDrawable bar = find(DrawingModel.getInstance().getShapes(), CalibrationLineDrawable.class);
        // The bar's bottom-right corner is in image coordinates and is mapped through the image
        // matrix to view coordinates, so the press lands on its end.
        float[] end = {bar.getBounds().right, bar.getBounds().bottom};
        ((IImageView) view(activity)).getImageMatrix().mapPoints(end);
        // The drag pulls the end 100 pixels right, so the bar length must grow.
        drag(activity, (int) end[0], (int) end[1], (int) end[0] + 50, (int) end[1] + 1, (int) end[0] + 100, (int) end[1] + 1);
        int barLength = DrawingModel.getInstance().getCalibrationBarLength();
        assertTrue(barLength > before);
        View modify = popup();
        ((EditText) modify.findViewById(R.id.calibration_edit_name)).setText("Objective 10x");
        ((EditText) modify.findViewById(R.id.calibration_edit_length)).setText("2");
        modify.findViewById(R.id.btnOk).performClick();
        CalibrationSettings modified = null;
        // The loop keeps the last saved entry named "Objective 10x". Its magnification must follow
        // from length 2, the new bar length and its unit.
        for (CalibrationSettings settings : saved()) {
            modified = settings.getName().equals("Objective 10x") ? settings : modified;
        }
        assertEquals(CalibrationConversionUtil.getMagnification(2, barLength, modified.getUnit()), modified.getMagnification(), 1e-9);

        // The kept button reopens the table; the second row is then deleted, leaving one saved
        // calibration.
        button.performClick();
        table = popup();
        row(table, 1).performClick();
        table.findViewById(R.id.delete_calibration).performClick();
        assertEquals(1, saved().size());
    }

    /**
     * Live: the drawing is kept in the live file; with "always ask" the capture first offers the
     * calibrations, and the picture's .mea.xml keeps the drawing, shown in the viewer in the
     * chosen calibration's unit.
     */
    public static void saveAndReloadLive(LeicaAirActivityBase live) throws Exception {
        // With "always ask" set and one calibration added, the capture must offer the chooser.
        expand(live, R.id.calibrationSetUp);
        popup().findViewById(R.id.alwaysAskOption).performClick();
        popup().findViewById(R.id.addCalibration).performClick();
        expand(live, R.id.measurement);
        live.processCommand(R.drawable.ic_action_distance);
        drag(live, 300, 200, 350, 250, 400, 300);
        // The drawing is in the live measurement file right after the drag.
        String liveFile = DeviceUtils.getInstance().getLiveMeasurementFilePath();
        assertNotNull(find(CustomShapeDrawableSerializer.loadShapes(liveFile), DistanceLineDrawable.class));

        // The picture paths are listed before the capture, so the new file can be found as the
        // difference.
        ArrayList<String> before = ImageFileUtils.getFilePaths(live);
        ((androidx.appcompat.widget.Toolbar) live.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.captureImage, 0);
        View chooser = popup();
        // The "no calibration" hint stays invisible because a calibration exists.
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.noCalibration).getVisibility());
        android.widget.ListView names = chooser.findViewById(R.id.calibration_list);
        // Clicking the first calibration's row picks it and lets the capture go on.
        names.getAdapter().getView(0, null, names).performClick();
        LiveHost.waitFor("the captured picture", 10000, () -> ImageFileUtils.getFilePaths(live).size() != before.size());
        ArrayList<String> after = ImageFileUtils.getFilePaths(live);
        // Only the newly captured path remains after removing the earlier ones.
        after.removeAll(before);
        File captured = new File(after.get(0));
        String mea = ImageFileUtils.getMeasurementFilePath(captured.getPath());
        // The .mea.xml can appear after the picture itself, so the drawing is waited for before it
        // is asserted.
        LiveHost.waitFor("the drawing in the picture's measurements", 10000,
                () -> find(CustomShapeDrawableSerializer.loadShapes(mea), DistanceLineDrawable.class) != null);
        assertNotNull(find(CustomShapeDrawableSerializer.loadShapes(mea), DistanceLineDrawable.class));
        settle(300);

        // Opening the capture in the viewer loads its drawing, whose size must be in the chosen
        // calibration's µm.
        viewer(live, captured);
        DistanceLineDrawable line = find(DrawingModel.getInstance().getShapes(), DistanceLineDrawable.class);
        assertTrue(line.getSize(), line.getSize().endsWith(" µm"));
    }

    /** Viewer: a shape drawn on the picture is in its .mea.xml and comes back when it is reopened. */
    public static void saveAndReloadViewer(LeicaAirActivityBase viewer) throws Exception {
        expand(viewer, R.id.measurement);
        viewer.processCommand(R.drawable.ic_action_rectangle);
        drag(viewer, 300, 200, 350, 250, 400, 300);
        File picture = new File(ImageFileUtils.imageRoot(), PICTURE_NAME);
        String mea = ImageFileUtils.getMeasurementFilePath(picture.getPath());
        // The rectangle must already be saved in the picture's .mea.xml with the bounds just
        // drawn.
        RectangleDrawable saved = find(CustomShapeDrawableSerializer.loadShapes(mea), RectangleDrawable.class);
        assertEquals(last().getBounds(), saved.getBounds());
        // The model is cleared, so reopening must load the rectangle from the file, not keep it in
        // memory.
        DrawingModel.getInstance().setShapes(null);

        viewer(viewer, picture);
        assertEquals(saved.getBounds(), find(DrawingModel.getInstance().getShapes(), RectangleDrawable.class).getBounds());
    }
}
