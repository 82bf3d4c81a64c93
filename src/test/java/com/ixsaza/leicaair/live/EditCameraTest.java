/*
 * Checks a hand-added server in list mode, reached through its row the way a finger reaches it. A
 * long press opens a popup without changing the selected server, and Cancel closes it. Edit
 * renames the entry and re-enters the same address, after which the server must come back as an
 * AcquireCameraServer. The row's delete button, confirmed in a dialog, then removes it from both
 * the server list and the grid. longPress builds the gesture from raw touch events on the grid and
 * lets the looper's clock run past the long-press timeout.
 */
package com.ixsaza.leicaair.live;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.rtspcamera.AcquireCameraServer;
import com.ixsaza.leicaair.utils.DeviceUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A hand-added server in list mode: its context popup on a long press, edited and deleted. */
public class EditCameraTest extends CameraHost {

    /** A finger held on the server's row, as the user does. */
    void longPress(String name) throws Exception {
        // Only the grid's child views are searched, so the row must be on screen; each child i
        // stands for adapter position getFirstVisiblePosition() + i.
        GridView grid = activity.findViewById(R.id.cameraServerList);
        View row = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ListObjectModel) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getName().equals(name)) row = grid.getChildAt(i);
        }
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] g = new int[2];
        grid.getLocationInWindow(g);
        // dispatchTouchEvent takes coordinates local to the grid: the row's window position minus
        // the grid's, plus half the row's size, gives the row's centre.
        float x = at[0] - g[0] + row.getWidth() / 2f, y = at[1] - g[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past the long-press timeout, plus 200 ms, lets the pending
        // long-press callback fire before the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        long up = SystemClock.uptimeMillis();
        // The up event carries the down time of the first event, so both belong to one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("touch handled", 1000, () -> true);
    }

    @Test
    public void contextPopupEditAndDelete() throws Exception {
        camera = new StandIn(3);
        app = startApp();
        activity = app.get();
        openDrawer(activity);
        activity.findViewById(R.id.btnCameraListView).performClick();
        addByHand(activity, "Bench", HOST + ":" + camera.port);
        waitFor("server listed", 10000, () -> row(activity, R.id.cameraServerList, "Stand-in Camera") != null);
        // The index before the long press, kept to show that the press selects nothing.
        int selected = DeviceUtils.getInstance().getCameraServerIndex();

        longPress("Stand-in Camera");
        View menu = popup();
        assertTrue(menu.findViewById(R.id.btnEdit) != null);
        assertEquals("the long press selects nothing", selected, DeviceUtils.getInstance().getCameraServerIndex());
        menu.findViewById(R.id.btnCancel).performClick();
        assertNull(popup());

        longPress("Stand-in Camera");
        popup().findViewById(R.id.btnEdit).performClick();
        View editor = popup();
        ((EditText) editor.findViewById(R.id.editName)).setText("Bench 2");
        ((EditText) editor.findViewById(R.id.editIP)).setText(HOST + ":" + camera.port);
        editor.findViewById(R.id.btnOk).performClick();
        // Either the server has left the list, or it is back as an AcquireCameraServer with its
        // custom name recorded.
        waitFor("edited server verified again", 10000, () -> !DeviceUtils.getInstance().getCameraServerList().contains(server("Stand-in Camera"))
                || server("Stand-in Camera") instanceof AcquireCameraServer && DeviceUtils.getInstance().containCustomServerName("Stand-in Camera"));
        // Lets a second's pending work run, so the kind checked below is the one left once it has
        // settled.
        LiveHost.run(1000);
        assertTrue("rebuilt as the kind it announced", server("Stand-in Camera") instanceof AcquireCameraServer);

        row(activity, R.id.cameraServerList, "Stand-in Camera").findViewById(R.id.deleteCameraServer).performClick();
        // The delete button asks first; its positive button confirms the removal.
        UnknownCameraTest.couldNotFind().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", 5000, () -> server("Stand-in Camera") == null && row(activity, R.id.cameraServerList, "Stand-in Camera") == null);
    }
}
