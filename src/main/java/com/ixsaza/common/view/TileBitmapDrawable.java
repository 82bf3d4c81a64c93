/*
 * Draws a large image as a grid of decoded tiles whose detail level follows the parent view's
 * zoom, with a downscaled whole-image bitmap (the screen nail) painted under any tile not yet
 * decoded. Construction or refreshImage gets a decoder from the shared ImageDecoderCache, reads
 * the image size, picks a tile size from screen density, decodes the screen nail and starts a
 * background DecoderWorker. On each frame, draw() maps the view's image matrix to the visible
 * source area, paints cached tiles and puts missing ones on mDecodeQueue. The worker takes tiles
 * off that queue and stores decoded bitmaps in the cache, and draw() keeps invalidating itself
 * until each visible tile is there. The drawable, the worker and the cache entries are tied
 * together by the image path, and release() stops the worker and drops that path's cache item.
 */
package com.ixsaza.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ImageDecoderCache.Tile;
import com.ixsaza.common.cache.ImageDecoderCacheItem;
import com.ixsaza.common.util.MathUtils;
import com.ixsaza.common.view.interfacing.IImageDecoder;
import com.ixsaza.common.view.interfacing.IImageView;
import com.ixsaza.leicaair.utils.ImageProcessingUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.opencv.opencv_core.Mat;

public class TileBitmapDrawable extends Drawable {

    /**
     * Called by attachTileBitmapDrawable: start runs before the drawable is built and end only
     * after it is set on the view, so end is skipped when construction throws IOException.
     */
    public interface OnInitializeListener {
        void onStartInitialization();
        void onEndInitialization();
    }

	/**
	 * Background thread that takes tiles from the shared queue, decodes each one not yet cached at
	 * its level's sample size and stores it for draw() to find. It holds the drawable only weakly,
	 * so the loop ends once the drawable is collected; that check happens before each wait on the
	 * queue.
	 */
	private static final class DecoderWorker extends Thread {
		/**
		 * Set by quit() before it interrupts, so an interrupt in take() ends the loop; an
		 * interrupt without it is ignored and the wait resumes.
		 */
		private boolean mQuit;
		/**
		 * Owned by this worker, and the constructor sets config and quality.
		 */
		private final BitmapFactory.Options options = new BitmapFactory.Options();
		private final WeakReference<TileBitmapDrawable> mDrawableReference;
		private final IImageDecoder mDecoder;
		private final BlockingQueue<Tile> mDecodeQueue;

		private DecoderWorker(TileBitmapDrawable drawable, IImageDecoder decoder, BlockingQueue<Tile> decodeQueue) {
			this.mDrawableReference = new WeakReference(drawable);
			this.mDecoder = decoder;
			this.mDecodeQueue = decodeQueue;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPreferQualityOverSpeed = true;
		}

		public void run() {
			ImageDecoderCache cache = ImageDecoderCache.getInstance();
			Bitmap bitmap = null;

			while (this.mDrawableReference.get() != null) {
				Tile tile;
				try {
					// Blocks until draw() queues a tile.
					tile = this.mDecodeQueue.take();
				} catch (InterruptedException e) {
					if (this.mQuit) {
						break;
					}
					continue;
				}

				// A tile can be queued again before its decode lands in the cache, so work is
				// skipped when it is already there.
				if (cache.getBitmapTile(tile) == null) {
					// Level n keeps every 2^n-th pixel: at level 2 the sample size is 4, so a
					// 512-pixel tile rect becomes a 128-pixel bitmap.
					options.inSampleSize = 1 << tile.mLevel;
					// Region decodes on this decoder are serialized through its monitor.
					synchronized (this.mDecoder) {
						try {
							bitmap = this.mDecoder.decodeRegion(tile.mTileRect, options);
						} catch (OutOfMemoryError e) {
							System.gc();
							continue;
						}
					}
					if (bitmap == null)
						continue;

					cache.addBitmapTile(tile, bitmap);
				}
			}
		}

