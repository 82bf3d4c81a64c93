/*
 * Maps MeasurementType values to the objects that implement them. createToolCommand builds the
 * touch-handling command for a tool, bound to the DrawingManager and the shared touch listener.
 * createDrawable builds the matching shape, and getToolActionId gives a menu action id. Types
 * without a case give null, or -1 for the action id, so callers must check the result. The two
 * factories differ: SCALEBAR has a drawable but no command, while SELECTION, DELETE, NONE,
 * IMAGE_PROCESS and CALIBRATION_BAR have a command but no drawable.
 */
package com.ixsaza.leicaair.measurement;

import android.view.View;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.Command.AngleToolCmd;
import com.ixsaza.leicaair.measurement.Command.ArrowLineToolCmd;
import com.ixsaza.leicaair.measurement.Command.CalibrationToolCmd;
import com.ixsaza.leicaair.measurement.Command.CircleToolCmd;
import com.ixsaza.leicaair.measurement.Command.DeleteToolCmd;
import com.ixsaza.leicaair.measurement.Command.DistanceLineToolCmd;
import com.ixsaza.leicaair.measurement.Command.EllipseToolCmd;
import com.ixsaza.leicaair.measurement.Command.FreeHandToolCmd;
import com.ixsaza.leicaair.measurement.Command.HandToolCmd;
import com.ixsaza.leicaair.measurement.Command.ImageProcessToolCmd;
import com.ixsaza.leicaair.measurement.Command.ImageToolCmd;
import com.ixsaza.leicaair.measurement.Command.LineToolCmd;
import com.ixsaza.leicaair.measurement.Command.MeasurementCommandBase;
import com.ixsaza.leicaair.measurement.Command.RadiusCircleToolCmd;
import com.ixsaza.leicaair.measurement.Command.RectangleToolCmd;
import com.ixsaza.leicaair.measurement.Command.SelectionToolCmd;
import com.ixsaza.leicaair.measurement.Command.TextToolCmd;
import com.ixsaza.leicaair.measurement.Shapes.AngleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ArrowLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.CircleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.DistanceLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.EllipseDrawable;
import com.ixsaza.leicaair.measurement.Shapes.FreeHandLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.measurement.Shapes.LineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RadiusCircleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ScaleBarDrawable;
import com.ixsaza.leicaair.measurement.Shapes.TextDrawable;
import com.ixsaza.leicaair.utils.MeasurementType;

public class ToolBox {
    /**
     * Passed to every command created here; the drawables do not receive it.
     */
    private DrawingManager drawingManager;
    
    public ToolBox(DrawingManager drawingManager){
        this.drawingManager = drawingManager;
    }

    /**
     * Both arguments are passed unchanged to a new command on each call, and a null type throws
     * NullPointerException from the switch.
     */
    public MeasurementCommandBase createToolCommand(MeasurementType type, View.OnTouchListener common){        
    	MeasurementCommandBase result = null;
        
        switch(type){
        	case SELECTION:
        		result = new SelectionToolCmd(drawingManager, common);
        		break;            
            case DELETE: 
            	result = new DeleteToolCmd(drawingManager, common);
                break;
            case RECTANGLE: 
            	result = new RectangleToolCmd(drawingManager, common);
                break;
            case ELLIPSE:
            	result = new EllipseToolCmd(drawingManager, common);
                break;
            case CIRCLE:
            	result = new CircleToolCmd(drawingManager, common);
                break;
            case RADIUS_CIRCLE:
            	result = new RadiusCircleToolCmd(drawingManager, common);
                break;
            case STRAIGHT:
            	result = new LineToolCmd(drawingManager, common);
                break;
            case ANGLE:
            	result = new AngleToolCmd(drawingManager, common);
                break;
            case DISTANCE_LINE: 
            	result = new DistanceLineToolCmd(drawingManager, common);
                break;
            case ARROW:
            	result = new ArrowLineToolCmd(drawingManager, common);
                break;
            case FREEHAND: 
            	result = new FreeHandToolCmd(drawingManager, common);
                break;
            case TEXT:
            	result = new TextToolCmd(drawingManager, common);
                break;
            case IMAGE:
            	result = new ImageToolCmd(drawingManager, common);
                break;
            case NONE:
            	// NONE gives the hand tool rather than null, so having no measurement tool still
            	// yields a command.
            	result = new HandToolCmd(drawingManager, common);
                break;
            case IMAGE_PROCESS:
            	result = new ImageProcessToolCmd(drawingManager, common);
            	break;
            case CALIBRATION_BAR:
            	result = new CalibrationToolCmd(drawingManager, common);
            	break;
            default:
            	// Any type not listed above, such as SCALEBAR, gives null.
            	result = null;
                break;
        }        
        return result;
    }
    
    /**
     * Only SELECTION maps to an action id; every other type returns -1.
     */
    public static int getToolActionId(MeasurementType type){
    	int result = -1;
        
        switch(type){
        	case SELECTION:
        		result = R.id.action_selection;        		
        		break;        	
            default:            	
                break;
        }        
        return result;
    }
    
    /**
     * There is no default case, so listed-elsewhere types such as SELECTION or CALIBRATION_BAR
     * leave the result null.
     */
    public static CustomShapeDrawable createDrawable(MeasurementType type){
        CustomShapeDrawable result = null;
        
        switch(type){
            case RECTANGLE: 
            	result = new RectangleDrawable();           
                break;
            case ELLIPSE:
                result = new EllipseDrawable(); 
                break;
            case CIRCLE:
                result = new CircleDrawable(); 
                break;
            case RADIUS_CIRCLE:
                result = new RadiusCircleDrawable(); 
                break;
            case STRAIGHT:
                result = new LineDrawable();
                break;
            case ANGLE:
                result = new AngleDrawable();
                break;
            case DISTANCE_LINE: 
                result = new DistanceLineDrawable();
                break;
            case ARROW:
                result = new ArrowLineDrawable();
                break;
            case FREEHAND: 
                result = new FreeHandLineDrawable();
                break;
            case TEXT:
                result = new TextDrawable(); 
                break;
            case IMAGE:
            	result = new ImageDrawable();
                break;
            case SCALEBAR:
            	// SCALEBAR appears only here and has no case in createToolCommand.
            	result = new ScaleBarDrawable();
            	break;
        }  
        
        return result;
    }    
}
