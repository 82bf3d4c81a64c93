/*
 * Supplies arrow-line shapes to the base handler's touch flow, which calls makeDrawable on the
 * first move that changes both coordinates and resizes the shape on later moves.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.ArrowLineDrawable;

/*
  @title: ArrowLine UI Handler
  @description: Handler for the arrow line tool
  */
public class ArrowLineToolUIHandler extends DrawableUIHandler {

    public ArrowLineToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

  
    @Override
    public CustomShapeDrawable makeDrawable() {
        // Shares the line size option with the other line tools; colours fall back to the base
        // defaults when no colour is selected.
        return new ArrowLineDrawable(  getLineColor(),
                getLineAlpha(), getLineWidth(), getSelectedFont(), getTextColor(), getTextBackgroundColor(),
                getTextBackgroundAlpha(), getIsLineShowSize());
    }

}
