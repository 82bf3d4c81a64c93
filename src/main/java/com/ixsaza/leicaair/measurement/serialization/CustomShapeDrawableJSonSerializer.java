/*
 * Converts measurement shapes to and from a JSON container and lists the image files that image
 * shapes refer to. The writer stores the refresh counter's size under iw and ih and the shapes
 * under a. The reader rebuilds each shape from its t type code and lets the shape load the rest of
 * its own fields.
 */
package com.ixsaza.leicaair.measurement.serialization;

import com.ixsaza.common.util.FileUtils;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ImageDrawable;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.MeasurementType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomShapeDrawableJSonSerializer {
    public static JSONObject writeDrawables(List<CustomShapeDrawable> drawableList, JSONObject container) {
    	try {
			container.put("iw", DeviceUtils.getInstance().getRefreshCounter().getSize().x);
			container.put("ih", DeviceUtils.getInstance().getRefreshCounter().getSize().y);
			JSONArray drawables = new JSONArray();
			// The array is attached before it is filled, and the container keeps this same array
			// object, so the later puts appear in it.
			container.put("a", drawables);
			// Counts only the shapes actually written, so the array has no gaps: for shapes line,
			// scalebar, circle, the line lands at 0 and the circle at 1.
			int index = 0;
			for (int i = 0 ; i < drawableList.size(); i++) {
        		CustomShapeDrawable customShapeDrawable = drawableList.get(i);
        		if (customShapeDrawable.measurementType() == MeasurementType.CALIBRATION_BAR) {		//ignore calibration bar
        			continue;
        		}
        		if (customShapeDrawable.measurementType() == MeasurementType.SCALEBAR) {		//ignore scalebar
        			continue;
        		}
        		drawables.put(index++, customShapeDrawable.toJSON());
        	}
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return container;
    }
    
    public static List<CustomShapeDrawable> readDrawables(JSONObject container) {
    	ArrayList<CustomShapeDrawable> drawableList = new ArrayList<CustomShapeDrawable>();
    	try {
			// A missing a key or a malformed entry stops the loop, and the shapes read before the
			// error are still returned.
			JSONArray drawables = container.getJSONArray("a");
			for (int i = 0; i < drawables.length(); i++) {
				JSONObject drawableInfo = drawables.getJSONObject(i);
				CustomShapeDrawable customShapeDrawable = ToolBox.createDrawable(MeasurementType.fromInt(drawableInfo.getInt("t")));
				customShapeDrawable.fromJSON(drawableInfo);
				drawableList.add(customShapeDrawable);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return drawableList;
    }
    
    public static List<String> getImageList(List<CustomShapeDrawable> shapes, boolean skipLocalFile) {
    	ArrayList<String> imageList = new ArrayList<String>();
    	for (CustomShapeDrawable shape : shapes) {
    		if (shape instanceof ImageDrawable) {
    			String relativePath = ((ImageDrawable)shape).getImagePath();
    			String fullPath = ImageFileUtils.getInternalImageFilePath(relativePath);
    			// With skipLocalFile set, images already present in internal storage are left out,
    			// so only those not found locally are listed.
    			if (skipLocalFile && FileUtils.isFileExist(fullPath)) {
    				continue;
    			}
    			imageList.add(relativePath);
    		}
    	}
    	return imageList;
    }
}
