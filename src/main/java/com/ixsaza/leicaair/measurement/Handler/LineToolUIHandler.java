/*
 * Supplies plain line shapes to the base handler's touch flow, which creates, selects and adds one
 * to the drawing manager on the first qualifying move.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.LineDrawable;

/*
  @title: Line UI Handler
  @description: Handler for the line tool
  */
public class LineToolUIHandler extends DrawableUIHandler {

    public LineToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public CustomShapeDrawable makeDrawable() {
        // The size label follows the shared line size display option.
        return new LineDrawable(getLineColor(), getLineAlpha(), getLineWidth(), getSelectedFont(),
                getTextColor(), getTextBackgroundColor(), getTextBackgroundAlpha(),getIsLineShowSize());
    }

}
