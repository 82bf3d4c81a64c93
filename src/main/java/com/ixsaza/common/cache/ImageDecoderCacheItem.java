/*
 * Per-image state kept in ImageDecoderCache: a decoder, a screen-nail bitmap and Mat, and keys of
 * tiles it owns in the shared tile cache; release frees them all.
 */
package com.ixsaza.common.cache;

import android.graphics.Bitmap;

import com.ixsaza.common.view.interfacing.IImageDecoder;

import java.util.ArrayList;

import org.bytedeco.opencv.opencv_core.Mat;

public class ImageDecoderCacheItem {
    public IImageDecoder mDecoder = null;

    public Bitmap mScreenNail = null;
    /**
     * Recycles the old bitmap only if still valid and different, so re-passing it keeps it.
     */
    public void replaceScreenNail(Bitmap bitmap) {
        if (isScreenNailValid() && mScreenNail != bitmap) {
            mScreenNail.recycle();
            mScreenNail = null;
        }
        mScreenNail = bitmap;
    }

    public Mat mScreenNailMat = null;
    public void replaceScreenNail(Mat screenNail) {
        if (mScreenNailMat != null && mScreenNailMat != screenNail) {
            mScreenNailMat.release();
            mScreenNailMat = null;
        }
        mScreenNailMat = screenNail;
    }

    public boolean isScreenNailValid() {
        return (mScreenNail != null && !mScreenNail.isRecycled());
    }

    public ArrayList<String> mTiles = new ArrayList<String>();
    /**
     * Drops each recorded key from the singleton's tile cache, then forgets the keys.
     */
    public void releaseTile() {
        ImageDecoderCache instance = ImageDecoderCache.getInstance();
        int size = mTiles.size();
        for (int i = 0; i < size; i++) {
            instance.removeBitmapTileCache(mTiles.get(i));
        }
        mTiles.clear();
    }
    /**
     * Passing null to both overloads frees the current screen nails.
     */
    public void release() {
        releaseTile();
        replaceScreenNail((Mat) null);
        replaceScreenNail((Bitmap) null);

        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
    }
}
