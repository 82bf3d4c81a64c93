/*
 * Drives the logged-in app through teacher commands typed on the StandIn process, and after each
 * one waits on what the user can see. The checks cover the camera list, the title, the live
 * bitmap, the hand button, the annotation model, files and the server's printed log. Each test
 * first calls loginAs, which starts a fresh server and app. Every check polls with waitFor,
 * because the commands travel over the socket and the app's own threads before they take effect.
 */
package com.ixsaza.leicaair.airclass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.LiveActivity;
import com.ixsaza.leicaair.live.LiveFragment;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each teacher command typed on the stand-in changes what the logged-in user sees. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassroomCommandsTest extends ClassroomHost {
    /**
     * Lists one user of type 3 and two of type 1; the tests expect only the two type-1 names as
     * camera servers, in this order.
     */
    static final String CAMERAS = "{\"commandID\":6,\"online-users\":[{\"user\":\"Mr T\",\"usertype\":3},"
            + "{\"user\":\"Demo Camera 1\",\"usertype\":1},{\"user\":\"Demo Camera 2\",\"usertype\":1}]}";

    /** Ann at Demo Camera 1, logged in to Room 1, whose server gives her the user type. */
    void loginAs(int usertype) throws Exception {
        // The empty string is the password; the rest are the server's arguments, giving the user
        // type and the room name it announces.
        loginAs("Demo Camera 1", "Ann", "", "--usertype", "" + usertype, "--name", "Room 1");
    }

    static List<String> cameraServers() {
        List<String> names = new ArrayList<>();
        // The names keep the list's order, so the equals checks below also check the order of the
        // servers.
        for (ICameraServer server : DeviceUtils.getInstance().getCameraServerList()) names.add(server.getServerName());
        return names;
    }

    static Bitmap shown() {
        // The tests compare this bitmap by identity with the manager's blank and black images, so
        // these must be the very same objects that are shown.
        return ((IImageView) DeviceUtils.getInstance().getLiveImageViewer()).getTouchViewHelper().getBitmap();
    }

    String title() {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /** The shown frame's centre matches the picture's centre of the 1280x720 window at left, top. */
    static boolean showsWindowOf(int picture, int left, int top) {
        Bitmap frame = shown();
        // Returns false when no frame has arrived yet or the frame isn't 1280 wide, so waitFor
        // keeps polling instead of failing on a missing bitmap.
        if (frame == null || frame.getWidth() != 1280) return false;
        Bitmap image = BitmapFactory.decodeResource(DeviceUtils.getInstance().getResources(), picture);
        for (int[] p : new int[][]{{640, 360}, {200, 150}, {1000, 500}}) {
            // The frame's point (x, y) is matched against the picture's point (left + x, top + y),
            // so the three samples check where the window lies, not just which picture is used.
            int a = frame.getPixel(p[0], p[1]), b = image.getPixel(left + p[0], top + p[1]);
            // Red and blue are compared in either order: the demo frames hold them swapped.
            int green = Math.abs(Color.green(a) - Color.green(b));
            // Takes the smaller of the straight and the swapped red/blue difference. For a = (200,
            // 100, 50) and b = (50, 100, 200), the straight sum is 300 but the swapped one is 0,
            // so the point matches.
            int redBlue = Math.min(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.blue(a) - Color.blue(b)),
                    Math.abs(Color.red(a) - Color.blue(b)) + Math.abs(Color.blue(a) - Color.red(b)));
            // Any single sample off by more than 30 over the three channels fails the whole
            // window.
            if (green + redBlue > 30) return false;
        }
        return true;
    }

    @Test
    public void cameraListSwitchBlankAndLock() throws Exception {
        loginAs(2);
        server.type(CAMERAS);
        waitFor("camera list", 5000, () -> cameraServers().equals(List.of("Demo Camera 1", "Demo Camera 2")));
        // The drawer's grid is filled apart from the DeviceUtils list, so both are waited for.
        waitFor("drawer list", 5000, () -> ((GridView) activity.findViewById(R.id.cameraServerList)).getCount() == 2);

        server.type("{\"commandID\":7,\"version\":{\"name\":\"Demo Camera 2\"}}");
        // The title holds the display name and the camera chosen by the command, which shows the
        // switch reached the UI.
        waitFor("switched", 5000, () -> title().equals("Airclass - Ann (Demo Camera 2)"));
        waitFor("live frames", 10000, () -> shown() != null && shown().getWidth() == 1280);

        server.type("{\"commandID\":12}");
        // Waits for the identical blank bitmap object; a copy with the same pixels would not pass.
        waitFor("blank image", 5000, () -> shown() == classroom().getBlankImage());

        server.type("{\"commandID\":3}");
        // After this command the user must be both shown the black image and logged out.
        waitFor("locked: black image", 5000, () -> shown() == classroom().getBlackImage() && !classroom().isLogin());
    }

    @Test
    public void frameRateShowsAgainAfterLogoutWhenALiveCameraIsChosen() throws Exception {
        loginAs(2);
        ((CheckBox) activity.findViewById(R.id.isShowFps)).performClick();
        // The same login button logs out when a user is logged in, which leaves the black image
        // shown.
        activity.findViewById(R.id.login).performClick();
        waitFor("logged out", 5000, () -> !classroom().isLogin() && shown() == classroom().getBlackImage());

        GridView servers = activity.findViewById(R.id.cameraServerList);
        // Clicking grid row 0 picks a live camera with no classroom login; the FPS box ticked
        // before logout must still bring back a frame rate.
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        TextView fps = activity.findViewById(R.id.fps_indicator);
        waitFor("frame rate text", 10000, () -> fps.getText().length() > 0);
    }

    @Test
    public void demoCameraImageAndWindowChosenByTeacher() throws Exception {
        loginAs(2);
        server.type(CAMERAS);
        waitFor("demo camera frames", 10000, () -> shown() != null && shown().getWidth() == 1280);
        // Asks for the 1280 x 720 window at 500, 400 of picture demo3 on Demo Camera 1.
        server.type("{\"commandID\":18,\"from\":\"Demo Camera 1\",\"to\":\"demo3\",\"left\":500,\"top\":400,\"width\":1280,\"height\":720}");
        waitFor("demo3 window", 10000, () -> showsWindowOf(R.drawable.demo3, 500, 400));

        // An image name the demo camera doesn't know leaves the old image, and later commands still arrive.
        server.type("{\"commandID\":18,\"from\":\"Demo Camera 1\",\"to\":\"demo9\",\"left\":0,\"top\":0,\"width\":1280,\"height\":720}");
        // The hand turning on proves this later command was still handled after the unknown image
        // name.
        server.type("{\"commandID\":16}");
        ImageButton hand = activity.findViewById(R.id.isRaiseHand);
        waitFor("hand raised", 5000, () -> shadowOf(hand.getDrawable()).getCreatedFromResId() == R.drawable.handon);
        runClocked(500);
        // Half a second more on the clock still shows the demo3 window, so the unknown name didn't
        // replace it.
        assertTrue(showsWindowOf(R.drawable.demo3, 500, 400));
    }

    @Test
    public void sharedAnnotationsAndTheirPictures() throws Exception {
        loginAs(2);
        server.type(CAMERAS);
        server.type("{\"commandID\":34,\"flag\":1}");
        // The teacher's app uploaded a picture of its annotations.
        byte[] picture = {1, 2, 3, 4};
        // A PUT on the server's HTTP port stores the bytes under the name that the annotation
        // command then refers to.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort + "/images/shared.jpg").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(picture);
        assertEquals(200, put.getResponseCode());

        // The second shape's "im" field names shared.jpg, so showing it makes the app fetch the
        // picture from the server.
        server.type("{\"commandID\":15,\"from\":\"Demo Camera 1\",\"time\":\"7\",\"iw\":1280,\"ih\":720,\"a\":["
                + "{\"t\":4,\"oc\":-65536,\"ot\":3,\"p\":\"100,100,400,300\",\"f\":{\"si\":20},\"l\":\"\",\"lo\":\"100,100\",\"co\":\"100,100\"},"
                + "{\"t\":9,\"p\":\"500,100,700,300\",\"f\":{\"si\":20},\"l\":\"\",\"lo\":\"500,100\",\"co\":\"500,100\",\"im\":\"shared.jpg\"}]}");
        waitFor("annotations shown", 5000, () -> DrawingModel.getInstance().getShapes().size() == 2);
        File fetched = new File(ImageFileUtils.getInternalImageFilePath("shared.jpg"));
        // Waits on the length first, because the file can exist while it is still being written;
        // the bytes are compared after.
        waitFor("picture fetched", 10000, () -> fetched.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(fetched.toPath()));

        // The teacher asks for a picture of the user's own annotations.
        try (FileOutputStream out = new FileOutputStream(ImageFileUtils.getInternalImageFilePath("mine.jpg"))) {
            out.write(new byte[]{5, 6, 7});
        }
        server.type("{\"commandID\":30,\"flag\":1,\"items\":[\"http://127.0.0.1:" + server.httpPort + "/images/mine.jpg\"]}");
        waitFor("picture uploaded", 10000, () -> server.printed("stored image mine.jpg"));

        // The user's own change of the annotations goes to the server, which answers later queries with it.
        ((LeicaAirActivityBase) activity).processCommand(R.id.select_all);
        ((LeicaAirActivityBase) activity).processCommand(R.id.action_delete);
        // Deleting every shape makes the app send its own command 15 for Demo Camera 1.
        waitFor("own annotations sent", 5000, () -> server.printed("recv {\"commandID\":15,\"from\":\"Demo Camera 1\""));
        // A later answer holding an empty shape list shows the server kept the user's deletion.
        waitFor("query answered", 10000, () -> server.printed("\"a\":[],\"time\":"));
    }

    @Test
    public void raisedHandAndLogLevel() throws Exception {
        loginAs(2);
        ImageButton hand = activity.findViewById(R.id.isRaiseHand);
        hand.performClick();
        // The drawable is checked through its resource id, since the button changes its image on
        // each press.
        waitFor("hand raised", 5000, () -> shadowOf(hand.getDrawable()).getCreatedFromResId() == R.drawable.handon);
        hand.performClick();
        waitFor("hand lowered", 5000, () -> shadowOf(hand.getDrawable()).getCreatedFromResId() == R.drawable.handoff);

        server.type("{\"commandID\":35,\"flag\":3}");
        // The flag value becomes the app's log level.
        waitFor("log level", 5000, () -> DeviceUtils.getInstance().logLevel() == 3);
    }

    @Test
    public void captureAndShareOnClassroomDemoCamera() throws Exception {
        loginAs(3);
        server.type(CAMERAS);
        waitFor("camera list", 5000, () -> cameraServers().equals(List.of("Demo Camera 1", "Demo Camera 2")));
        waitFor("demo camera frames", 10000, () -> shown() != null && shown().getWidth() == 1280);
        // The format list is filled after the frames start, so index 2 can be set only once all
        // three are present.
        waitFor("still formats", 5000, () -> DeviceUtils.getInstance().getCameraServer().getStillFormatList().size() == 3);
        // As the capture format dialog does: the "3M" still, 2048x1536.
        DeviceUtils.getInstance().getCameraServer().setActiveStillFormat(2);
        File album = new File(ImageFileUtils.imageRoot());
        LiveFragment live = (LiveFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.liveview);
        live.capturePicture();
        // The filter counts only captured files, so other files in the album don't break the count
        // of one.
        waitFor("captured", 10000, () -> album.listFiles((d, n) -> n.startsWith("IMG_")).length == 1);
        File captured = album.listFiles((d, n) -> n.startsWith("IMG_"))[0];
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Bounds-only decoding reads just the header; until the file is written in full the width
        // stays 0 and polling goes on.
        waitFor("picture written", 5000, () -> {
            BitmapFactory.decodeFile(captured.getPath(), size);
            return size.outWidth > 0;
        });
        assertEquals(2048, size.outWidth);

        ((LiveActivity) activity).onShareButtonClick();
        // peek leaves the intent queued, so getNextStartedActivity can still take it for the
        // check.
        waitFor("shared", 10000, () -> Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
