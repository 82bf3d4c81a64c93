package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.TextDrawable;

/*
  @title: TextTool UI Handler
  @description: Handler for the text tool
  */
public class TextToolUIHandler extends DrawableUIHandler {

    public TextToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        // The text box takes the text background colour and alpha, the text its colour and alpha.
        // The fifth argument becomes the stroke colour; the next two are not used by TextDrawable.
        return new TextDrawable(getTextBackgroundColor(), getTextBackgroundAlpha(), getTextColor(),
                getTextAlpha(), getLineColor(), 0, 0, getSelectedFont());
    }

    /**
     * The text is asked for by the popup that opens on release, and its OK reports the update
     * itself, so the still empty shape is not reported on release.
     */
    @Override
    protected boolean isUpdateDisabledForMouseUp() {
        return true;
    }
}
