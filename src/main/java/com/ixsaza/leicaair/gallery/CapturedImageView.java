/*
 * Zoomable image view that also hosts measurement drawing: it shares the singleton DrawingModel,
 * routes drawing and model updates through its own DrawingManager, and asks a ToolBox built on
 * that manager for a command when a measurement tool is chosen. Touch events go to the inherited
 * touch helper, and the isActivated flag records whether a tool command has run since the last
 * deactivation.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixsaza.common.view.TouchImageView;
import com.ixsaza.leicaair.measurement.Command.MeasurementCommandBase;
import com.ixsaza.leicaair.measurement.DrawingManager;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.utils.MeasurementType;

public class CapturedImageView extends TouchImageView implements IMeasurementView {

    public CapturedImageView(Context context) {
        this(context, null);
    }

    public CapturedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the model, manager and tool box exist on every
     * construction path.
     */
    public CapturedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFocusable(true);
        setFocusableInTouchMode(true);

        model = DrawingModel.getInstance();
        drawingManager = new DrawingManager(this, model, context);
        toolBox = new ToolBox(drawingManager);
    }

    private ToolBox toolBox;
    private DrawingModel model;
    private DrawingManager drawingManager;

    /**
     * Performs with specified tool after selection
     *
     * @param tool Selected measurement tool
     * @param simpleTouchListener simple touch listener
     */
    @Override
    public void runMeasurementTool(MeasurementType tool, View.OnTouchListener simpleTouchListener) {
        // execute measurement command
        MeasurementCommandBase command = toolBox.createToolCommand(
                tool, simpleTouchListener);

        // When the tool box returns no command for the tool, nothing runs and the activation state
        // is left as it was.
        if (command != null) {
            command.execute();
            invalidate();
            isActivated = true;
        }
    }

    @Override
    public void deactivateMeasurementTool() {
        isActivated = false;
        // Clearing the tool with a listener that always returns false means the manager consumes
        // no touches until a new tool is set.
        drawingManager.setTool(null, new OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
    }

    boolean isActivated;

    /**
     * @return the model
     */
    @Override
    public DrawingModel getModel() {
        return model;
    }


    @Override
    public void onMeasurementsUpdated() {
        drawingManager.onMeasurementsUpdated();
    }

    @Override
    public void invalidateView() {
        this.invalidate();
    }

    /**
     * Draw measurement objects
     */
    @Override
    public void onDrawItems(Canvas canvas)
    {
        drawingManager.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchViewHelper.onTouchEvent(event);
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
