/*
 * Tests the angle, rectangle and text tools of the host view. Each test sets the tool with
 * runMeasurementTool and a fallback listener that consumes every touch, then drags through a list
 * of points. The shape created is then found in the DrawingModel singleton and checked for its
 * points, bounds, label and colours. The host's update counter shows when a finished shape is
 * reported: the rectangle once, the text only after its popup is answered. The angle is also saved
 * to an XML file, loaded back, and round-tripped through JSON.
 */
package com.ixsaza.leicaair.measurement.Handler;

import static com.ixsaza.leicaair.measurement.MeasurementTestHost.drag;
import static com.ixsaza.leicaair.measurement.MeasurementTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.MeasurementTestHost;
import com.ixsaza.leicaair.measurement.SelectedColor;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.TextDrawable;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The angle, rectangle and text tools, driven by touches on the view the tool is set on.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingToolUIHandlerTest {

    MeasurementTestHost.HostActivity activity;
    View view;
    /**
     * Stands in for the view's own touch listener. It consumes every touch and does nothing, so no
     * test here depends on touches reaching it.
     */
    View.OnTouchListener fallback = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = MeasurementTestHost.setUp();
        view = activity.view;
    }

    /**
     * Compares an angle's three points with the expected points, in order.
     */
    static void assertPoints(AngleDrawable angle, Point first, Point second, Point third) {
        assertEquals(first, angle.getFirstPoint());
        assertEquals(second, angle.getSecondPoint());
        assertEquals(third, angle.getThirdPoint());
    }

    @Test
    public void angleTakesThreePointsAndKeepsThemThroughSaveAndLoad() throws Exception {
        activity.view.runMeasurementTool(MeasurementType.ANGLE, fallback);
        // The first stroke draws p1-p2; the next one places the third point and drags it.
        drag(view, 700, 300, 600, 400, 500, 500);
        AngleDrawable angle = find(DrawingModel.getInstance().getShapes(), AngleDrawable.class);
        // After one stroke the third point is still unset and the label is empty.
        assertNull(angle.getThirdPoint());
        assertEquals("", angle.getSize());
        // The second stroke starts at (650,650) and ends at (700,700), and the third point takes
        // the release position.
        drag(view, 650, 650, 700, 700);

        Point first = new Point(700, 300);
        Point vertex = new Point(500, 500);
        Point third = new Point(700, 700);
        assertPoints(angle, first, vertex, third);
        // The arms run from vertex (500,500) to (700,300) and to (700,700), giving vectors
        // (200,-200) and (200,200). Their dot product is 0, so the angle is 90.0°.
        String label = activity.getString(R.string.angle) + ": 90.0°";
        assertEquals(label, angle.getSize());

        File file = new File(activity.getFilesDir(), "measurements.xml");
        // The shapes are saved to an XML file in the activity's files directory and reloaded
        // through CustomShapeDrawableSerializer.
        DrawingModel.getInstance().saveShapes(file.getPath());
        AngleDrawable loaded = find(CustomShapeDrawableSerializer.loadShapes(file.getPath()), AngleDrawable.class);
        assertPoints(loaded, first, vertex, third);
        assertEquals(label, loaded.getSize());

        AngleDrawable fromJson = new AngleDrawable();
        // The JSON round trip needs only a bare AngleDrawable; the points come entirely from the
        // object.
        fromJson.fromJSON(angle.toJSON());
        assertPoints(fromJson, first, vertex, third);
    }

    @Test
    public void rectangleShowsSizeAndAreaWithTextColoursInTheirPlaces() throws Exception {
        SelectedColor selectedColor = MeasurementUtils.measurementContext.getSelectedColor();
        // The text colours are set on the shared selected colour before drawing, so the new
        // rectangle takes them.
        selectedColor.setTextColor(Color.RED);
        selectedColor.setTextBackgroundColor(Color.BLUE);
        activity.view.runMeasurementTool(MeasurementType.RECTANGLE, fallback);
        // The rectangle spans from the press (200,600) to the release (400,750). That is 200 by
        // 150 pixels, an area of 200 × 150 = 30000.
        drag(view, 200, 600, 300, 700, 400, 750);

        RectangleDrawable rectangle = find(DrawingModel.getInstance().getShapes(), RectangleDrawable.class);
        assertEquals(new Rect(200, 600, 400, 750), rectangle.getBounds());
        assertTrue(rectangle.is_isShowSize() && rectangle.is_isShowArea());
        assertEquals(activity.getString(R.string.Size) + ": 200 x 150 px", rectangle.getSize());
        assertEquals(activity.getString(R.string.Area) + ": 30000 px²", rectangle.getArea());
        JSONObject json = rectangle.toJSON();
        // "tc" holds the text colour in the shape's JSON.
        assertEquals(Color.RED, json.getInt("tc"));
        // Only the RGB bits of the background "tbc" are compared, because its alpha byte is masked
        // off on both sides.
        assertEquals(Color.BLUE & 0xFFFFFF, json.getInt("tbc") & 0xFFFFFF);
        // A finished rectangle is reported to the host once.
        assertEquals(1, activity.updates);
    }

    @Test
    public void rectangleReleasedLevelWithItsStartIsReported() {
        activity.view.runMeasurementTool(MeasurementType.RECTANGLE, fallback);
        // The release at y 600 is level with the start. The bounds keep the last move (300,700)
        // instead of collapsing to zero height.
        drag(view, 200, 600, 250, 650, 300, 700, 400, 600);
        assertEquals(new Rect(200, 600, 300, 700), find(DrawingModel.getInstance().getShapes(), RectangleDrawable.class).getBounds());
        // Even so, the shape is reported once.
        assertEquals(1, activity.updates);
    }

    @Test
    public void textComesFromThePopupAndIsReportedOnlyAfterIt() {
        activity.view.runMeasurementTool(MeasurementType.TEXT, fallback);
        drag(view, 300, 600, 350, 650);
        TextDrawable text = find(DrawingModel.getInstance().getShapes(), TextDrawable.class);
        // Placing the text reports nothing until its text is given.
        assertEquals(0, activity.updates);

        // The text is supplied through the popup, and only then is the shape reported.
        MeasurementTestHost.answerText("Sample");
        assertEquals("Sample", text.getText());
        assertEquals(1, activity.updates);
    }
}
