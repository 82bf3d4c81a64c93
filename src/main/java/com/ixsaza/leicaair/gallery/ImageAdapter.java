/*
 * Grid adapter that turns a list of image file paths into thumbnail cells. Each cell shows the
 * file name, a bitmap loaded through the shared ImageFetcher at the configured width, a checkmark
 * when its position is checked, and an annotation mark when the image's measurement file holds a
 * shape other than a scale bar. Checked state lives in a map keyed by position, and the selection
 * methods change it and redraw the grid.
 */
package com.ixsaza.leicaair.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ImageFetcher;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ScaleBarDrawable;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ImageAdapter extends BaseAdapter {

    private ArrayList<String> mImagePaths = new ArrayList<String>();
    private Activity mActivity;
    private FrameLayout.LayoutParams mImageViewLayoutParams;
    /**
     * Keyed by list position, not by path, so entries keep pointing at positions when the path
     * list is replaced; a position set to false is still a key.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<>();
    private int mImageWidth;

    // Constructor
    public ImageAdapter(Activity activity, ArrayList<String> filePaths,
             int imageWidth) {
        // The caller's list is kept by reference, not copied, so later changes to it are seen by
        // this adapter.
        mActivity = activity;
        mImagePaths = filePaths;
        // Cells fill the column width with a fixed height equal to imageWidth, and the same value
        // is the requested bitmap size in getView.
        mImageWidth = imageWidth;
        // LayoutParams for ImageView
        mImageViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, mImageWidth);
    }


    /**
     * The fetcher is fetched from the ImageDecoderCache singleton on each call instead of being
     * kept in a field.
     */
    public ImageFetcher getImageFetcher()
    {
        // There is not need to have a local image fetcher here
        return ImageDecoderCache.getInstance().getImageFetcher(mActivity);
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * Positions never set, or removed, read as unchecked.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Parses the whole measurement file on each call, and getView calls it for every bound cell; a
     * missing file, or one holding only scale bars, counts as no annotation.
     */
    boolean hasAnnotation(int position){
        String annotationPath = ImageFileUtils.getMeasurementFilePath(mImagePaths.get(position));
        if(new File(annotationPath).exists()){
            ArrayList<CustomShapeDrawable> shapeDrawables = CustomShapeDrawableSerializer.loadShapes(annotationPath);
            for(CustomShapeDrawable shapeDrawable:shapeDrawables){
                if(!(shapeDrawable instanceof ScaleBarDrawable)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the map's live key set, which also includes positions set to false; only
     * removeSelection and clearSelection drop keys.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        mSelection.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return mImagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ImageThumbnail {
        TextView imageDesc;
        ImageView imageView;
        ImageView overlayView;
        ImageView hasAnnotationView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ImageThumbnail imageItem = null;
        // Child views are looked up and stored in an ImageThumbnail tag only for a new cell, so
        // the fixed checkmark and annotation images are set once; recycled cells reuse the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_image_item, parent,
                    false);
            imageItem = new ImageThumbnail();
            imageItem.imageDesc = (TextView) convertView
                    .findViewById(R.id.thumbnail_label);
            imageItem.imageView = (ImageView) convertView
                    .findViewById(R.id.thumbnail_image);
            imageItem.overlayView = (ImageView) convertView.findViewById(R.id.overlay_image);
            imageItem.overlayView.setImageResource(R.drawable.checkmark);
            imageItem.hasAnnotationView = (ImageView)convertView.findViewById(R.id.annotationMark);
            imageItem.hasAnnotationView.setImageResource(R.drawable.annotation_mark);
            convertView.setTag(imageItem);
        }else {
            imageItem = (ImageThumbnail) convertView.getTag();
        }

        // Every part is rebound here because a recycled cell still shows the previous position's
        // label, image and marks.
        if(imageItem != null) {
            String filename = ImageFileUtils.getImageFilename(mImagePaths.get(position));
            imageItem.imageDesc.setText(filename);
            imageItem.imageView.setScaleType(ImageView.ScaleType.FIT_START);
            imageItem.imageView.setLayoutParams(mImageViewLayoutParams);
            getImageFetcher().loadBitmap(mImagePaths.get(position), imageItem.imageView,
                    mImageWidth, mImageWidth);
            imageItem.overlayView.setVisibility(isPositionChecked(position) ? View.VISIBLE : View.GONE);
            imageItem.hasAnnotationView.setVisibility(hasAnnotation(position) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    /**
     * Does not redraw the grid, so callers call notifyDataSetChanged afterwards; checked positions
     * are not cleared.
     */
    public void setImagePaths(ArrayList<String> imagePaths) {
        mImagePaths = imagePaths;
    }

    /**
     * Removes this path's entry from the shared fetcher's cache.
     */
    public void clearCacheItem(String path){
        getImageFetcher().clearCacheItem(path);
    }

}
