package com.ixsaza.common.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of an image view's progress indicator. Any of them may be null. The first group
 * (progressIndicator, progressBar, progressIconLeft, progressIconRight) is the main bar; the
 * second group (progressIndicator1, progressBar1, progressIconTop, progressIconBottom) is shown
 * only while isProgressBar1Enabled, and updates go to it while useProgressBar1 is set.
 */
public class ImageProcessingIndicator {
    public TextView progressIndicator;
    public ProgressBarView progressBar;
    public ImageView progressIconLeft;
    public ImageView progressIconRight;

    public TextView progressIndicator1;
    public ProgressBarView progressBar1;
    public ImageView progressIconTop;
    public ImageView progressIconBottom;

    public boolean isProgressBar1Enabled;
    public boolean useProgressBar1;
}
