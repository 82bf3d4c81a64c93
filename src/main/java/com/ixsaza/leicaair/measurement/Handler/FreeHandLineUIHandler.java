/*
 * Supplies free-hand line shapes to the base handler, which creates one on the first move that
 * changes both coordinates and passes later points to resizeShape.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.FreeHandLineDrawable;

/*
  @title: FreeHandLine UI Handler
  @description: Handler for the free hand line tool
  */
public class FreeHandLineUIHandler extends DrawableUIHandler {

    public FreeHandLineUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);

    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Styling and the line size option are read from the measurement context once, at
        // creation.
        return new FreeHandLineDrawable(getLineColor(), getLineAlpha(), getLineWidth(), getSelectedFont(),
                getTextColor(), getTextBackgroundColor(), getTextBackgroundAlpha(),getIsLineShowSize());
    }

}
