/*
 * Takes one camera of a kind-3 server from listed to live at 320 wide, then picks the second live
 * format, grey mode and the second still format in a single open of the dialog. The frames that
 * follow must come back 640 wide and grey. A shutter tap must then leave a 2048-wide picture in
 * the current album. newestPicture is polled by waitFor until that file can be decoded.
 */
package com.ixsaza.leicaair.live;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.Test;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The capture-format dialog against a kind-3 camera: live format, grey, a still format captured into the album. */
public class CaptureFormatTest extends CameraHost {

    /**
     * Lists the current album's directory and keeps only the names that start with IMG_. It
     * returns the first entry listFiles yields, and null when the directory is missing (listFiles
     * gives null) or holds no such file.
     */
    static File newestPicture() {
        File[] files = new File(ImageFileUtils.getAlbumPath(DeviceUtils.getInstance().getCurrentAlbum())).listFiles((d, n) -> n.startsWith("IMG_"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void liveFormatGreyAndStillCapture() throws Exception {
        addStandIn(3);
        click(activity, R.id.cameraServerList, "Stand-in Camera");
        waitFor("its cameras", 10000, () -> server("Stand-in Camera").getCameraList().size() == 2);
        click(activity, R.id.cameraList, "Cam B");
        // The dialog's lists are filled from the server, so it waits for four things before
        // opening the dialog: switchcam set to camera 1, more than three frames at 320 wide, and a
        // still format list of three entries.
        waitFor("Cam B live", 15000, () -> camera.get("switchcam").equals("{\"camera\":1}") && frames() > 3 && frameWidth() == 320
                && server("Stand-in Camera").getStillFormatList().size() == 3);
        openImageEdit();

        activity.findViewById(R.id.action_stillformat).performClick();
        View dialog = popup();
        ListView live = dialog.findViewById(R.id.live_format_list);
        // getView builds the row for position 1 and clicking it picks the second live format; the
        // wait below expects 640-wide frames from that choice.
        live.getAdapter().getView(1, null, live).performClick();
        dialog.findViewById(R.id.imageTypeGray).performClick();
        ListView still = dialog.findViewById(R.id.format_list);
        still.getAdapter().getView(1, null, still).performClick();
        // bw_mode 1 on the camera side and 640-wide frames together show that both the grey toggle
        // and the live format reached the camera.
        waitFor("640x480 grey frames", 10000, () -> camera.get("bw_mode").equals("{\"bw_mode\":1}") && frameWidth() == 640);

        // The shutter sounds play as short clips.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(activity).clickMenuItem(R.id.captureImage);
        // Idling the main looper runs what the capture posted, so any chooser it opens is showing
        // before popup() is asked.
        shadowOf(Looper.getMainLooper()).idle();
        View choose = popup();
        // A calibration chooser may appear; when it does, noCalibration lets the capture go on,
        // and when it does not, the check skips it.
        if (choose != null && choose.findViewById(R.id.noCalibration) != null) choose.findViewById(R.id.noCalibration).performClick();
        waitFor("2048x1536 still in the album", 15000, () -> {
            File f = newestPicture();
            // Decoding proves the file is a whole image, and a width of 2048 matches the still
            // format picked at position 1.
            return f != null && BitmapFactory.decodeFile(f.getPath()) != null && BitmapFactory.decodeFile(f.getPath()).getWidth() == 2048;
        });
    }
}
