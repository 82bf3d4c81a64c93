package com.ixsaza.common.cache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-level bitmap cache: an in-memory LRU plus a disk cache under the thumbnails directory. Disk
 * reads block until initDiskCache has run at least once.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    /**
     * Default disk cache size
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 30; // 30MB
    /**
     * Default disk cache sub directory
     */
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * Disk cache
     */
    private DiskLruCache imageDiskCache;
    /**
     * Disk cache lock
     */
    private final Object diskCacheLock = new Object();
    /**
     * Disk cache starting flag
     */
    private boolean diskCacheStarting = true;
    private final boolean initDiskCacheOnCreate;
    /**
     * Disk cache index
     */
    private static final int DISK_CACHE_INDEX = 0;
    /**
     * Reference cache
     */
    private LruCache<String, Bitmap> memoryCache;


    /**
     * Constructor of ImageCache
     */
    public ImageCache() {
        // Nothing in this class reads this flag; it is always false.
        initDiskCacheOnCreate = false;
    }

    void init(int memoryCacheSize) {
        // Set up memory cache
        memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
            /**
             * Measure item size in kilobytes rather than units which is more practical
             * for a bitmap cache
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void clearCacheItem(String data) {
        final String key = CacheUtil.hashKeyForDisk(data);
        memoryCache.remove(data);
        synchronized (diskCacheLock) {
            if (imageDiskCache != null) {
                try {
                    imageDiskCache.remove(key);
                } catch (IOException e) {
                    LMSLog.e(e.toString());
                }
            }
        }
    }

    /**
     * Return an {@link ImageCache} instance. A {@link RetainFragment} is used to retain the
     * {@link ImageCache} object across configuration changes.
     *
     * @param fragmentManager The fragment manager to use when dealing with the retained fragment.
     * @return An existing retained {@link ImageCache}, or a new {@link ImageCache} if one
     * wasn't retained.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager) {
        // Search for, or create an instance of the non-UI RetainFragment

        final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager);
        // See if ImageCache object is already around
        // If we're creating a new ImageCache, we save it in the RetainFragment
        // to
        // be able to 'survive' configuration changes

        ImageCache imageCache = (ImageCache) mRetainFragment.getObject();
        // Only the first call for a given retained fragment builds a cache; later calls, including
        // after a configuration change, reuse it with its contents.
        if (imageCache == null) {
            imageCache = new ImageCache();
            // Budget is one eighth of max heap divided by 1024, e.g. a 256 MB heap gives 262144 /
            // 8 = 32768.
            int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            memoryCacheSize /= 8;

            imageCache.init(memoryCacheSize);
            mRetainFragment.setObject(imageCache);
        }

        return imageCache;
    }

    /**
     * A simple non-UI Fragment that stores a Object and is designed
     * to retain it across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        private Object object;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {
        }

        /**
         * Called when the fragment is first created
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining the instance keeps the stored object alive while the activity is
            // recreated.
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store a single object in this Fragment
         *
         * @param object The object to store
         */
        public void setObject(Object object) {
            this.object = object;
        }

        /**
         * Returns the stored object
         *
         * @return the stored object
         */
        public Object getObject() {
            return object;
        }
    }

    /**
     * Locate an existing instance of this object, or if there is none then
     * create a new instance and add it to the fragment manager.
     *
     * @param fragmentManager The fragment manager to use when dealing with the retained
     *                        fragment.
     * @return The existing instance of the object, if it exists or a new
     * instance if it was created.
     */
    private static RetainFragment findOrCreateRetainFragment(
            FragmentManager fragmentManager) {
        // The fragment is looked up by TAG, so callers sharing a FragmentManager get the same
        // retained fragment.
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fragment, TAG);
            // Allows adding after state is saved. The add runs asynchronously, but the returned
            // instance can be used at once because the object is stored directly on it.
            transaction.commitAllowingStateLoss();
        }
        return fragment;
    }


    /**
     * Adds a bitmap to both memory and disk cache.
     *
     * @param data  Unique identifier for the bitmap to store
     * @param value The bitmap drawable to store
     */
    public void addBitmapToCache(String data, Bitmap value) throws IOException {
        // A null key or bitmap is ignored without error.
        if (data == null || value == null) {
            return;
        }

        // Add to memory cache
        synchronized (memoryCache) {
            // An existing memory entry is never replaced; the first bitmap stored for a key wins.
            if (getBitmapFromMemCache(data) == null) {

                LMSLog.d("Add: " + data);
                memoryCache.put(data, value);
            }
        }

        // Unlike reads, the write does not wait for the disk cache to open; before initDiskCache
        // the bitmap is cached in memory only.
        synchronized (diskCacheLock) {
            // Add to disk cache
            if (imageDiskCache != null) {
                // Disk entries use the hashed key, while the memory cache is keyed by the raw data
                // string.
                final String key = CacheUtil.hashKeyForDisk(data);

                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = imageDiskCache.get(key);
                    // An entry is written only if none exists. An existing snapshot's stream is
                    // just closed, leaving the stored image unchanged.
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = imageDiskCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            // JPEG at quality 70, so the disk copy is lossy and drops any alpha
                            // channel.
                            value.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            editor.commit();
                            out.close();
                        }
                    } else {
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                    }
                } catch (final Exception e) {
                    LMSLog.e(e.toString());
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        LMSLog.e(e.toString());
                    }
                }
            }
        }
    }

    /**
     * Get from disk cache.
     *
     * @param data Unique identifier for which item to get
     * @return The bitmap drawable if found in cache, null otherwise
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = CacheUtil.hashKeyForDisk(data);
        Bitmap bitmap = null;
        synchronized (diskCacheLock) {
            // Blocks until initDiskCache clears the flag. The loop re-checks after every wakeup,
            // and an interrupt is logged and waiting resumes.
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    LMSLog.e(e.toString());
                }
            }
            if (imageDiskCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = imageDiskCache.get(key);
                    if (snapshot == null) {
                        // Returning here still runs the finally block, with inputStream null.
                        return null;
                    }
                    inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                    if (inputStream != null) {
                        // The stream is assumed to be file-backed so the decoder can read from its
                        // descriptor; both requested dimensions are unbounded.
                        bitmap = CacheUtil.decodeSampledBitmapFromDescriptor(((FileInputStream) inputStream).getFD(), Integer.MAX_VALUE, Integer.MAX_VALUE);
                    }
                } catch (IOException e) {
                    LMSLog.d("getBitmapFromDiskCache: " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        LMSLog.e(e.toString());
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Get from memory cache.
     *
     * @param data Unique identifier for which item to get
     * @return The cached bitmap drawable if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemCache(String data) {
        return memoryCache.get(data);
    }

    /**
     * Initializes the disk cache. Note that this includes disk access so this
     * should not be executed on the main/UI thread.
     */
    public void initDiskCache() {

        synchronized (diskCacheLock) {
            // Opens only when there is no cache or it was closed; otherwise this just releases
            // waiting readers.
            if (imageDiskCache == null || imageDiskCache.isClosed()) {
                final File diskCacheDir = getDiskCacheDir(DISK_CACHE_SUBDIR);

                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        boolean mkdirs = diskCacheDir.mkdirs();
                        LMSLog.d("DiskCacheDir mkdirs: " + mkdirs);
                    }

                    try {
                        // Re-checked because mkdirs can fail. In that case imageDiskCache stays
                        // null and disk reads return null.
                        if (diskCacheDir.exists()) {
                            // App version 1 and one value per entry, which DISK_CACHE_INDEX 0
                            // addresses, capped at 30 MB.
                            imageDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
                            LMSLog.d("Disk cache initialized");
                        } else {
                            LMSLog.d("Disk cache initializing failed, no access");
                        }
                    } catch (final Exception e) {
                        LMSLog.d("initDiskCache - " + e);
                    }
                }
            }
            // Cleared even when opening failed, so readers waiting in getBitmapFromDiskCache are
            // always woken.
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * Returns the given subdirectory of the image root directory.
     */
    public static File getDiskCacheDir(String uniqueName) {
        return new File(ImageFileUtils.imageRoot() + File.separator + uniqueName);
    }

    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }

        synchronized (diskCacheLock) {
            if (imageDiskCache != null && !imageDiskCache.isClosed()) {
                diskCacheStarting = true;
                try {
                    imageDiskCache.delete();
                    LMSLog.d("Disk cache deleted!");
                } catch (IOException e) {
                    LMSLog.d("clearCache: " + e);
                }
                imageDiskCache = null;
                // Recreates an empty cache in the same directory. The lock is re-entered here,
                // which Java monitors allow.
                initDiskCache();
            }
        }
    }

    /**
     * Flushes the disk cache associated with this ImageCache object. Note that
     * this includes disk access so this should not be executed on the main/UI
     * thread.
     */
    public void flush() {

        synchronized (diskCacheLock) {
            // Does nothing before the disk cache has been opened.
            if (imageDiskCache != null) {
                try {
                    imageDiskCache.flush();
                    LMSLog.d("Disk cache flushed");
                } catch (IOException e) {
                    LMSLog.d("flush: " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this ImageCache object. Note that
     * this includes disk access so this should not be executed on the main/UI
     * thread.
     */
    public void close() {

        synchronized (diskCacheLock) {
            if (imageDiskCache != null) {
                try {
                    if (!imageDiskCache.isClosed()) {
                        imageDiskCache.close();
                        // The reference is cleared only after a successful close; a later
                        // initDiskCache opens it again.
                        imageDiskCache = null;
                        LMSLog.d("Disk cache closed");
                    }
                } catch (IOException e) {
                    LMSLog.d("close: " + e);
                }
            }
        }
    }
}
