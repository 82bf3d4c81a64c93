package com.ixsaza.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows an image's thumbnail in layouts; the thumbnail is loaded into it by
 * ImageFetcher.
 */
public class ImageThumbnailView extends ImageView {

    public ImageThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
