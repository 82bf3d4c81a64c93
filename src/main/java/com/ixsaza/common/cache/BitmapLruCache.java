/*
 * LRU cache of bitmaps whose limit is counted in allocated bytes, recycling bitmaps as they leave.
 */
package com.ixsaza.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Skips recycling when the same bitmap is re-put under its key or was already recycled.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        if (oldValue != null && oldValue != newValue && !oldValue.isRecycled()) {
            oldValue.recycle();
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return getBitmapSize(bitmap);
    }

    private static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
