/*
 * Tests adding a camera address that nothing answers. Each test adds the address by hand, waits
 * for the "could not find" alert and confirms it, after which the server must appear as an
 * UnknownCameraServer. One test uses an address with a scheme and no port and checks the stored
 * host. Another builds a reused list row for the unknown camera and deletes it through that row's
 * button.
 */
package com.ixsaza.leicaair.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.unknowncamera.UnknownCameraServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** An address that answers nothing: the "could not find" dialog, and OK adds it as an unknown camera. */
public class UnknownCameraTest extends CameraHost {
    /**
     * Returns the first shown AlertDialog that is still showing, or null if there is none. Any
     * showing alert matches, so the delete confirmation later is found the same way.
     */
    static AlertDialog couldNotFind() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void silentAddressAddedAsUnknownAfterOk() throws Exception {
        // A free port is taken so that nothing is listening at the added address.
        int silent = freePort(HOST);
        app = startApp();
        Activity activity = app.get();
        openDrawer(activity);
        addByHand(activity, "Nobody", HOST + ":" + silent);
        waitFor("could not find", 10000, () -> couldNotFind() != null);
        // The positive button is the OK that adds the address anyway.
        couldNotFind().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unknown camera", 5000, () -> server("Nobody") instanceof UnknownCameraServer);
    }

    @Test
    public void addressWithSchemeAndNoPortKeepsItsHost() throws Exception {
        app = startApp();
        Activity activity = app.get();
        openDrawer(activity);
        // The address has an http scheme and no port; the stored host must still be HOST.
        addByHand(activity, "Nobody", "http://" + HOST);
        waitFor("could not find", 10000, () -> couldNotFind() != null);
        couldNotFind().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unknown camera", 5000, () -> server("Nobody") instanceof UnknownCameraServer);
        assertEquals(HOST, server("Nobody").getHostAddress());
    }

    /** In the list, a row scrolled out and reused for the unknown camera shows its delete button, which deletes that camera. */
    @Test
    public void recycledRowDeletesTheCameraItShows() throws Exception {
        int silent = freePort(HOST);
        app = startApp();
        Activity activity = app.get();
        openDrawer(activity);
        activity.findViewById(R.id.btnCameraListView).performClick();
        addByHand(activity, "Nobody", HOST + ":" + silent);
        waitFor("could not find", 10000, () -> couldNotFind() != null);
        couldNotFind().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unknown camera listed", 5000, () -> row(activity, R.id.cameraServerList, "Nobody") != null);
        // The grid's items are read as ListObjectModel to tell the unknown camera's row from the
        // others.
        GridView grid = activity.findViewById(R.id.cameraServerList);
        // shown ends at the unknown camera's position and other at the last different row. Both
        // stay -1 if no such row exists.
        int shown = -1, other = -1;
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ListObjectModel) grid.getItemAtPosition(i)).getName().equals("Nobody")) shown = i;
            else other = i;
        }
        // The row for another server is built first and passed as the convertView for the unknown
        // camera's position. This mimics a row scrolled out and reused, and its delete button is
        // taken from the reused view.
        View delete = grid.getAdapter().getView(shown, grid.getAdapter().getView(other, null, grid), grid).findViewById(R.id.deleteCameraServer);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Delete asks for confirmation in an alert, which couldNotFind also returns because it
        // matches any showing AlertDialog.
        couldNotFind().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", 5000, () -> server("Nobody") == null);
    }
}
