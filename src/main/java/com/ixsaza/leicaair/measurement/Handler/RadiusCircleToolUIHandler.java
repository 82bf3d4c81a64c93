/*
 * Supplies radius-circle shapes to the base handler, which creates one on the first qualifying
 * move of a stroke and passes later moves to resizeShape.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.RadiusCircleDrawable;

/*
  @title: RadiusCircleTool UI Handler
  @description: Handler for the radius circle tool
  */
public class RadiusCircleToolUIHandler extends DrawableUIHandler {


    public RadiusCircleToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Takes fill and line styling plus the ellipse/circle area and size options, matching the
        // arguments of the circle and ellipse tools.
        return new RadiusCircleDrawable(getFillColor(), getFillAlpha(), getLineColor(), getLineAlpha(),
                getLineWidth(), getSelectedFont(), getTextColor(), getTextBackgroundColor(),
                getTextBackgroundAlpha(), getIsEllipseCircleShowArea(), getIsEllipseCircleShowSize());
    }
}
