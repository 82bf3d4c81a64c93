/*
 * Tests shape sizes and labels, the drawing and selection tools, saving shapes, and decimal
 * formatting. Each test runs on the host MeasurementTestHost.setUp builds: a 1000x1000 image shown
 * at scale 1, a fresh drawing model already holding the scale bar and the calibration line, and
 * measurement mode on. A test either builds a shape and reads it directly, or adds it to the
 * model, picks a tool with runMeasurementTool and drags through the view, so the touches reach the
 * shapes the way a finger's would.
 */
package com.ixsaza.leicaair.measurement;

import static com.ixsaza.leicaair.measurement.MeasurementTestHost.drag;
import static com.ixsaza.leicaair.measurement.MeasurementTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.CalibrationLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.CircleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.DistanceLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.LineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RadiusCircleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Mended faults of the shapes, their tools and the measurement formatting. */
@RunWith(RobolectricTestRunner.class)
public class ShapeFaultsTest {

    MeasurementTestHost.HostActivity activity;
    /**
     * A listener that consumes every event, handed to runMeasurementTool as its second argument in
     * each tool test.
     */
    View.OnTouchListener fallback = (v, event) -> true;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test gets its own DeviceUtils instance and drawing
        // model, and no shapes carry over from the test before.
        activity = MeasurementTestHost.setUp();
    }

    @Test
    public void saveAndReloadKeepsTheScaleBarWhereItWas() throws Exception {
        // Keeps the last scale bar in the model; if there were none it would stay null and the
        // setBounds below would throw.
        CustomShapeDrawable scaleBar = null;
        for (CustomShapeDrawable shape : DrawingModel.getInstance().getShapes()) {
            scaleBar = shape.measurementType() == MeasurementType.SCALEBAR ? shape : scaleBar;
        }
        // Same 300 px horizontal length as the bar setUp adds at (50,50)-(350,50), so only its
        // position differs from the default.
        scaleBar.setBounds(600, 900, 900, 900);
        File file = new File(activity.getFilesDir(), "m.xml");
        DrawingModel.getInstance().saveShapes(file.getPath());
        // Read back through the serializer rather than the model, so the check covers what the
        // file holds.
        List<CustomShapeDrawable> loaded = CustomShapeDrawableSerializer.loadShapes(file.getPath());
        int scaleBars = 0;
        // Counting as well as checking bounds means a second scale bar in the file also fails the
        // test.
        for (CustomShapeDrawable shape : loaded) {
            if (shape.measurementType() == MeasurementType.SCALEBAR) {
                scaleBars++;
                assertEquals(new Rect(600, 900, 900, 900), shape.getBounds());
            }
        }
        assertEquals(1, scaleBars);
    }

    @Test
    public void verticalDistanceLineHasItsLength() {
        DistanceLineDrawable line = new DistanceLineDrawable();
        // Width 0 and height 200, so the whole length comes from the vertical extent.
        line.setBounds(500, 100, 500, 300);
        assertEquals(activity.getString(R.string.Length) + ": 200 px", line.getSize());
    }

    @Test
    public void radiusCircleLabelsItsRadius() {
        RadiusCircleDrawable circle = new RadiusCircleDrawable();
        // The bounds are 146 px wide, and 146 / 2 = 73 is the radius the label must show.
        circle.setBounds(100, 100, 246, 246);
        assertEquals(activity.getString(R.string.Radius) + ": 73 px", circle.getSize());
    }

    @Test
    public void calibrationLineStretchedByItsEndInSmallStepsKeepsStretching() {
        activity.view.runMeasurementTool(MeasurementType.CALIBRATION_BAR, fallback);
        CalibrationLineDrawable line = find(DrawingModel.getInstance().getShapes(), CalibrationLineDrawable.class);
        // Twenty-two points from x=350 to 350+10*21=560 along y=50; drag turns them into a down,
        // 20 moves and an up.
        int[] xy = new int[2 * 22];
        for (int i = 0; i < 22; i++) {
            // The first point is the right end of the calibration line setUp adds at
            // (50,50)-(350,50).
            xy[2 * i] = 350 + 10 * i;
            xy[2 * i + 1] = 50;
        }
        drag(activity.view, xy);
        // The left end must stay at 50 while the right end follows the last point to 560.
        assertEquals(new Rect(50, 50, 560, 50), line.getBounds());
    }

    @Test
    public void topRightCornerOfARectangleResizesIt() {
        RectangleDrawable rectangle = new RectangleDrawable();
        rectangle.setBounds(200, 200, 400, 400);
        DrawingModel.getInstance().addShape(rectangle);
        activity.view.runMeasurementTool(MeasurementType.SELECTION, fallback);
        // On the corner's handle, just right of the rectangle.
        drag(activity.view, 408, 192, 440, 170, 480, 120);
        // The opposite corner, left and bottom, must stay put while the right edge grows.
        assertEquals(200, rectangle.getBounds().left);
        assertEquals(400, rectangle.getBounds().bottom);
        assertTrue(rectangle.getBounds().right > 400);
    }

    @Test
    public void circleTopDraggedPastItsBottomAndBackKeepsItsBottom() {
        CircleDrawable circle = new CircleDrawable();
        circle.setBounds(200, 200, 400, 400);
        DrawingModel.getInstance().addShape(circle);
        activity.view.runMeasurementTool(MeasurementType.SELECTION, fallback);
        // Presses the top middle (300,200), moves below the bottom edge at 400 to y=450, then back
        // up to y=300.
        drag(activity.view, 300, 200, 301, 450, 302, 300);
        // Ends with the top at the release point and the bottom still at 400, not swapped after
        // crossing.
        assertEquals(300, circle.getBounds().top);
        assertEquals(400, circle.getBounds().bottom);
    }

    @Test
    public void commentInsideARectangleIsDraggedAlone() {
        RectangleDrawable rectangle = new RectangleDrawable();
        rectangle.setBounds(200, 200, 400, 400);
        // The comment box is placed inside the rectangle, and the press at (251,255) lands on it.
        rectangle.setCommentTextBoundLocation(250, 250);
        rectangle.setCommentTextBoundMoved(true);
        rectangle.setCommentText("Note");
        DrawingModel.getInstance().addShape(rectangle);
        activity.view.runMeasurementTool(MeasurementType.SELECTION, fallback);
        drag(activity.view, 251, 255, 271, 275, 291, 295);
        // A 40 px move of the comment must leave the rectangle's bounds as they were.
        assertEquals(new Rect(200, 200, 400, 400), rectangle.getBounds());
    }

    @Test
    public void angleFollowsTheAngleDisplayOption() {
        // Line sizes off and angle sizes on, so the result shows which of the two options the
        // angle reads.
        MeasurementUtils.measurementContext.getDisplayOption().setIsLineShowSize(false);
        MeasurementUtils.measurementContext.getDisplayOption().setIsAngleShowSize(true);
        activity.view.runMeasurementTool(MeasurementType.ANGLE, fallback);
        // Three points: down at (700,300), one move to (600,400), up at (500,500).
        drag(activity.view, 700, 300, 600, 400, 500, 500);
        AngleDrawable angle = find(DrawingModel.getInstance().getShapes(), AngleDrawable.class);
        assertTrue(angle.is_isShowSize());
    }

    @Test
    public void labelOfALineSitsAtItsMiddle() {
        LineDrawable line = new LineDrawable();
        line.setBounds(100, 100, 300, 200);
        // Midpoint of (100,100) and (300,200) is ((100+300)/2, (100+200)/2) = (200,150).
        assertEquals(new Point(200, 150), line.shapeCentral());
    }

    @Test
    public void lineStraightLeftIsMinusNinety() {
        // Compared within 1e-9, since the result is a double.
        assertEquals(-90.0, MeasurementUtils.getSweepAngle(new Point(0, 0), new Point(100, 0), new Point(100, 100)), 1e-9);
    }

    @Test
    public void smallValuesGetTheDecimalsTheyNeed() {
        // The US locale makes the expected strings use a point as the decimal separator.
        Locale.setDefault(Locale.US);
        // With two decimals asked for, 0.001 keeps its third decimal instead of rounding to zero,
        // while 12.345678 rounds to 12.35.
        assertEquals("0.001", CalibrationConversionUtil.formatToLocaleDecimalPlace(2, "0.001"));
        assertEquals("12.35", CalibrationConversionUtil.formatToLocaleDecimalPlace(2, "12.345678"));
    }
}
