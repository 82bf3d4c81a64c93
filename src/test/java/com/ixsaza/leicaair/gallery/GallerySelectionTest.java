/*
 * Robolectric tests of the gallery grid's selection mode, with the contextual actions driven
 * through the fragment's action mode. The select helper long-presses the first position and then
 * taps the given ones. action runs a menu item and lets the looper settle; answer presses a button
 * on the latest alert dialog; pick taps an album in the copy/move picker. The tests cover rename
 * with a name clash and then delete, copy and move into another album with an overwrite
 * confirmation, and the info popup and sharing an image with its measurements drawn in.
 */
package com.ixsaza.leicaair.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.DataSetObserver;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ImageFileInfoSerializer;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.ixsaza.leicaair.LiveHost.popup;
import static com.ixsaza.leicaair.gallery.GalleryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Selection mode of the grid: a long press, then taps; the contextual bar's actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GallerySelectionTest {
    static final String A = ImageFileUtils.DEFAULT_ALBUM;

    @After
    public void endLive() {
        end();
    }

    /**
     * The gallery's grid lives in this fragment, which owns the action mode that the actions use.
     */
    static GalleryFragment fragment(GalleryActivity gallery) {
        return (GalleryFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.image_gallery_frame);
    }

    /** Long press on the first position, then taps on the others. */
    static GalleryFragment select(GalleryActivity gallery, int... positions) {
        GridView grid = grid(gallery);
        // Calls the listener directly, with the position also passed as the row id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(positions[0]), positions[0], positions[0]);
        // The first position is tapped too, after the long press; the tests rely on the selection
        // holding exactly the given positions.
        for (int p : positions) {
            tapItem(grid, p);
        }
        return fragment(gallery);
    }

    static void action(GalleryActivity gallery, int id) {
        // Requires selection mode to be active; mActionMode is the fragment's field, read
        // directly.
        fragment(gallery).mActionMode.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static void answer(int button) {
        // The latest dialog is the confirmation that the preceding action opened, such as delete
        // or overwrite.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** The album picker of copy and move; taps the album at the position. */
    static void pick(GalleryActivity gallery, int position) {
        // The picker is found by its tag, which is the GallerySelectionCopyMove string.
        DialogFragment picker = (DialogFragment) gallery.getSupportFragmentManager()
                .findFragmentByTag(gallery.getString(R.string.GallerySelectionCopyMove));
        // The album grid sits in the dialog's own window, not the activity's.
        GridView albums = albums(picker.getDialog().getWindow().getDecorView());
        tapItem(albums, position);
    }

    @Test
    public void renameThenDelete() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        jpeg(A, "IMG_2.jpg", 64, 48, Color.GREEN);
        rectangle(A, "IMG_2.jpg", "4,4,30,30");
        GalleryActivity gallery = openGallery();

        select(gallery, 1);
        action(gallery, R.id.item_rename);
        ((EditText) popup().findViewById(R.id.text_input)).setText("IMG_1");
        // IMG_1 already exists, so the popup must stay open with an ImageExist toast; the next
        // line types into the same popup.
        click(popup(), R.id.btnOk);
        assertEquals(gallery.getString(R.string.ImageExist), ShadowToast.getTextOfLatestToast());
        ((EditText) popup().findViewById(R.id.text_input)).setText("Leaf");
        click(popup(), R.id.btnOk);
        assertEquals(gallery.getString(R.string.RenameSucceeded), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(album(A), "Leaf.jpg").exists());
        assertFalse(new File(album(A), "IMG_2.jpg").exists());
        // The measurement file follows the image to its new name.
        assertTrue(new File(ImageFileUtils.getMeasurementFilePath(A, "Leaf.jpg")).exists());

        // A one-element array, because the anonymous observer can only change what an effectively
        // final variable refers to.
        int[] drawerUpdates = {0};
        albums(gallery).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                drawerUpdates[0]++;
            }
        });
        // The grid now holds IMG_1.jpg and Leaf.jpg, and both are selected.
        select(gallery, 0, 1);
        action(gallery, R.id.item_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // R.string._imagesDeleted is formatted with the number deleted, 2.
        assertEquals(gallery.getString(R.string._imagesDeleted, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(gallery).getCount());
        // The deletion removes Leaf's measurement file along with the image.
        assertFalse(new File(ImageFileUtils.getMeasurementFilePath(A, "Leaf.jpg")).exists());
        // The drawer is told, and its album shows as empty.
        assertTrue(drawerUpdates[0] > 0);
        TextView label = albums(gallery).getChildAt(0).findViewById(R.id.thumbnail_label);
        // The default album's drawer label must now show the empty-album icon.
        assertEquals(R.drawable.ic_album_empty, shadowOf(label.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void copyAndMoveToAnotherAlbum() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        jpeg(A, "IMG_2.jpg", 64, 48, Color.GREEN);
        rectangle(A, "IMG_2.jpg", "4,4,30,30");
        jpeg("Other", "IMG_2.jpg", 64, 48, Color.RED);
        GalleryActivity gallery = openGallery();

        // The current album as the target copies nothing and reports nothing; the selection stays.
        select(gallery, 0);
        action(gallery, R.id.item_copy);
        // Reset so that the null check below can only mean that this pick made no toast.
        ShadowToast.reset();
        pick(gallery, 0);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Copy is run again without selecting, which the selection kept across the first pick
        // allows.
        action(gallery, R.id.item_copy);
        // Position 1 of the picker is "Other".
        pick(gallery, 1);
        assertEquals(gallery.getString(R.string.CopySucceeded), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(album("Other"), "IMG_1.jpg").exists());
        // A copy leaves the source in place.
        assertTrue(new File(album(A), "IMG_1.jpg").exists());

        select(gallery, 1);
        action(gallery, R.id.item_cut);
        pick(gallery, 1);
        // "Other" already holds a red IMG_2.jpg, so the move asks for confirmation, which is
        // answered yes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(gallery.getString(R.string.MoveSucceeded), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(album(A), "IMG_2.jpg").exists());
        // A green pixel shows that the moved image replaced the red one that was there.
        assertTrue(Color.green(pixel(new File(album("Other"), "IMG_2.jpg").getPath(), 40, 40)) > 200);
        assertTrue(new File(ImageFileUtils.getMeasurementFilePath("Other", "IMG_2.jpg")).exists());
        // Only IMG_1.jpg is left in the default album.
        assertEquals(1, grid(gallery).getCount());
    }

    @Test
    public void infoAndShareWithMeasurements() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        jpeg(A, "IMG_2.jpg", 64, 48, Color.GREEN);
        rectangle(A, "IMG_2.jpg", "4,4,40,40");
        // Written as the image's metadata file, so that the info popup has a magnification to
        // list.
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put(ImageFileInfoSerializer.MAGNIFICATION, "40.0");
        try (FileOutputStream out = new FileOutputStream(ImageFileUtils.getImageMetaDataFilePath(A, "IMG_1.jpg"))) {
            ImageFileInfoSerializer.writeImageFileMetaData(meta, out);
        }
        GalleryActivity gallery = openGallery();

        select(gallery, 0);
        action(gallery, R.id.image_info);
        assertEquals("IMG_1.jpg", ((TextView) popup().findViewById(R.id.title)).getText().toString());
        ListView rows = popup().findViewById(R.id.image_info_list);
        String shown = "";
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown += rows.getAdapter().getItem(i) + ";";
        }
        // The rows must show the magnification 40.0 and the image's 64 and 48 pixel size.
        assertTrue(shown, shown.contains("40.0") && shown.contains("64") && shown.contains("48"));

        // With position 0 already selected, this tap clears it, and the next tap selects IMG_2,
        // the only item shared.
        tapItem(grid(gallery), 0);
        tapItem(grid(gallery), 1);
        // Clears earlier starts, so the next started activity is the share's.
        drainStarted(gallery);
        action(gallery, R.id.action_share);
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        try (InputStream in = gallery.getContentResolver().openInputStream(streams.get(0))) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // Point (4,20) lies on the left edge of the rectangle at 4,4,40,40, so the shared
            // image has the red stroke drawn in.
            assertTrue(Color.red(shared.getPixel(4, 20)) > 200 && Color.green(shared.getPixel(4, 20)) < 100);
            // Point (55,20) lies outside the rectangle, where the image's own green remains.
            assertTrue(Color.green(shared.getPixel(55, 20)) > 200);
        }
    }
}
