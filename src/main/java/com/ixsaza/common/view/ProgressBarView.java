/*
 * Draws a row or column of equal cells and colours the first round(progress × divisions) of them
 * as filled, using attributes read once in the constructor. setProgress clamps the value and
 * redraws. onMeasure sizes the cross axis to the cell thickness plus padding. onDraw splits the
 * padded length into cells and gaps.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixsaza.leicaair.R;

/**
 * Segmented level bar: bar_num_divisions cells separated by bar_spacing, the filled ones in
 * bar_color1 and the rest in bar_color2. Horizontal bars fill from the left, vertical bars
 * (bar_orientation 1) from the bottom. bar_height is the cell thickness across the bar (0 fills
 * the view), and bar_initial_value the starting fill as a fraction from 0 to 1.
 */
public class ProgressBarView extends View {
    /**
     * Any bar_orientation value other than this one draws vertically.
     */
    private static final int HORIZONTAL = 0;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int _filledColor;
    private final int _emptyColor;
    private final float _barHeight;
    private final int _numDivisions;
    private final int _orientation;
    private final float _spacing;
    private float _progress;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarView);
        try {
            _filledColor = a.getColor(R.styleable.ProgressBarView_bar_color1, Color.GREEN);
            _emptyColor = a.getColor(R.styleable.ProgressBarView_bar_color2, Color.DKGRAY);
            _barHeight = a.getDimension(R.styleable.ProgressBarView_bar_height, 0);
            // There is at least one division, so the cell size computed in onDraw never divides by
            // zero.
            _numDivisions = Math.max(1, a.getInt(R.styleable.ProgressBarView_bar_num_divisions, 10));
            _orientation = a.getInt(R.styleable.ProgressBarView_bar_orientation, HORIZONTAL);
            _spacing = a.getDimension(R.styleable.ProgressBarView_bar_spacing, 2 * density);
            // The initial value goes through setProgress, so it is clamped like later updates.
            setProgress(a.getFloat(R.styleable.ProgressBarView_bar_initial_value, 0));
        } finally {
            // recycle is in finally, so the TypedArray is returned even if reading an attribute
            // fails.
            a.recycle();
        }
    }

    /**
     * Sets the filled part, from 0 (empty) to 1 (full); values outside are clamped.
     */
    public void setProgress(float progress) {
        _progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content the size across the bar is the cell thickness.
        int thickness = (int) Math.ceil(_barHeight);
        // The long axis takes what the parent offers. The cross axis asks for the thickness plus
        // padding, which resolveSize caps under an AT_MOST spec; with bar_height 0, wrap_content
        // yields only the padding.
        if (_orientation == HORIZONTAL) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    resolveSize(thickness + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(thickness + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean horizontal = _orientation == HORIZONTAL;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float length = horizontal ? width : height;
        float across = horizontal ? height : width;
        // A set bar_height is capped to the space available across the bar, and 0 uses all of it;
        // offset then centres the cells in any leftover space.
        float thickness = _barHeight > 0 ? Math.min(_barHeight, across) : across;
        float offset = (across - thickness) / 2;
        // For example, a length of 100 px, spacing of 2 px and 10 divisions give cells of (100 −
        // 18) / 10 = 8.2 px.
        float cell = (length - _spacing * (_numDivisions - 1)) / _numDivisions;
        // This rounds to the nearest cell: progress 0.25 with 10 cells gives 2.5, which rounds to
        // 3 filled cells.
        int filled = Math.round(_progress * _numDivisions);

        for (int i = 0; i < _numDivisions; i++) {
            _paint.setColor(i < filled ? _filledColor : _emptyColor);
            float start = i * (cell + _spacing);
            if (horizontal) {
                canvas.drawRect(left + start, top + offset, left + start + cell, top + offset + thickness, _paint);
            } else {
                // Vertical cells are laid out upward from the bottom edge, so the filled cells,
                // which have the lowest indices, start at the bottom.
                float bottom = top + height - start;
                canvas.drawRect(left + offset, bottom - cell, left + offset + thickness, bottom, _paint);
            }
        }
    }
}
