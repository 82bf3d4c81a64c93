/*
 * Draws a white square outline, 24 density-independent pixels across, over the view's own
 * background; size and stroke are fixed at construction.
 */
package com.ixsaza.ambilwarna.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AmbilWarnaPrefWidgetView extends View {

    Paint paint;
    float strokeWidth;
    float rectSize;

    public AmbilWarnaPrefWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to whole pixels: at density 2.75 this gives a 66 px square and a 3 px stroke.
        rectSize = (float) Math.floor((24 * density) + 0.5f);
        strokeWidth = (float) Math.floor((1 * density) + 0.5f);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Insetting by the stroke width keeps the centered stroke inside the square.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw a white square outline
        canvas.drawRect(strokeWidth, strokeWidth, rectSize - strokeWidth, rectSize - strokeWidth, paint);
    }
}
