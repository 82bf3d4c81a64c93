/*
 * Process-wide holder of decoded-image state: a five-entry LRU of per-image items keyed by path, a
 * byte-budgeted tile-bitmap cache, one live-frame Mat and two alternating live-frame bitmaps. Each
 * stored tile key is recorded on its image item, so removing or evicting the item drops its tiles.
 * Tiles need doCreateBitmapTileCache to have run first, and creating decoders needs a factory to
 * have been set.
 */
package com.ixsaza.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.LruCache;

import androidx.fragment.app.FragmentActivity;

import com.ixsaza.common.view.interfacing.IImageDecoderFactory;
import com.ixsaza.leicaair.utils.LMSLog;

import java.io.IOException;

import org.bytedeco.opencv.opencv_core.Mat;

public class ImageDecoderCache {
    /**
     * Created lazily on the first getInstance call and returned unchanged afterwards.
     */
    private static ImageDecoderCache _instance = null;

    /**
     * Evictions, explicit remove and evictAll all release the outgoing item, which also removes
     * its tiles from sBitmapCache; with the default size of one per entry, at most five items stay
     * live.
     */
    private static final class ImageDecoderItemCache extends LruCache<String, ImageDecoderCacheItem> {

        private ImageDecoderItemCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, ImageDecoderCacheItem oldValue, ImageDecoderCacheItem newValue) {
            if (oldValue != null) {
                oldValue.release();
            }
        }
    }

    private ImageDecoderCache() {
    }

    public static ImageDecoderCache getInstance() {
        if (_instance == null) {
            _instance = new ImageDecoderCache();
        }
        return _instance;
    }

    IImageDecoderFactory mfactory = null;

    public void setImageDecoderFactory(IImageDecoderFactory factory) {
        mfactory = factory;
    }

    /**
     * 内存缓存
     *
     */
    ImageDecoderItemCache memoryCache = new ImageDecoderItemCache(5);
    /**
     * Guards the item cache, tile cache, live Mat and live-frame bitmaps; the tile methods
     * re-enter it through getImageItem, which reentrant monitors allow.
     */
    final Object sBitmapCacheLock = new Object();

    ImageFetcher mFetcher;

    /**
     * The first caller's context must be a FragmentActivity whose fragment manager hosts the image
     * cache; later calls return that same fetcher whatever context they pass.
     */
    public ImageFetcher getImageFetcher(Context context) {
        synchronized (sBitmapCacheLock) {
            if (mFetcher == null) {
                mFetcher = new ImageFetcher(context);
                mFetcher.addImageCache(((FragmentActivity) context).getSupportFragmentManager());
            }
            return mFetcher;
        }
    }

    Mat mLiveFrameMat = null;

    Bitmap mFrontLiveFrame = null;
    Bitmap mOfflineLiveFrame = null;

    /**
     * An earlier, different Mat is released before being replaced; passing the same Mat again
     * keeps it, and passing null releases the old one.
     */
    public void setLiveImage(Mat liveImage) {
        synchronized (sBitmapCacheLock) {
            if (mLiveFrameMat != null && mLiveFrameMat != liveImage) {
                mLiveFrameMat.release();
                mLiveFrameMat = null;
            }

            mLiveFrameMat = liveImage;
        }
    }

    public Mat getLiveImageMat() {
        synchronized (sBitmapCacheLock) {
            return mLiveFrameMat;
        }
    }

    ThreeBuffer mByteArray3Buffer=null;
    public ThreeBuffer get3Buffer(){
        if(mByteArray3Buffer==null){
            mByteArray3Buffer = new ThreeBuffer();
        }
        return mByteArray3Buffer;
    }

    /**
     * Reuses the offline bitmap when it matches the requested size; otherwise a recycled or
     * mismatched one is dropped and a new ARGB_8888 bitmap is allocated, so 640x480 twice gives
     * one bitmap, then 800x600 recycles it.
     */
    public Bitmap getLiveFrame(int width, int height) {
        synchronized (sBitmapCacheLock) {
            if (mOfflineLiveFrame == null
                    || mOfflineLiveFrame.isRecycled()) {
                mOfflineLiveFrame = null;
            } else if (mOfflineLiveFrame.getWidth() != width
                    || mOfflineLiveFrame.getHeight() != height) {
                mOfflineLiveFrame.recycle();
                mOfflineLiveFrame = null;
            }

            if (mOfflineLiveFrame == null
                    || mOfflineLiveFrame.isRecycled()) {
                mOfflineLiveFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return mOfflineLiveFrame;
        }
    }

    /**
     * The bitmap just drawn becomes the front one; on the first swap the front is still null, so
     * the next getLiveFrame allocates a second bitmap and the two then alternate.
     */
    public void swapLiveFrame() {
        synchronized (sBitmapCacheLock) {
            Bitmap temp = mOfflineLiveFrame;
            mOfflineLiveFrame = mFrontLiveFrame;
            mFrontLiveFrame = temp;
        }
    }

    BitmapLruCache sBitmapCache;

    /**
     * Created only once, keeping the first size; the budget is in bytes because BitmapLruCache
     * measures allocations. For 1080x1920 and 256-pixel tiles: ceil(2160/256)=9, times 4, times
     * ceil(3840/256)=15, times 65536 gives 35,389,440 bytes, room for 135 ARGB_8888 tiles.
     */
    public void doCreateBitmapTileCache(DisplayMetrics dm, int tileSize) {
        synchronized (sBitmapCacheLock) {
            if (sBitmapCache == null) {
                // Calculate the memory
                int cacheSize = (int) Math.ceil((dm.widthPixels * 2) / (float) tileSize) * 4 * (int) Math.ceil((dm.heightPixels * 2) / (float) tileSize) * tileSize * tileSize;
                sBitmapCache = new BitmapLruCache(cacheSize);
            }
        }
    }

    public void clearAll() {
        synchronized (sBitmapCacheLock) {
            LMSLog.w("Clear all memory\r\n");
            memoryCache.evictAll();
            if (mLiveFrameMat != null) {
                mLiveFrameMat.release();
                mLiveFrameMat = null;
            }
            // The live frames are dropped, not recycled: the drawing thread may be drawing into
            // one of them and the preview may still show the other.
            mFrontLiveFrame = null;
            mOfflineLiveFrame = null;
            System.gc();
        }
    }

    public void removeImageItem(String key) throws IOException  {
        synchronized (sBitmapCacheLock) {
            memoryCache.remove(key);
        }
    }

    /**
     * With createNew false this only looks up and may return null, never touching the factory;
     * with true, a missing item is inserted, possibly evicting the least recently used one, and a
     * decoder is made if absent.
     */
    public ImageDecoderCacheItem getImageItem(String imagePath, boolean createNew) throws IOException {
        synchronized (sBitmapCacheLock) {
            ImageDecoderCacheItem item = memoryCache.get(imagePath); //get item
            if (item == null && createNew) {
                item = new ImageDecoderCacheItem();
                memoryCache.put(imagePath, item);
            }
            if (createNew && item != null && item.mDecoder == null) {
                item.mDecoder = mfactory.newInstance(imagePath);
            }
            return item;
        }
    }

    public void removeBitmapTileCache(String tileCacheString) {
        sBitmapCache.remove(tileCacheString);
    }

    /**
     * Like the path overload with createNew true, but the decoder is built from liveImage; an item
     * that already has a decoder keeps it and liveImage goes unused.
     */
    public ImageDecoderCacheItem getImageItem(String imagePath, Mat liveImage) throws IOException {
        synchronized (sBitmapCacheLock) {
            ImageDecoderCacheItem item = memoryCache.get(imagePath); //get item
            if (item == null) {
                item = new ImageDecoderCacheItem();
                memoryCache.put(imagePath, item);
            }

            if (item != null && item.mDecoder == null) {
                item.mDecoder = mfactory.newInstance(liveImage);
            }
            return item;
        }
    }

    /**
     * Identifies one tile by image id, grid position and level; the rect is copied from the
     * caller's Rect, and equality ignores it.
     */
    public static final class Tile {
        public final String mInstanceId;
        public final Rect mTileRect;
        public final int mHorizontalPos;
        public final int mVerticalPos;
        public final int mLevel;
        private final StringBuilder stringBuilder;

        public Tile(String instanceId, Rect tileRect, int nHorizontalPos, int nVerticalPos, int level) {

            mInstanceId = instanceId;

            mTileRect = new Rect();
            mTileRect.set(tileRect);

            mHorizontalPos = nHorizontalPos;
            mVerticalPos = nVerticalPos;
            mLevel = level;
            stringBuilder = new StringBuilder(128);
        }

        /**
         * Reuses one builder per tile: id "img", position 3,5 and level 2 give "#img#3#5#2".
         */
        public String getKey() {
            stringBuilder.setLength(0);
            stringBuilder.append("#");
            stringBuilder.append(mInstanceId);
            stringBuilder.append("#");
            stringBuilder.append(mHorizontalPos);
            stringBuilder.append("#");
            stringBuilder.append(mVerticalPos);
            stringBuilder.append("#");
            stringBuilder.append(mLevel);
            return stringBuilder.toString();
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof Tile) {
                return getKey().equals(((Tile) obj).getKey());
            }
            return false;
        }
    }


    /**
     * Returns null when the tile's image item is no longer cached, even if a bitmap under that key
     * remains.
     */
    public Bitmap getBitmapTile(Tile tile) {
        synchronized (sBitmapCacheLock) {
            try {
                ImageDecoderCacheItem item = getImageItem(tile.mInstanceId, false);
                if (item == null) {
                    return null;
                }

                String key = tile.getKey();
                return sBitmapCache.get(key);

            } catch (IOException e) {

                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A tile is cached only while its image item exists, with its key recorded on that item;
     * otherwise the bitmap is recycled here. Without sBitmapCache nothing is stored or recycled.
     */
    public void addBitmapTile(Tile tile, Bitmap scaledBitmap) {
        synchronized (sBitmapCacheLock) {
            if (sBitmapCache != null) {
                String key = tile.getKey();
                try {
                    ImageDecoderCacheItem item = getImageItem(tile.mInstanceId, false);
                    if (item != null) {
                        item.mTiles.add(key);
                        sBitmapCache.put(key, scaledBitmap);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
            }
        }
    }

}