		/**
		 * Does not wait for the thread: a decode already running goes on, and the loop stops at
		 * its next take().
		 */
		public void quit() {
			mQuit = true;
			interrupt();
		}
	}

	/**
	 * Base tile edge in source pixels at level 0; refresh() doubles it on dense screens.
	 */
	private static final int TILE_SIZE_DEFAULT = 128;
	/**
	 * Shared by all instances; doCreateNail sets its config, quality and sample size on each call.
	 */
	static final BitmapFactory.Options nailOptions = new BitmapFactory.Options();
	/**
	 * Filled by draw(), drained by the worker, and emptied whenever the view's matrix changes
	 * between frames.
	 */
	private final BlockingQueue<Tile> mDecodeQueue = new LinkedBlockingQueue();
	private int mIntrinsicHeight;
	private int mIntrinsicWidth;
	private Matrix mMatrix;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final float[] mMatrixValues = new float[9];
	/**
	 * Matrix from the previous draw(), compared with the current one to tell whether pending
	 * requests still match the view.
	 */
	private float[] mLastMatrixValues = new float[9];
	/**
	 * Reused on every draw() for the source rect of the tile being tested.
	 */
	private final Rect mTileRect = new Rect();
	private final Rect mVisibleAreaRect = new Rect();
	private DecoderWorker mDecoderWorker;
	private final WeakReference<IImageView> mParentView;
	private final String mImagePath;
	private int mTileSize;
	/**
	 * Shared by all instances: refresh() fills it with real metrics, doCreateNail overwrites it,
	 * and the result is handed to the tile cache.
	 */
	static final DisplayMetrics metrics = new DisplayMetrics();
	private final Rect mScreenNailRect = new Rect();

