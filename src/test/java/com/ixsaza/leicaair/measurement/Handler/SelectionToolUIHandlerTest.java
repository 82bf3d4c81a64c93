/*
 * Tests the selection tool on two rectangles added straight to DrawingModel. The test drags, draws
 * rubber bands and taps on the host view, and checks which shapes move or become selected. A tap
 * on a selected shape asks for a comment. A tap on empty space clears the selection and falls
 * through to the listener handed to runMeasurementTool, which counts it in taps.
 */
package com.ixsaza.leicaair.measurement.Handler;

import static com.ixsaza.leicaair.measurement.MeasurementTestHost.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.MeasurementTestHost;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;
import com.ixsaza.leicaair.utils.MeasurementType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionToolUIHandlerTest {

    /**
     * Counts the touches that reach the view's own listener, which the selection tool passes on.
     */
    int taps;

    /**
     * Creates a rectangle with the given bounds and adds it to the shared model, so the selection
     * tool can find it.
     */
    static RectangleDrawable rectangle(int left, int top, int right, int bottom) {
        RectangleDrawable rectangle = new RectangleDrawable();
        rectangle.setBounds(left, top, right, bottom);
        DrawingModel.getInstance().addShape(rectangle);
        return rectangle;
    }

    @Test
    public void dragMovesTheTouchedShapeAndTheRubberBandSelectsWhatItContains() throws Exception {
        MeasurementTestHost.HostActivity activity = MeasurementTestHost.setUp();
        View view = activity.view;
        RectangleDrawable first = rectangle(200, 200, 300, 300);
        RectangleDrawable second = rectangle(600, 600, 700, 700);
        activity.view.runMeasurementTool(MeasurementType.SELECTION, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                taps++;
                return true;
            }
        });

        // The drag presses inside the first rectangle and moves (50,40) in all, so
        // (200,200,300,300) becomes (250,240,350,340).
        drag(view, 250, 250, 280, 270, 300, 290);
        assertEquals(new Rect(250, 240, 350, 340), first.getBounds());
        assertEquals(new Rect(600, 600, 700, 700), second.getBounds());
        assertTrue(first.isShapeSelected());
        // A moved shape is reported once.
        assertEquals(1, activity.updates);

        // Left to right, a shape only partly inside the band is not selected.
        drag(view, 550, 550, 600, 620, 650, 750);
        assertFalse(first.isShapeSelected());
        assertFalse(second.isShapeSelected());
        // Ending at (750,750) contains the second rectangle wholly.
        drag(view, 550, 550, 600, 620, 750, 750);
        assertFalse(first.isShapeSelected());
        assertTrue(second.isShapeSelected());
        // Band selection adds no report, so the count stays at one.
        assertEquals(1, activity.updates);

        // A tap on the selected rectangle asks for its comment.
        drag(view, 650, 650);
        MeasurementTestHost.answerText("Note");
        assertEquals("Note", second.getCommentText());
        // The comment leaves the shape's bounds untouched.
        assertEquals(new Rect(600, 600, 700, 700), second.getBounds());

        // A tap on empty space clears the selection and reaches the view's own listener.
        drag(view, 900, 150);
        assertFalse(second.isShapeSelected());
        // Only this tap reached the fallback listener.
        assertEquals(1, taps);
    }
}
