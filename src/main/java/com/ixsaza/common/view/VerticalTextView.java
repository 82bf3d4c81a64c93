/*
 * Shows TextView text turned by 90 degrees by measuring and laying out with width and height
 * swapped, then rotating the canvas before drawing. A bottom vertical gravity selects
 * bottom-to-top reading and is replaced by top gravity; any other gravity reads top to bottom.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int gravity = getGravity();
        if(Gravity.isVertical(gravity) && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.TOP);
            topDown = false;
        } else {
            topDown = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped and then swapping the results means text that measures
        // 300 by 40 occupies 40 wide and 300 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame is given the swapped size so it matches the swapped measurement.
        return super.setFrame(l, t, l+(b-t), t+(r-l));
    }

    @Override
    public void draw(Canvas canvas) {
        if (topDown) {
            // Shift right by the height, then rotate 90, so the text runs from top to bottom.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            // For bottom-to-top, the canvas shifts down by the width and turns -90 degrees.
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.save();
        super.draw(canvas);
    }
}
