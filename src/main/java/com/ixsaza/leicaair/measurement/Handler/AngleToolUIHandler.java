/*
 * Supplies angle shapes to the base handler's touch flow, which calls makeDrawable on the first
 * move of a stroke and then sets the angle's second and third points itself.
 */
package com.ixsaza.leicaair.measurement.Handler;

import android.view.View;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;

/*
  @title: AngleTool UI Handler
  @description: Handler for the angle tool
  */
public class AngleToolUIHandler extends DrawableUIHandler {


    public AngleToolUIHandler(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);

    }


    @Override
    public CustomShapeDrawable makeDrawable() {
        // Style values come from the current measurement context at the moment the shape is
        // created.
        return new AngleDrawable(getLineColor(), getLineAlpha(), getLineWidth(), getSelectedFont(),
                getTextColor(), getTextBackgroundColor(), getTextBackgroundAlpha(), getIsAngleShowSize());
     
    }

}
