package com.ixsaza.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/value square of the color picker for one hue. Saturation grows from white at
 * the left edge to the pure hue at the right edge, and value falls from the top to black at the
 * bottom.
 */
public class AmbilWarnaSquare extends View {
    final Paint paint = new Paint();
    final float[] hsv = {0.f, 1.f, 1.f};

    public AmbilWarnaSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Before API 28, hardware drawing cannot compose two shaders of the same kind.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();
        // White to black downwards, multiplied by white to the hue rightwards: each pixel gets
        // the hue at saturation x / width and value 1 - y / height.
        Shader value = new LinearGradient(0.f, 0.f, 0.f, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0.f, 0.f, width, 0.f, Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.f, 0.f, width, height, paint);
    }
}
