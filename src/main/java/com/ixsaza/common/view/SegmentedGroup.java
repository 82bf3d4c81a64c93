/*
 * Restyles the children that are present when inflation finishes. Each child gets a state-list
 * background of a stroked, rounded rectangle, filled with the tint when checked and transparent
 * otherwise. Radio buttons lose their circle and take their text colour from their checked state.
 * updateBackground runs only from onFinishInflate, so children added afterwards keep their own
 * look.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsaza.leicaair.R;

/**
 * Radio group whose radio buttons are drawn as joined segments: outlined in tint_color, the
 * checked one filled with it and its text in checked_text_color. Only the outer corners of the
 * first and last segment are rounded, and neighbouring borders overlap into one line.
 */
public class SegmentedGroup extends RadioGroup {
    private final int _tintColor;
    private final int _checkedTextColor;
    private final int _borderWidth;
    private final float _cornerRadius;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedGroup);
        try {
            // The default border is 1 dp rounded to whole pixels, because the negative margins
            // below need an integer.
            _borderWidth = a.getDimensionPixelSize(R.styleable.SegmentedGroup_border_width, Math.round(density));
            _checkedTextColor = a.getColor(R.styleable.SegmentedGroup_checked_text_color, Color.WHITE);
            _cornerRadius = a.getDimension(R.styleable.SegmentedGroup_corner_radius, 5 * density);
            _tintColor = a.getColor(R.styleable.SegmentedGroup_tint_color, 0xFF0099CC);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    private void updateBackground() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        // State lists use the first entry that matches, so the checked entry must come before the
        // empty catch-all; the same order is kept for the backgrounds.
        ColorStateList textColors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{_checkedTextColor, _tintColor});
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Only the first child rounds its leading corners and only the last rounds its
            // trailing ones; a single child gets both.
            float first = i == 0 ? _cornerRadius : 0;
            float last = i == count - 1 ? _cornerRadius : 0;
            // Corner order: top-left, top-right, bottom-right, bottom-left, each as an x, y pair.
            float[] radii = horizontal
                    ? new float[]{first, first, last, last, last, last, first, first}
                    : new float[]{first, first, first, first, last, last, last, last};

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, _tintColor));
            // Unchecked segments still draw the tinted stroke, so their outline stays visible over
            // the transparent fill.
            background.addState(new int[]{}, segment(radii, Color.TRANSPARENT));
            child.setBackground(background);

            // Children that are not RadioButtons still get the segment background but keep their
            // own button and text colours.
            if (child instanceof RadioButton) {
                ((RadioButton) child).setButtonDrawable(null);
                ((RadioButton) child).setTextColor(textColors);
            }
            // Pulling each later child back by one border width makes neighbouring strokes overlap
            // into a single line instead of a double one.
            if (i > 0) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (horizontal) {
                    params.leftMargin = -_borderWidth;
                } else {
                    params.topMargin = -_borderWidth;
                }
                // The changed params are set back on the child so that the new margin causes a
                // fresh layout.
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * A new drawable is built on each call, so every child and every state holds its own instance.
     */
    private Drawable segment(float[] radii, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(fillColor);
        drawable.setStroke(_borderWidth, _tintColor);
        return drawable;
    }
}
