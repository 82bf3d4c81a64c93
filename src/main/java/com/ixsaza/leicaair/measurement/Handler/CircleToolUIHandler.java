/*
 * Supplies circle shapes to the base handler, which creates one on the first qualifying move of a
 * stroke and resizes it while the finger moves.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.CircleDrawable;

/*
  @title: CircleTool UI Handler
  @description: Handler for the circle tool
  */
public class CircleToolUIHandler extends DrawableUIHandler {


    public CircleToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Unlike the line tools, passes fill colour and alpha and both the area and size flags of
        // the ellipse/circle display options.
        return new CircleDrawable(getFillColor(), getFillAlpha(), getLineColor(), getLineAlpha(),
                getLineWidth(), getSelectedFont(), getTextColor(),getTextBackgroundColor(),
                getTextBackgroundAlpha(), getIsEllipseCircleShowArea(), getIsEllipseCircleShowSize());
    }
}
