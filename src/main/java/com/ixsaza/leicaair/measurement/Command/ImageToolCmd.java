/*
 * Places a new image shape at the centre of the image area, sized to a fifth of its width and
 * height, and then opens a file picker. The shape gets the current colours, line width and font
 * from the shared measurement context. It is selected and added before the picker starts, and the
 * picker is launched for a result with request code 2.
 */
package com.ixsaza.leicaair.measurement.Command;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.MeasurementContext;
import com.ixsaza.leicaair.measurement.SelectedColor;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImagePickerFileDialog;
import com.ixsaza.leicaair.utils.MeasurementUtils;

public class ImageToolCmd extends MeasurementCommandBase {
    public ImageToolCmd(DrawingManager drawingManager, View.OnTouchListener listener) {
        super(drawingManager, listener);
    }

    @Override
    public void execute() {
        if (this.drawingManager != null)
            this.execImageTool();
    }

    private void execImageTool() {
        // Reads the image rect from the shared static context, so that context must already be set
        // when execute runs.
        MeasurementContext context = MeasurementUtils.measurementContext;
        Rect rect = context.getImageRect();
        Point lt = drawingManager.calibratePoint(rect.left, rect.top);
        Point rb = drawingManager.calibratePoint(rect.right, rect.bottom);

        // The calibrated corners give the size, and the 0.2 factor makes the new shape 20 percent
        // of it: a height of 500 at lt.y 100 gives newHeight 100 and top 100 + 250 - 50 = 300.
        int width = rb.x - lt.x;
        int height = rb.y - lt.y;
        int newWidth = (int) (width * 0.2f);
        int newHeight = (int) (height * 0.2f);

        // Centres the new rect in the visible area: for a width of 1000 at lt.x 0, newWidth 200,
        // left 500 - 100 = 400.
        int left = lt.x + width / 2 - newWidth / 2;
        int top = lt.y + height / 2 - newHeight / 2;

        SelectedColor color = MeasurementUtils.measurementContext.getSelectedColor();
        ImageDrawable ps = new ImageDrawable(color.getLineColor(),
                color.getLineAlpha(), context.getLineWidth(),
                context.getSelectedFont(),
                color.getTextColor(), color.getTextBackgroundColor(),
                color.getTextBackgroundAlpha(), new Rect(left, top, left + newWidth, top + newHeight));
        // Other shapes are unhighlighted first, so the new shape is the only one shown as
        // selected.
        drawingManager.unhighlightShapes();
        ps.setShapeSelected(true);
        drawingManager.addShape(ps);

        Intent i = new Intent(DeviceUtils.getInstance().getContext(),
                ImagePickerFileDialog.class);

        // Set filter for Images
        i.putExtra("START_PATH", ImageFileUtils.imageRoot());
        // Restricts the picker to the known image extensions, converted to an array because the
        // extra holds a String array.
        i.putExtra("FORMAT_FILTER",
                ImageFileUtils.IMAGE_FILE_EXTENSIONS.toArray(new String[0]));
        DeviceUtils.getInstance().getActivity().startActivityForResult(i, 2);
    }
}
