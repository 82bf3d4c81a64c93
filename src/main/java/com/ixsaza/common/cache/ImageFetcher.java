package com.ixsaza.common.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into ImageViews off the UI thread: memory cache first, then the disk cache,
 * then the image file itself. A size of 0 or less stands for the default thumbnail size.
 */
public class ImageFetcher {
    private final Resources resources;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private ImageCache imageCache;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public ImageFetcher(Context context) {
        resources = context.getResources();
    }

    /**
     * Attaches the retained ImageCache of this FragmentManager and opens its disk cache in the
     * background. Disk reads wait until it is open.
     */
    public void addImageCache(FragmentManager fragmentManager) {
        imageCache = ImageCache.getInstance(fragmentManager);
        final ImageCache cache = imageCache;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cache.initDiskCache();
            }
        });
    }

    public int getImageWidth() {
        return imageWidth > 0 ? imageWidth : getDefaultImageSize();
    }

    public int getImageHeight() {
        return imageHeight > 0 ? imageHeight : getDefaultImageSize();
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    private int getDefaultImageSize() {
        return resources.getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    /**
     * Shows the image at path in imageView, decoded to cover width by height, and makes that the
     * current image size. A view reused for another path shows only the image asked for last.
     */
    public void loadBitmap(String path, ImageView imageView, int width, int height) {
        setImageSize(width, height);
        // The size is kept per request, because callers may change the current size right after.
        final int reqWidth = getImageWidth();
        final int reqHeight = getImageHeight();

        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(path) : null;
        if (bitmap != null) {
            // Replacing the placeholder detaches a pending task from the view.
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(path, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(path, imageView, reqWidth, reqHeight);
            imageView.setImageDrawable(new AsyncDrawable(task));
            executor.execute(task);
        }
    }

    /**
     * Empties the memory and disk caches. The disk work runs in the background.
     */
    public void clearCache() {
        final ImageCache cache = imageCache;
        if (cache != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    cache.clearCache();
                }
            });
        }
    }

    public void clearCacheItem(String path) {
        if (imageCache != null) {
            imageCache.clearCacheItem(path);
        }
    }

    private static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancelled = true;
        }
    }

    /**
     * Cancels the view's pending task unless it already loads the same path. Returns false when
     * that task is kept, so no second task is started.
     */
    private static boolean cancelPotentialWork(String path, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (path.equals(task.path)) {
                return false;
            }
            task.cancelled = true;
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Placeholder shown while a task runs. It ties the view to its newest task.
     */
    private static class AsyncDrawable extends ColorDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(BitmapWorkerTask task) {
            super(Color.TRANSPARENT);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    private class BitmapWorkerTask implements Runnable {
        final String path;
        final int width;
        final int height;
        final WeakReference<ImageView> imageViewReference;
        volatile boolean cancelled = false;

        BitmapWorkerTask(String path, ImageView imageView, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            final ImageCache cache = imageCache;
            if (cache != null && !cancelled) {
                bitmap = cache.getBitmapFromDiskCache(path);
            }
            if (bitmap == null && !cancelled) {
                bitmap = ImageFileUtils.loadImageFromFile(path, width, height);
            }
            // A bitmap read from the disk cache goes into the memory cache too.
            if (bitmap != null && cache != null) {
                try {
                    cache.addBitmapToCache(path, bitmap);
                } catch (IOException e) {
                    LMSLog.e(e.toString());
                }
            }
            final Bitmap result = bitmap;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final ImageView imageView = imageViewReference.get();
                    // Set only while the view still shows this task's placeholder.
                    if (!cancelled && result != null && imageView != null && getBitmapWorkerTask(imageView) == BitmapWorkerTask.this) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
