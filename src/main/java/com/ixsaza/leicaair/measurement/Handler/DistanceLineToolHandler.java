/*
 * Supplies distance-line shapes to the base handler, which creates one on the first qualifying
 * move and resizes it within the calibrated image bounds.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.DistanceLineDrawable;

/*
  @title: DistanceLine UI Handler
  @description: Handler for the distance line tool
  */
public class DistanceLineToolHandler extends DrawableUIHandler {

    public DistanceLineToolHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);

    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Takes line styling and the shared line size option from the measurement context when the
        // shape is created.
        return new DistanceLineDrawable(getLineColor(), getLineAlpha(), getLineWidth(), getSelectedFont(),
                getTextColor(), getTextBackgroundColor(), getTextBackgroundAlpha(),getIsLineShowSize());
    }

}
