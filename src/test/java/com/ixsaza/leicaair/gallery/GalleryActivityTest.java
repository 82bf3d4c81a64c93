/*
 * Robolectric tests of the gallery screen, reached as a user would through
 * GalleryHost.openGallery. Each test first writes JPEGs, measurement files or empty video files
 * into album folders, then opens the gallery. It runs the main looper until thumbnails load and
 * checks the grid, the album drawer, the permission reload, demo-file handling and the thumbnail
 * memory cache. Thumbnail loading is not synchronous, so assertions on bitmaps wait through
 * waitFor. Returning to the screen is simulated by running the current controller's lifecycle from
 * pause to resume.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixsaza.common.cache.ImageCache;
import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ImageFetcher;
import com.ixsaza.leicaair.LiveHost;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.LiveActivity;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;

import static com.ixsaza.leicaair.LiveHost.popup;
import static com.ixsaza.leicaair.gallery.GalleryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the colour checks read. The
 * qualifiers fix a 1280x800 landscape mdpi window, so every test item is laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LiveHost.SizedSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
    /**
     * The default album is the one the drawer lists first and protects, and the one that holds
     * demo files.
     */
    static final String A = ImageFileUtils.DEFAULT_ALBUM;

    @After
    public void endLive() {
        // Each openGallery leaves the live activity paused and stopped but not destroyed; it is
        // ended here, after each test.
        end();
    }

    /**
     * Positions are child indexes, which match adapter positions only while the grid shows its
     * first row. The result is null until a BitmapDrawable has been set, so callers poll it.
     */
    static Bitmap thumbnail(GridView grid, int position) {
        View item = grid.getChildAt(position);
        android.graphics.drawable.Drawable d = ((ImageView) item.findViewById(R.id.thumbnail_image)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Gallery button, thumbnails with their marks, refresh on return, back to live. */
    @Test
    public void gridOfTheCurrentAlbum() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        jpeg(A, "IMG_2.jpg", 64, 48, Color.GREEN);
        // Only IMG_2 gets a measurement file, which is what the annotation-mark checks below tell
        // apart.
        rectangle(A, "IMG_2.jpg", "4,4,30,30");
        File video = new File(album(A), "VID_3.mp4");
        // The video file is empty; its size, its two-second length and its frame come from the
        // shadow retriever's metadata.
        new FileOutputStream(video).close();
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The black frame is registered at 1,000,000 microseconds, that is at one second into the
        // video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);

        GalleryActivity gallery = openGallery();
        assertEquals(gallery.getString(R.string.title_activity_gallery), gallery.getSupportActionBar().getTitle());
        GridView grid = grid(gallery);
        // The empty video file counts as a grid item, next to the two JPEGs.
        assertEquals(3, grid.getCount());
        waitFor(() -> thumbnail(grid, 0) != null && thumbnail(grid, 1) != null && thumbnail(grid, 2) != null);
        assertTrue(Color.blue(thumbnail(grid, 0).getPixel(5, 5)) > 200);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.annotationMark).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.annotationMark).getVisibility());
        Bitmap playMarked = thumbnail(grid, 2);
        // The frame is all black, so a centre pixel that is not black shows that something was
        // drawn over it.
        assertNotEquals(Color.BLACK, playMarked.getPixel(playMarked.getWidth() / 2, playMarked.getHeight() / 2));

        jpeg(A, "IMG_4.jpg", 64, 48, Color.RED);
        // IMG_4 was written while the gallery was showing; it appears only after this pass from
        // pause back to resume, so the count goes from 3 to 4.
        current.pause().stop().restart().start().resume();
        assertEquals(4, grid(gallery).getCount());

        // The toolbar's live item must start LiveActivity; clickMenu returns the started intent.
        Intent live = clickMenu(gallery, R.id.action_live);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
    }

    /** The drawer: the default album first and protected; switch, rename, create, delete. */
    @Test
    public void albumDrawer() throws Exception {
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        jpeg("Birds", "IMG_b.jpg", 64, 48, Color.RED);
        GalleryActivity gallery = openGallery();
        GridView albums = albums(gallery);
        assertEquals(2, albums.getCount());
        // The regex strips everything up to the last slash, leaving the album folder's name.
        assertEquals(A, albums.getItemAtPosition(0).toString().replaceAll(".*/", ""));
        assertEquals(View.GONE, gallery.findViewById(R.id.action_album_edit).getVisibility());
        // For the default album, the edit and delete buttons stay hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.action_album_delete).getVisibility());

        tapItem(albums, 1);
        // Tapping Birds switches the grid to that album's files.
        assertEquals("IMG_b.jpg", new File((String) grid(gallery).getItemAtPosition(0)).getName());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.action_album_delete).getVisibility());

        click(gallery.getWindow().getDecorView(), R.id.action_album_edit);
        ((android.widget.EditText) popup().findViewById(R.id.text_input)).setText("Fish");
        click(popup(), R.id.btnOk);
        assertTrue(new File(album("Fish"), "IMG_b.jpg").exists());
        // The rename moves the folder: the image is found under Fish, and Birds no longer exists.
        assertFalse(ImageFileUtils.isAlbumExist("Birds"));

        click(gallery.getWindow().getDecorView(), R.id.action_album_add);
        ((android.widget.EditText) popup().findViewById(R.id.text_input)).setText("Ants");
        click(popup(), R.id.btnOk);
        assertTrue(ImageFileUtils.isAlbumExist("Ants"));

        // The new album Ants is expected right after the default album, at position 1.
        tapItem(albums(gallery), 1);
        click(gallery.getWindow().getDecorView(), R.id.action_album_delete);
        click(popup(), R.id.btnOk);
        assertFalse(ImageFileUtils.isAlbumExist("Ants"));
        // The toast formats the deleted album's name into R.string.AlbumIsDeleted.
        assertEquals(gallery.getString(R.string.AlbumIsDeleted, "Ants"), ShadowToast.getTextOfLatestToast());
    }

    /** The storage grant that the gallery asks for reloads it. */
    @Test
    public void storageGrantReloadsTheGallery() throws Exception {
        GalleryActivity gallery = openGallery();
        assertEquals(0, grid(gallery).getCount());
        // The image is written after the gallery has loaded empty, so only a reload can show it.
        jpeg(A, "IMG_1.jpg", 64, 48, Color.BLUE);
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        // Replays a grant for the last permission request the gallery made, with the same request
        // code and permissions.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, grid(gallery).getCount());
    }

    /** The demo files are made once, in the default album, whichever album is current. */
    @Test
    public void demoFilesStayInTheDefaultAlbum() throws Exception {
        for (String name : DemoCamera.DemoImages) {
            jpeg(A, name + ".jpg", 8, 8, Color.GRAY);
        }
        for (String name : DemoCamera.DemoVideos) {
            // Empty files are enough here; only their presence under the demo names is relied on.
            new FileOutputStream(new File(album(A), name + ".mp4")).close();
        }
        jpeg("Other", "IMG_1.jpg", 8, 8, Color.GRAY);
        GalleryActivity gallery = openGallery();
        tapItem(albums(gallery), 1);
        // Tapping the second drawer entry makes "Other" the current album.
        assertEquals("Other", DeviceUtils.getInstance().getCurrentAlbum());

        // A fresh process start with "Other" current; the demo files already sit in the default
        // album.
        openGallery();
        // No content-resolver inserts means that nothing was written for the demo files, although
        // the current album is not the default one.
        assertEquals(0, shadowOf(gallery.getContentResolver()).getInsertStatements().size());
    }

    /** Thumbnails stay in the memory cache, and an item can be dropped from it. */
    @Test
    public void thumbnailsStayInMemory() throws Exception {
        // Twice the thumbnail size less one: decoded at full size, the largest thumbnail there is.
        int side = 2 * 102 - 1;
        // With a side of 203, each ARGB_8888 thumbnail takes 203*203*4 = 164,836 bytes.
        jpeg(A, "IMG_00.jpg", side, side, Color.BLUE);
        GalleryActivity gallery = openGallery();
        GridView grid = grid(gallery);
        waitFor(() -> thumbnail(grid, 0) != null);
        int bytes = thumbnail(grid, 0).getByteCount();
        // The cache's budget, counted in bytes, would hold fewer than this many.
        int count = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8 / bytes) + 2;
        // Starts at 1 because IMG_00 already exists; %02d keeps the names in step, such as IMG_01
        // and IMG_02.
        for (int i = 1; i < count; i++) {
            jpeg(A, String.format("IMG_%02d.jpg", i), side, side, Color.BLUE);
        }
        // The extra files appear only after this lifecycle pass, as on a return to the screen.
        current.pause().stop().restart().start().resume();
        GridView all = grid(gallery);
        assertEquals(count, all.getCount());
        waitFor(() -> {
            for (int i = 0; i < count; i++) {
                if (thumbnail(all, i) == null) return false;
            }
            return true;
        });
        // imageCache is a private field of ImageFetcher, so reflection reaches the fetcher's cache
        // for the gallery.
        Field field = ImageFetcher.class.getDeclaredField("imageCache");
        field.setAccessible(true);
        ImageCache cache = (ImageCache) field.get(ImageDecoderCache.getInstance().getImageFetcher(gallery));
        for (int i = 0; i < count; i++) {
            // Items are file paths, and the memory cache is queried with the same string as its
            // key.
            assertNotNull(cache.getBitmapFromMemCache((String) all.getItemAtPosition(i)));
        }

        // After the adapter drops the first path, that path's memory-cache entry must be gone.
        String first = (String) all.getItemAtPosition(0);
        ((ImageAdapter) all.getAdapter()).clearCacheItem(first);
        assertNull(cache.getBitmapFromMemCache(first));
    }
}
