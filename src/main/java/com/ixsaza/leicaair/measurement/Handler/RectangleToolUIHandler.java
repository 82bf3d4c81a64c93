package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;

/*
  @title: RectangleTool UI Handler
  @description: Handler for the rectangle tool
  */
public class RectangleToolUIHandler extends DrawableUIHandler {

    public RectangleToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        // Unlike the ellipse, the rectangle takes the text background colour and its alpha before
        // the text colour. Its area and size labels follow the rectangle options.
        return new RectangleDrawable(getFillColor(), getFillAlpha(), getLineColor(), getLineAlpha(),
                getLineWidth(), getSelectedFont(), getTextBackgroundColor(), getTextBackgroundAlpha(),
                getTextColor(), getIsRectangleShowArea(), getIsRectangleShowSize());
    }
}
