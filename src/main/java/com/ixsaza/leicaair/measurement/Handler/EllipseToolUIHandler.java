/*
 * Supplies ellipse shapes to the base handler, which creates one on the first qualifying move of a
 * stroke and resizes it on later moves.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.EllipseDrawable;

/*
  @title: EllipseTool UI Handler
  @description: Handler for the ellipse tool
  */
public class EllipseToolUIHandler extends DrawableUIHandler {

    public EllipseToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

  
    @Override
    public CustomShapeDrawable makeDrawable() {
        // Uses the same ellipse/circle area and size flags as the circle and radius-circle tools,
        // so one display setting governs all three.
        return new EllipseDrawable(getFillColor(), getFillAlpha(), getLineColor(), getLineAlpha(),
                getLineWidth(), getSelectedFont(), getTextColor(), getTextBackgroundColor(),
                getTextBackgroundAlpha(), getIsEllipseCircleShowArea(), getIsEllipseCircleShowSize());
    }
}