	/**
	 * An IOException from construction is only printed; the view keeps its old drawable and
	 * onEndInitialization is not called.
	 */
	public static void attachTileBitmapDrawable(IImageView imageView, final String imagePath,
												OnInitializeListener onInitializeListener) {
		try {
			if (onInitializeListener != null) {
				onInitializeListener.onStartInitialization();
			}
			imageView.setImageDrawable(new TileBitmapDrawable(imageView, imagePath));
			if (onInitializeListener != null) {
				onInitializeListener.onEndInitialization();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private TileBitmapDrawable(IImageView parentView, String imagePath) throws IOException {
		this.mParentView = new WeakReference(parentView);
		this.mImagePath = imagePath;
		ImageDecoderCache decoderCache = ImageDecoderCache.getInstance();
		// Only this lookup passes true; the later lookups through getImageItem() pass false.
		ImageDecoderCacheItem decoderCacheItem = decoderCache.getImageItem(imagePath, true);

		refresh(decoderCacheItem.mDecoder, true);
	}

	/**
	 * Looks the item up by path on each call, so it sees the item rebuilt by refreshImage; returns
	 * null if the lookup throws IOException.
	 */
	private ImageDecoderCacheItem getImageItem() {
		ImageDecoderCacheItem imageDecoderCacheItem = null;
		try {
			imageDecoderCacheItem = ImageDecoderCache.getInstance().getImageItem(mImagePath, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageDecoderCacheItem;
	}

	private IImageDecoder getImageDecoder() {
		ImageDecoderCacheItem item = getImageItem();
		return item != null ? item.mDecoder : null;
	}

	/**
	 * Order matters: the intrinsic size must be set before doCreateNail scales by it, and the
	 * metrics doCreateNail leaves behind are what doCreateTileImages passes to the cache. A null
	 * decoder throws IOException before any state changes.
	 */
	private void refresh(IImageDecoder decoder, boolean fromPath) throws IOException {
		if (decoder == null)
			throw new IOException("TileBitmapDrawable cannot load image\r\n");

		this.mIntrinsicWidth = decoder.getWidth();
		this.mIntrinsicHeight = decoder.getHeight();

		DisplayMetrics tempMetrics = metrics;
		tempMetrics.setToDefaults();

		IImageView imageView = mParentView.get();
		Context context = imageView.getContext();

		getDisplayMetrics(context, tempMetrics);

		this.mTileSize = TILE_SIZE_DEFAULT;
		// At 240 dpi and above the tile doubles until it reaches the density: 240 and 320 give
		// 256, 480 gives 512; lower densities keep 128.
		if (tempMetrics.densityDpi >= 240) {
			while (mTileSize < tempMetrics.densityDpi) {
				mTileSize = mTileSize << 1;
			}
		}

		doCreateNail();

		// When loading from a path, the screen nail just decoded is converted to a Mat and handed
		// back to the item through replaceScreenNail.
		if (fromPath)
		{
			getImageItem().replaceScreenNail(ImageProcessingUtils.BitmapToMat(getImageItem().mScreenNail));
		}

		doCreateTileImages();
	}

	/**
	 * Stops the old worker, rebuilds this path's cache item from the given Mat and runs refresh,
	 * which starts a new worker. When fromPath is false, the old item's mScreenNailMat is taken
	 * before the item is removed and passed to the new item afterwards. IOException is only
	 * printed.
	 */
	public void refreshImage(Mat mat, boolean fromPath) {
		mDecoderWorker.quit();
		Mat screenNailMat = null;
		try {
			if (!fromPath)
			{
				screenNailMat = getImageItem().mScreenNailMat;
				getImageItem().mScreenNailMat = null;
			}
			ImageDecoderCache decoderCache = ImageDecoderCache.getInstance();
			decoderCache.removeImageItem(mImagePath);
			ImageDecoderCacheItem decoderCacheItem = decoderCache.getImageItem(mImagePath, mat);
			IImageDecoder decoder = decoderCacheItem.mDecoder;
			refresh(decoder, fromPath);
			if (!fromPath) {
				getImageItem().replaceScreenNail(screenNailMat);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the whole image into a screen nail that fits the display. mIntrinsicWidth /
	 * (scaleFit * mIntrinsicWidth) reduces to 1/scaleFit. The starting sample size is then doubled
	 * while the decoded width would exceed 640: for a 4000-pixel-wide image starting at 2, this
	 * goes 2000, 1000, 500 and stops at 8.
	 */
	private void doCreateNail() {
		IImageDecoder decoder = getImageDecoder();
		if (decoder == null)
			return;

		IImageView imageView = mParentView.get();
		Context context = imageView.getContext();

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics tempMetrics = metrics;
		// This overwrites the real metrics that refresh() stored in the shared object.
		display.getMetrics(tempMetrics);

		int widthPixels = tempMetrics.widthPixels;
		int heightPixels = tempMetrics.heightPixels;
		float scaleWidth = (float) widthPixels / (float) mIntrinsicWidth;
		float scaleHeight = (float) heightPixels / (float) mIntrinsicHeight;
		float scaleFit = Math.min(scaleWidth, scaleHeight);

		int sampleSize = Math.max(1, MathUtils.ceilLog2(mIntrinsicWidth / (scaleFit * mIntrinsicWidth)));
		BitmapFactory.Options nailOptions = TileBitmapDrawable.nailOptions;
		nailOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		nailOptions.inPreferQualityOverSpeed = false;
		nailOptions.inSampleSize = 1 << (sampleSize - 1);
		while ((mIntrinsicWidth / nailOptions.inSampleSize) > 640) {
			nailOptions.inSampleSize = nailOptions.inSampleSize << 1;
		}

		Bitmap screenNail = null;
		try {
			ImageDecoderCacheItem item = getImageItem();
			// The first attempt scales by scaleFit through decodeScaleRegion; retries use
			// decodeRegion with only the sample size. A missing item means nothing is decoded.
			if (item != null) {
				screenNail = decoder.decodeScaleRegion(
						new Rect(0, 0, mIntrinsicWidth, mIntrinsicHeight),
						nailOptions, scaleFit);
				item.replaceScreenNail(screenNail);
			}
			return;
		} catch (OutOfMemoryError e) {
			// From a sample size of 8, the retries try 16, 32 and then 64.
			System.gc();

			// retry with a doubled sample size, giving up after the third failure
			for (int i = 1; ; i++) {
				if (i < 0)
					return;

				try {
					nailOptions.inSampleSize <<= 1;
					ImageDecoderCacheItem item = getImageItem();
					if (item != null) {
						screenNail = decoder.decodeRegion(
								new Rect(0, 0, mIntrinsicWidth, mIntrinsicHeight),
								nailOptions);
						item.replaceScreenNail(screenNail);
					}
					return;
				} catch (OutOfMemoryError ee) {
					if (i >= 3)
						throw ee;
				}
			}
		}
	}

	/**
	 * Sizes the shared tile cache for these metrics and this tile size, then starts a worker bound
	 * to the current decoder; each refresh creates a new worker.
	 */
	private void doCreateTileImages() {
		ImageDecoderCache decoderCache = ImageDecoderCache.getInstance();
		decoderCache.doCreateBitmapTileCache(metrics, mTileSize);

		mDecoderWorker = new DecoderWorker(this, getImageDecoder(), mDecodeQueue);
		mDecoderWorker.start();
	}

	public Object getImage() {
		IImageDecoder decoder = getImageDecoder();
		return decoder != null ? decoder.getImage() : null;
	}

	/**
	 * Redraws only when the alpha actually changes.
	 */
	public void setAlpha(int alpha) {
		if (alpha != this.mPaint.getAlpha()) {
			mPaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	public int getAlpha() {
		return mPaint.getAlpha();
	}

	@SuppressLint("WrongConstant")
	public int getOpacity() {
		ImageDecoderCacheItem item = getImageItem();
		// The result is opaque only when there is an item and the nail is valid, has no alpha and
		// the paint is fully opaque.
		return (item != null
				&& item.isScreenNailValid()
				&& !item.mScreenNail.hasAlpha()
				&& mPaint.getAlpha() >= 255) ? PixelFormat.OPAQUE
				: PixelFormat.TRANSLUCENT;
	}

	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}

	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	public void draw(Canvas canvas) {
		IImageView imageView = mParentView.get();
		if (imageView == null)
			return;

		int canvasW = imageView.getWidth();
		int canvasH = imageView.getHeight();
		mMatrix = imageView.getImageMatrix();
		// Only the X scale and the translation are read; the Y scale is taken to be equal to the X
		// scale.
		mMatrix.getValues(mMatrixValues);
		float transX = mMatrixValues[Matrix.MTRANS_X];
		float transY = mMatrixValues[Matrix.MTRANS_Y];
		float scale = mMatrixValues[Matrix.MSCALE_X];

		// A pan or zoom empties pending requests, so the worker skips tiles that may have left the
		// view; tiles that are still visible are queued again below.
		if (transX != mLastMatrixValues[Matrix.MTRANS_X]
				|| transY != mLastMatrixValues[Matrix.MTRANS_Y]
				|| scale != mLastMatrixValues[Matrix.MSCALE_X]) {
			mDecodeQueue.clear();
		}

		mLastMatrixValues = Arrays.copyOf(mMatrixValues, mMatrixValues.length);

		float scaleW = canvasW / (float) mIntrinsicWidth;
		float scaleH = canvasH / (float) mIntrinsicHeight;
		float scaleFit = Math.min(scaleW, scaleH);
		int sampleSize = Math.max(1, MathUtils.ceilLog2(mIntrinsicWidth / (scaleFit * mIntrinsicWidth)));
		// The level is floorLog2(1/scale) clamped to 0..sampleSize-1, so zooming in never gives a
		// negative level and zooming out stops at the level that fits the view.
		int level = MathUtils.clamp(MathUtils.floorLog2(1.0f / scale), 0, sampleSize - 1);
		// With mTileSize 256 at level 2, each tile covers 1024×1024 source pixels and decodes to
		// 256×256.
		int scaledTileSize = (1 << level) * mTileSize;
		// The counts round up so a partial last column or row is included: a width of 3000 with
		// 1024-pixel tiles gives 3 columns, the last 952 wide.
		int xCount = (int) Math.ceil(mIntrinsicWidth / (float) scaledTileSize);
		int yCount = (int) Math.ceil(mIntrinsicHeight / (float) scaledTileSize);

		// Maps the view's edges back to image pixels and clamps them to the image: with transX
		// -500 and scale 0.5, the left edge is source x 1000.
		int tileLeft = Math.max(0, (int) ((0 - transX) / scale));
		int tileTop = Math.max(0, (int) ((0 - transY) / scale));
		int tileRight = Math.min(mIntrinsicWidth, Math.round((0 - transX + canvasW) / scale));
		int tileBottom = Math.min(mIntrinsicHeight, Math.round((0 - transY + canvasH) / scale));
		mVisibleAreaRect.set(tileLeft, tileTop, tileRight, tileBottom);

		ImageDecoderCacheItem item = getImageItem();
		boolean isScreenNailValid = item != null && item.isScreenNailValid();

		boolean mayhavemore = false;
		for (int xChunk = 0; xChunk < xCount; xChunk++) {
			int left = xChunk * scaledTileSize;

			for (int yChunk = 0; yChunk < yCount; yChunk++) {
				int top = yChunk * scaledTileSize;
				// The last column and row are cut at the image edge.
				int right = (xChunk + 1) * scaledTileSize <= mIntrinsicWidth ? (xChunk + 1) * scaledTileSize: mIntrinsicWidth;
				int bottom = (yChunk + 1) * scaledTileSize <= mIntrinsicHeight ? (yChunk + 1) * scaledTileSize: mIntrinsicHeight;

				mTileRect.set(left, top, right, bottom);
				if (Rect.intersects(mVisibleAreaRect, mTileRect)) {
					Tile tile = new Tile(mImagePath, mTileRect, xChunk, yChunk, level);
					ImageDecoderCache decoderCache = ImageDecoderCache.getInstance();
					Bitmap tileBitmap = decoderCache.getBitmapTile(tile);
					if (tileBitmap != null) {
						canvas.drawBitmap(tileBitmap, null, mTileRect, mPaint);
					} else {
						mayhavemore = true;
						// Skips tiles already waiting, so repeated frames don't pile up
						// duplicates.
						synchronized (mDecodeQueue) {
							if (!mDecodeQueue.contains(tile))
								mDecodeQueue.add(tile);
						}
						// The missing tile's area of the screen nail is stretched over the tile
						// rect: for a 4000-wide image and a 500-wide nail, source x 1024 maps to
						// nail x 128.
						if (isScreenNailValid) {
							Bitmap screenNailBitmap = item.mScreenNail;
							float intrinsicWidth = mIntrinsicWidth;
							float intrinsicHeight = mIntrinsicHeight;
							int screennailW = screenNailBitmap.getWidth();
							int screennailH = screenNailBitmap.getHeight();
							int screenNailLeft = Math.round(left * screennailW / intrinsicWidth);
							int screenNailTop = Math.round(top * screennailH / intrinsicHeight);
							int screenNailRight = Math.round(right * screennailW / intrinsicWidth);
							int screenNailBottom = Math.round(bottom * screennailH / intrinsicHeight);
							mScreenNailRect.set(screenNailLeft, screenNailTop, screenNailRight, screenNailBottom);
							canvas.drawBitmap(screenNailBitmap, mScreenNailRect, mTileRect, mPaint);
						}
					}
				}
			}
		}

		// Any missing tile schedules another frame, so drawing repeats until every visible tile is
		// cached; this also queues again tiles whose decode failed.
		if (mayhavemore)
			invalidateSelf();
	}

	protected void finalize() throws Throwable {
		release();
	}

	public void stopDecodeTile() {
		mDecoderWorker.quit();
	}

	/**
	 * Stops the worker first, then removes this path's cached item.
	 */
	public void release() {
		stopDecodeTile();

		try {
			ImageDecoderCache.getInstance().removeImageItem(mImagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getRealMetrics reports the full display size without subtracting system decorations.
	 */
	private static void getDisplayMetrics(Context context, DisplayMetrics outMetrics) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getRealMetrics(outMetrics);
	}

}
