package com.ixsaza.leicaair.measurement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.util.StringUtils;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.measurement.Shapes.CalibrationLineDrawable;
import com.ixsaza.leicaair.measurement.Shapes.RectangleDrawable;
import com.ixsaza.leicaair.measurement.Shapes.ScaleBarDrawable;
import com.ixsaza.leicaair.measurement.serialization.CalibrationSettingSerializer;
import com.ixsaza.leicaair.measurement.serialization.CustomShapeDrawableSerializer;
import com.ixsaza.leicaair.measurement.serialization.DisplayOptionSerializer;
import com.ixsaza.leicaair.measurement.serialization.SingleCalibrationSettingSerializer;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.CalibrationConversionUtil;
import com.ixsaza.leicaair.utils.CreateTextHelper;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.DisplayOption;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementType;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the measurement shapes of the current image and the touch state used to draw, select, move
 * and merge them. One shared instance is used through getInstance().
 */
public class DrawingModel {
    static DrawingModel model;
    List<CustomShapeDrawable> shapes = new ArrayList<CustomShapeDrawable>();
    CustomShapeDrawable selectShape;
    CustomShapeDrawable editableShape;
    CustomShapeDrawable cropShape;
    boolean isInDrawing;
    boolean isNewDrawing;
    Matrix matrix;

    /**
     * Last touch position used by moveGroupShapes; 0 in either axis is read as "no move yet", so
     * the next move measures from the gesture origin instead.
     */
    int lastDownX = 0, lastDownY = 0;

    ScaleBarDrawable scaleBarDrawable;
    CalibrationLineDrawable calibrationLineDrawable;

    boolean _isShowAnnotation = true;
    boolean _isShowScaleBar = false;
    boolean _isShowCalibrationBar = false;

    int _scaleBarColor = Color.WHITE;

    DrawingModel() {
    }

    /**
     * get current DrawingModel instance
     *
     * @return current instance
     */
    public static DrawingModel getInstance() {
        // Created lazily on first call; later calls return the same instance.
        if (model == null) {
            model = new DrawingModel();
        }
        return model;
    }


    /**
     * get current measurements list
     *
     * @return list stored current measurement data
     */
    public List<CustomShapeDrawable> getShapes() {
        return shapes;
    }

    /**
     * add shape to current measurement list
     *
     * @param shape shape to be added
     */
    public void addShape(CustomShapeDrawable shape) {
        // Locks on the list itself, the same monitor used by setShapes and draw, and skips a shape
        // already present so it is never drawn twice.
        synchronized (shapes) {
            if (shapes != null && !shapes.contains(shape)) {
                shapes.add(shape);
            }
        }
    }

    public boolean hasCalibration() {
        if (shapes == null || shapes.isEmpty()) {
            return false;
        }

        // Only the first scale bar found decides the answer; a unit containing "px" means the
        // image is measured in pixels, that is, uncalibrated.
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.get(i) instanceof ScaleBarDrawable) {
                return !shapes.get(i).getUnit().contains("px");
            }
        }
        return false;
    }

    /**
     * save current shapes to data path
     *
     * @param filePath measurement data path
     * @throws IOException file write exception
     */
    public void saveShapes(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // the old contents are replaced, not appended to.
        OutputStream outputStream = Files.newOutputStream(path);
        CustomShapeDrawableSerializer.writeDrawables(shapes, outputStream);
    }

    /**
     * save current calibration setting list to file
     *
     * @param filePath calibration settings data path
     * @throws IOException file write exception
     */
    public void saveCalibration(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        OutputStream outputStream = Files.newOutputStream(path);
        CalibrationSettingSerializer.writeCalibrationSettingsList(MeasurementUtils.measurementContext.getCalibrationOption(), MeasurementUtils.measurementContext.getCalibrationSettingsList(), outputStream);
    }

    /**
     * save current temp calibration data to file
     *
     * @param filePath calibration data path
     * @throws IOException file write exception
     */
    public void saveTempCalibration(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        OutputStream outputStream = Files.newOutputStream(path);
        SingleCalibrationSettingSerializer.writeCalibrationSettings(MeasurementUtils.measurementContext.getTempCalibrationSettings(), outputStream);
    }

    /**
     * save display option to file
     *
     * @param filePath display option file path
     * @throws IOException file write exception
     */
    public void saveDisplayOption(String filePath) throws IOException{
        OutputStream outputStream=Files.newOutputStream(Paths.get(filePath));
        DisplayOptionSerializer.writeDisplayOption(MeasurementUtils.measurementContext.getDisplayOption(),outputStream);
    }

    /**
     * set calibration setting list
     *
     * @param list calibration setting list
     */
    public void setCalibrationSettings(ArrayList<CalibrationSettings> list) {
        // Sorts the caller's list in place by the natural order of CalibrationSettings before it
        // is stored.
        Collections.sort(list);
        MeasurementUtils.measurementContext.setCalibrationSettingsList(list);
    }

    /**
     * set temp calibration settings
     *
     * @param settings calibration setting data
     */
    public void setTempCalibrationSettings(CalibrationSettings settings) {
        MeasurementUtils.measurementContext.setTempCalibrationSettings(settings);
    }

    /**
     * set display option
     *
     * @param option display option value
     */
    public void setDisplayOption(DisplayOption option) {
        MeasurementUtils.measurementContext.setDisplayOption(option);
        // The FPS flag is also pushed to the device settings, so changing display options updates
        // both places.
        DeviceUtils.getInstance().setIsShowFps(option.getIsShowFps());
    }

    /**
     * resize or move calibration drawable
     *
     * @param posX      x position
     * @param posY      y position
     * @param lastDownX last down x position
     * @param lastDownY last down y position
     * @param boundRect bound rectangle
     */
    public void resizeOrMoveCalibration(int posX, int posY, int lastDownX, int lastDownY, Rect boundRect) {
        calibrationLineDrawable.resizeOrMove(lastDownX, lastDownY, posX, posY, boundRect);
    }

    /**
     * get calibration line bounds
     *
     * @return bound Rectangle
     */
    public Rect getCalibrationLineBounds() {
        return calibrationLineDrawable.getBounds();
    }

    /**
     * whether calibration line is moving
     *
     * @return whether calibration line is moving
     */
    public boolean isCalibrationLineMoving() {
        return calibrationLineDrawable.getIsMoving();
    }

    /**
     * clear shape list
     */
    public void clear() {
        setShapes(null);
    }

    /**
     * set shape on image
     *
     * @param shapes shape list
     */
    public void setShapes(List<CustomShapeDrawable> shapes) {
        // Selection, editable and crop rectangles belong to the previous image and are dropped
        // before the new list is loaded.
        selectShape = null;
        editableShape = null;
        cropShape = null;
        synchronized (this.shapes) {
            this.shapes.clear();
            if (shapes != null) {
                for (CustomShapeDrawable shape : shapes) {
                    this.shapes.add(shape);
                    if (shape.measurementType() == MeasurementType.SCALEBAR) {
                        // The last scale bar in the incoming list becomes the tracked one.
                        scaleBarDrawable = (ScaleBarDrawable) shape;
                    }
                }
            }

            // The field survives across calls, so a default scale bar is built only the first time
            // no scale bar has ever been seen; a list without one reuses the previous instance.
            if (scaleBarDrawable == null) {
                scaleBarDrawable = new ScaleBarDrawable(MeasurementUtils.measurementContext.getDisplayOption().getScaleBarColor(), MeasurementUtils.measurementContext.getLineWidth(), MeasurementUtils.measurementContext.getSelectedFont());
                this.shapes.add(scaleBarDrawable);
            }

            // Covers a retained scale bar that is not in the newly loaded list, so the list always
            // ends up with exactly the tracked bar or its own.
            if (!getIsContainedScaleBar()) {
                this.shapes.add(scaleBarDrawable);
            }

            // As with the scale bar, the calibration line is built once, centered with the current
            // matrix, and reused for later images.
            if (calibrationLineDrawable == null) {
                calibrationLineDrawable = new CalibrationLineDrawable(MeasurementUtils.measurementContext.getDisplayOption().getScaleBarColor(), MeasurementUtils.measurementContext.getLineWidth(), MeasurementUtils.measurementContext.getSelectedFont());
                calibrationLineDrawable.setCentralLocation(matrix);
            }

            if (!getIsContainedCalibrationBar()) {
                this.shapes.add(calibrationLineDrawable);
            }
        }
    }

    /**
     * whether shapes list contain scalebar drawable
     *
     * @return whether contains scalebar or not
     */
    boolean getIsContainedScaleBar() {
        for (CustomShapeDrawable shape : shapes) {
            if (shape.measurementType() == MeasurementType.SCALEBAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * whether shapes list contain calibration line drawable
     *
     * @return whether contains calibration line drawable
     */
    boolean getIsContainedCalibrationBar() {
        for (CustomShapeDrawable shape : shapes) {
            if (shape.measurementType() == MeasurementType.CALIBRATION_BAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * get selected shapes
     *
     * @return selected shape list
     */
    public ArrayList<CustomShapeDrawable> getSelectedShapes() {
        // Calibration line is appended after the list shapes, so when it is selected it is the
        // last entry and getEditableShape returns it.
        ArrayList<CustomShapeDrawable> list = new ArrayList<CustomShapeDrawable>();
        for (CustomShapeDrawable shape : shapes) {
            if (!shape.isShapeSelected()) {
                continue;
            }
            list.add(shape);
        }

        if (calibrationLineDrawable.isShapeSelected()) {
            list.add(calibrationLineDrawable);
        }

        return list;
    }

    /**
     * set canvas drawing matrix
     *
     * @param matrix canvas drawing matrix
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * get canvas drawing matrix
     *
     * @return canvas drawing matrix
     */
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * move selected group shapes
     *
     * @param originPosX   origin down x position
     * @param originPostY  origin down y position
     * @param currentPosX  current down x position
     * @param currentPostY current down y position
     * @param boundRect    bound rectangle
     */
    public void moveGroupShapes(int originPosX, int originPostY, int currentPosX, int currentPostY, Rect boundRect) {
        // Moves use the step since the last event, not the total from the origin, so shapes are
        // shifted incrementally. Example: origin 100, last 0, current 110 gives 10; next event at
        // 115 with last 110 gives 5.
        int offsetX = currentPosX - (lastDownX != 0 ? lastDownX : originPosX);
        int offsetY = currentPostY - (lastDownY != 0 ? lastDownY : originPostY);

        for (CustomShapeDrawable shape : getSelectedShapes()) {
            shape.offsetShape(offsetX, offsetY, boundRect);
        }

        lastDownX = currentPosX;
        lastDownY = currentPostY;

        // Second pass pulls the group back inside boundRect: per axis, the largest overshoot of
        // any highlight point is applied as a corrective offset to every selected shape, so the
        // group keeps its layout.
        int ntimeX = 0, ntimeY = 0;
        for (CustomShapeDrawable shape : getSelectedShapes()) {
            ArrayList<Point> points = shape.getHighlightPoints();

            for (Point p : points) {
                if (boundRect.contains(p.x, p.y)) {
                    continue;
                }

                // Example: boundRect.left 0 and a point at x -7 give nx 7, shifting the group 7 to
                // the right.
                if (p.x < boundRect.left) {
                    int nx = boundRect.left - p.x;
                    if (Math.abs(nx) > Math.abs(ntimeX)) {
                        ntimeX = nx;
                    }
                }

                if (p.x > boundRect.right) {
                    int nx = boundRect.right - p.x;
                    if (Math.abs(nx) > Math.abs(ntimeX)) {
                        ntimeX = nx;
                    }
                }

                if (p.y < boundRect.top) {
                    int ny = boundRect.top - p.y;
                    if (Math.abs(ny) > Math.abs(ntimeY)) {
                        ntimeY = ny;
                    }
                }

                if (p.y > boundRect.bottom) {
                    int ny = boundRect.bottom - p.y;
                    if (Math.abs(ny) > Math.abs(ntimeY)) {
                        ntimeY = ny;
                    }
                }
            }
        }

        for (CustomShapeDrawable shape : getSelectedShapes()) {
            shape.offsetShape(ntimeX, ntimeY, boundRect);
        }

        // The tracked position is corrected by the same amount, so the next step is measured from
        // where the shapes actually are, not where the finger is.
        lastDownX = lastDownX + ntimeX;
        lastDownY = lastDownY + ntimeY;
    }

    /**
     * delete shape (except scale bar and calibration bar)
     */
    public void deleteShapes() {
        // Index is stepped back after each removal because remove shifts the next element into the
        // current slot.
        for (int x = 0; x < shapes.size(); x++) {
            CustomShapeDrawable drawable = shapes.get(x);
            if (drawable.measurementType() == MeasurementType.SCALEBAR || drawable.measurementType() == MeasurementType.CALIBRATION_BAR) {
                continue;
            }

            shapes.remove(x);
            x--;
        }
    }

    /**
     * whether selected shapes contains point position(x,y)
     *
     * @param x x position for drawing
     * @param y y position for drawing
     * @return where the selected shape contains the position
     */
    public boolean areShapesSelected(int x, int y) {
        // Hit test is limited to shapes that are already selected, either on the shape or on its
        // text label.
        for (CustomShapeDrawable shape : shapes) {
            if (!shape.isShapeSelected()) {
                continue;
            }
            if (shape.isPointContained(x, y) || shape.isTextBoundContainedPoint(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get shape which contains the position (x,y)
     *
     * @param x x position for drawing
     * @param y y posttion for drawing
     * @return the shape contained (x,y)
     */
    public CustomShapeDrawable customShapeDrawableContained(int x, int y) {
        CustomShapeDrawable shapeResult = null;
        // Returns the first match in list order, unlike highlightShape, which searches from the
        // end.
        for (CustomShapeDrawable shape : shapes) {
            if (!shape.isPointContained(x, y) && !shape.isTextBoundContainedPoint(x, y)) {
                continue;
            }
            shapeResult = shape;
            break;
        }
        return shapeResult;
    }

    /**
     * deselect shape
     *
     * @param x x position for drawing
     * @param y y position for drawing
     */
    public void unSelectShape(int x, int y) {
        // Only a selected shape under the point is deselected; others keep their state.
        for (int s = 0; s < shapes.size(); s++) {
            CustomShapeDrawable shape = shapes.get(s);
            if (!shape.isShapeSelected()) {
                continue;
            }
            if (shape.isPointContained(x, y) || shape.isTextBoundContainedPoint(x, y)) {
                shape.setShapeSelected(false);
            }
        }
    }

    /**
     * get editable shape
     *
     * @return shape for modifing
     */
    public CustomShapeDrawable getEditableShape() {
        // The last selected shape takes precedence over the stored editable shape.
        if (getSelectedShapes().size() > 0) {
            return getSelectedShapes().get(getSelectedShapes().size() - 1);
        }

        return editableShape;
    }

    /**
     * set editable shape
     *
     * @param shape shape to be edit
     */
    public void setEditableShape(CustomShapeDrawable shape) {
        editableShape = shape;
    }

    /**
     * whether current shape is new shape
     *
     * @param newDrawing flag for current shape to create
     */
    public void setIsNewDrawing(boolean newDrawing) {
        this.isNewDrawing = newDrawing;
        // Also forwards the flag to the selection rectangle when one exists.
        setIsInDrawing(newDrawing);
    }

    /**
     * get last down position x
     *
     * @return last down position x
     */
    public int getLastDownX() {
        return lastDownX;
    }

    /**
     * get last down position y
     *
     * @return last down position y
     */
    public int getLastDownY() {
        return lastDownY;
    }

    /**
     * set last down position x
     *
     * @param x last down position x
     */
    public void setLastDownX(int x) {
        lastDownX = x;
    }

    /**
     * set last down position y
     *
     * @param y last down position y
     */
    public void setLastDownY(int y) {
        lastDownY = y;
    }

    /**
     * whether current shape in drawing
     *
     * @param inDrawing flag for current shape creating
     */
    public void setIsInDrawing(boolean inDrawing) {
        if (selectShape != null) {
            selectShape.setInDrawing(inDrawing);
        }
    }

    /**
     * draw shape on canvas
     *
     * @param canvas current measurement canvas to draw
     */
    public void draw(Canvas canvas) {
        // Image rect is mapped back through the inverse of the drawing matrix so drawing is
        // clipped to the image area.
        Rect canvasClipRect = calibratedRect(MeasurementUtils.measurementContext.getImageRect(), matrix);
        if (canvasClipRect != null) {
            canvas.clipRect(canvasClipRect, Region.Op.INTERSECT);
        }

        synchronized (shapes) {
            // Calibration bars in the list are skipped here; the line is drawn separately below,
            // only in calibration mode.
            for (CustomShapeDrawable shape : shapes) {
                if (shape != null && shape.measurementType() == MeasurementType.SCALEBAR) {
                    if (getIsShowScaleBar(shape)) {
                        // In live mode the scale bar color is refreshed from the display option on
                        // every frame.
                        if (MeasurementUtils.applicationMode == ApplicationMode.LIVE) {
                            ((ScaleBarDrawable) shape).setScaleBarColor(MeasurementUtils.measurementContext.getDisplayOption().getScaleBarColor());
                        }
                        shape.draw(canvas);
                    }
                } else if (shape.measurementType() != MeasurementType.CALIBRATION_BAR) {
                    if (getIsShowAnnotation()) {
                        shape.draw(canvas);
                    }
                }
            }
        }

        // The selection rectangle, calibration line and crop rectangle are drawn after the list,
        // in that order, so they appear on top.
        if (selectShape != null) {
            if (getIsShowAnnotation()) {
                selectShape.draw(canvas);
            }
        }

        if (MeasurementStatus.CurrentMode == MeasurementType.CALIBRATION_BAR) {
            if (getIsShowCalibrationModifyBar()) {
                if (calibrationLineDrawable != null) {
                    calibrationLineDrawable.draw(canvas);
                }
            }
        }

        if (cropShape != null) {
            cropShape.draw(canvas);
        }
    }

    /**
     * get bound rect mapped through the inverse drawing matrix
     *
     * @param imageRect bound rectangle
     * @param m         drawing matrix
     * @return calibrated rectangle
     */
    Rect calibratedRect(Rect imageRect, Matrix m) {
        // Returns null when no matrix or image rect is set yet; draw then skips clipping.
        if (m == null || imageRect == null) {
            return null;
        }
        // Only two opposite corners are mapped, so the result is an axis-aligned rect.
        Point leftTop = calibratePoint(imageRect.left, imageRect.top, m);
        Point rightBot = calibratePoint(imageRect.right, imageRect.bottom, m);
        return new Rect(leftTop.x, leftTop.y, rightBot.x, rightBot.y);
    }

    /**
     * get point after calibration
     *
     * @param x x position for drawing
     * @param y y position for drawing
     * @param m drawing matrix to calibrate
     * @return calibrated point
     */
    Point calibratePoint(int x, int y, Matrix m) {
        float[] pts = new float[2];
        pts[0] = x;
        pts[1] = y;

        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, invert leaves the inverse as identity and the point is
        // returned unmapped.
        m.invert(inverse);
        inverse.mapPoints(pts);

        // Casting truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        return new Point((int) pts[0], (int) pts[1]);
    }

    /**
     * image merge drawable shape and output file
     *
     * @param context       context to create new object
     * @param filePath      current drawing image file path
     * @param forGIF_Update return the cache file path without merging
     * @return merged image file path
     */
    public String mergeMeasurements(Context context, String filePath, boolean forGIF_Update) {
        try {
            boolean isMovie = ImageFileUtils.fileIsVideo(filePath);
            // A video keeps its own name; a still is always written as JPEG, so "a.png" becomes
            // "a.jpg" in the cache directory.
            String fileName = isMovie ? FileUtils.getFileName(filePath) : FileUtils.getFileNameWithoutExtension(filePath) + ".jpg";
            String outFileName = ImageFileUtils.getCacheFilePath(context, fileName);
            // Only the target path is wanted here; nothing is decoded or written.
            if (forGIF_Update) {
                return outFileName;
            }
            if (!isMovie) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Canvas needs a mutable bitmap to draw shapes onto the decoded image.
                bitmapOptions.inMutable = true;

                Bitmap image = BitmapFactory.decodeFile(filePath, bitmapOptions);
                if (image == null) {
                    throw new IOException("Cannot decode image: " + filePath);
                }

                boolean showShapes = getIsShowAnnotation();
                boolean showScaleBar = getIsShowScaleBar();

                if (showShapes || showScaleBar) {
                    List<CustomShapeDrawable> allShapes = new ArrayList<CustomShapeDrawable>();
                    try {
                        final Canvas canvas = new Canvas(image);
                        // When the input already is the cache output, the in-memory shapes are
                        // used; otherwise the shapes saved for that file are loaded and its
                        // scale bar length applied.
                        boolean isNewFile = filePath.compareToIgnoreCase(outFileName) == 0;
                        if (isNewFile) {
                            allShapes.addAll(DrawingModel.getInstance().getShapes());
                        } else {
                            allShapes = CustomShapeDrawableSerializer.loadShapes(ImageFileUtils.getMeasurementFilePath(filePath));
                            setScaleBarLength(CustomShapeDrawableSerializer.getScaleBarLength());
                        }
                        if (showScaleBar && scaleBarDrawable != null) {
                            if (!isNewFile) {
                                scaleBarDrawable.setScaleBarColor(MeasurementUtils.measurementContext.getDisplayOption().getScaleBarColor());
                            }
                        } else {
                            // Scale bar is removed from the list to draw when it is hidden or
                            // absent, so it is never burned into the image.
                            allShapes.removeIf(shape -> shape instanceof ScaleBarDrawable);
                        }
                        if (!showShapes) {
                            allShapes.removeIf(shape -> !(shape instanceof ScaleBarDrawable));
                        }
                        for (CustomShapeDrawable shape : allShapes) {
                            shape.draw(canvas);
                        }
                    } catch (Exception e) {
                        // A drawing failure is only logged; the image is still written, possibly
                        // without some shapes.
                        e.printStackTrace();
                    }
                }
                File cacheFile = new File(outFileName);
                // The cache file is removed when the JVM exits normally, and it is readable by
                // all.
                cacheFile.deleteOnExit();
                cacheFile.setReadable(true, false);
                FileOutputStream outputFileStream = new FileOutputStream(cacheFile);
                // JPEG quality 90 of 100.
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputFileStream);
                outputFileStream.close();
            } else {
                FileUtils.copyFile(filePath, outFileName);
                // For a video the file is only copied; the saved shapes replace the model's list
                // so they can be drawn on playback.
                setShapes(CustomShapeDrawableSerializer.loadShapes(ImageFileUtils.getMeasurementFilePath(filePath)));
                setScaleBarLength(CustomShapeDrawableSerializer.getScaleBarLength());
            }
            LMSLog.i("input:" + filePath);
            LMSLog.i("merged to:" + outFileName);
            return outFileName;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On I/O failure the input path is returned, so callers fall back to the unmerged file.
        return filePath;
    }

    /**
     * set bounds of the selection rectangle
     *
     * @param startX x position start
     * @param startY y position start
     * @param endX   x position end
     * @param endY   y position end
     */
    public void setSelectShape(int startX, int startY, int endX, int endY) {
        if (selectShape == null) {
            selectShape = new RectangleDrawable(Color.TRANSPARENT, 0, Color.WHITE, 255, 3, MeasurementUtils.measurementContext.getSelectedFont(), 0, 0, Color.WHITE, true);
        }
        // Min and max normalise the rectangle, so dragging in any direction gives positive width
        // and height.
        selectShape.setBounds(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
        selectShape.setShapeSelected(true);
    }

    /**
     * set bounds of the crop rectangle
     *
     * @param startX x position start
     * @param startY y position start
     * @param endX   x position end
     * @param endY   y position end
     */
    public void setCropShape(int startX, int startY, int endX, int endY) {
        if (cropShape == null) {
            cropShape = new RectangleDrawable(Color.TRANSPARENT, 0, Color.RED, 255, 3, MeasurementUtils.measurementContext.getSelectedFont(), 0, 0, Color.WHITE, true);
        }
        cropShape.setBounds(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
    }

    /**
     * get scale bar show state for a shape
     *
     * @param shape CustomShapeDrawable
     * @return whether show scale bar or not
     */
    public boolean getIsShowScaleBar(CustomShapeDrawable shape) {
        if (shape instanceof ScaleBarDrawable) {
            // A scale bar is hidden in live mode without calibration, in gallery mode when it
            // measures in pixels, and when the device server state is blank or has no name.
            if (!MeasurementUtils.measurementContext.hasCalibration() && MeasurementUtils.applicationMode == ApplicationMode.LIVE) {
                return false;
            }
            if (MeasurementUtils.applicationMode == ApplicationMode.GALLERY && shape.getUnit().contains("px")) {
                return false;
            }
            if (DeviceUtils.getInstance().getAirClassManager() != null) {
                if (DeviceUtils.getInstance().getAirClassManager().isBlank()
                        || DeviceUtils.getInstance().getCameraServer() == null
                        || (DeviceUtils.getInstance().getCameraServer() != null && StringUtils.isEmpty(DeviceUtils.getInstance().getCameraServer().getServerName()))) {
                    return false;
                }
            }
        }

        // Live mode follows the stored display option; gallery mode follows the local flag set by
        // setIsShowScaleBar.
        return MeasurementUtils.measurementContext.getIsInMeasurementMode() && (MeasurementUtils.applicationMode == ApplicationMode.LIVE ? MeasurementUtils.measurementContext.getDisplayOption().getIsShowScaleBar() : _isShowScaleBar);
    }

    /**
     * get scalebar show state
     *
     * @return show state of scale bar
     */
    public boolean getIsShowScaleBar() {
        if (!MeasurementUtils.measurementContext.hasCalibration() && MeasurementUtils.applicationMode == ApplicationMode.LIVE) {
            return false;
        }
        // Same rules as the shape overload, but the gallery check reads the current calibration
        // instead of a shape's unit.
        if (MeasurementUtils.applicationMode == ApplicationMode.GALLERY && MeasurementUtils.measurementContext.getCurrentCalibration().getUnit().contains("px")) {
            return false;
        }

        return MeasurementUtils.measurementContext.getIsInMeasurementMode() && (MeasurementUtils.applicationMode == ApplicationMode.LIVE ? MeasurementUtils.measurementContext.getDisplayOption().getIsShowScaleBar() : _isShowScaleBar);
    }

    /**
     * get calibration bar show state
     *
     * @return show state of calibration bar
     */
    public boolean getIsShowCalibrationModifyBar() {
        return _isShowCalibrationBar;
    }

    /**
     * set calibration bar show state
     *
     * @param show show state
     */
    public void setIsShowCalibrationModifyBar(boolean show) {
        _isShowCalibrationBar = show;
        if (show) {
            // Each time it is shown the line is selected and re-centered with the current matrix.
            calibrationLineDrawable.setShapeSelected(true);
            calibrationLineDrawable.setCentralLocation(matrix);
        }
    }

    /**
     * get calibration bar length
     *
     * @return length of calibration bar
     */
    public int getCalibrationBarLength() {
        // Throws NumberFormatException when the screen length is not a whole number.
        return Integer.parseInt(calibrationLineDrawable.getScreenLength());
    }

    /**
     * set calibration line color
     *
     * @param color color for calibration line
     */
    public void setCalibrationBarColor(int color) {
        calibrationLineDrawable.setScaleBarColor(color);
    }

    /**
     * set calibration bar length
     *
     * @param value value of calibration bar length
     */
    public void setCalibrationBarLengthValue(String value) {
        // Value is passed through convertToFourDigit before it is shown.
        calibrationLineDrawable.setDisplayText(CalibrationConversionUtil.convertToFourDigit(value));
    }

    /**
     * get annotation show state
     *
     * @return annotation show state
     */
    public boolean getIsShowAnnotation() {
        // Annotations are hidden in calibration mode and when the device server state is blank or
        // unnamed; otherwise the local flag decides.
        boolean isShow = MeasurementStatus.CurrentMode == MeasurementType.CALIBRATION_BAR;

        if (DeviceUtils.getInstance().getAirClassManager() != null) {

            if (DeviceUtils.getInstance().getAirClassManager().isBlank()
                    || DeviceUtils.getInstance().getCameraServer() == null
                    || (DeviceUtils.getInstance().getCameraServer() != null && StringUtils.isEmpty(DeviceUtils.getInstance().getCameraServer().getServerName()))) {
                isShow = true;
            }
        }

        return isShow ? false : _isShowAnnotation;
    }

    /**
     * get color of scale bar
     *
     * @return int value of color
     */
    public int getScaleBarColor() {
        return _scaleBarColor;
    }

    /**
     * get unit of scale bar
     *
     * @return unit of scale bar
     */
    public String getScaleBarUnit() {
        return scaleBarDrawable.getRealUnit();
    }

    /**
     * set annotation show state
     *
     * @param show show sate
     */
    public void setIsShowAnnotation(boolean show) {
        _isShowAnnotation = show;
    }

    /**
     * set scale bar show state
     *
     * @param show scale bar show state
     */
    public void setIsShowScaleBar(boolean show) {
        _isShowScaleBar = show;
        // Needs the scale bar created by setShapes; the display option is saved on each change,
        // and a write error is only logged.
        scaleBarDrawable.updateWidth();
        try {
            saveDisplayOption(getDisplayOptionFilePath());
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * set scale bar default unit as pixel
     */
    public void setDefaultScaleBarUnit() {
        if (scaleBarDrawable != null) {
            this.scaleBarDrawable.setUnit("px");
        }
    }

    /**
     * update scale bar width
     *
     * @param width        width value
     * @param isDefaultLen true to apply the given width, otherwise the default width is used
     */
    public void setScaleBarWidth(int width, boolean isDefaultLen) {
        // True applies the given width; false restores the default width and ignores the argument.
        if (isDefaultLen) {
            scaleBarDrawable.setWidth(width);
        } else {
            scaleBarDrawable.setDefaultWidth();
        }
    }

    /**
     * update calibration line width
     *
     * @param strokeWidth width of calibration line
     */
    public void setCalibrationLineDrawableLineWidth(int strokeWidth) {
        if (calibrationLineDrawable != null) {
            calibrationLineDrawable.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * set scale bar color and save to data file
     *
     * @param color color of scale bar
     */
    public void setScaleBarColor(int color) {
        try {
            // The saved option is read from the measurement context, which this method does not
            // change; a write error is only logged and the color is still applied.
            saveDisplayOption(getDisplayOptionFilePath());
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        setScaleBarDrawableColor(color);
    }

    /**
     * set scale bar color
     *
     * @param color color of scale bar
     */
    public void setScaleBarDrawableColor(int color) {
        _scaleBarColor = color;

        if (scaleBarDrawable != null) {
            scaleBarDrawable.setScaleBarColor(color);
        }
    }

    /**
     * set scale bar length
     *
     * @param len scale bar length
     */
    public void setScaleBarLength(String len) {
        if (scaleBarDrawable != null) {
            scaleBarDrawable.setLength(len);
        }
    }

    /**
     * set scale bar unit
     *
     * @param unit real unit of scale bar
     */
    public void setScaleBarUnit(String unit) {
        if (scaleBarDrawable != null) {
            scaleBarDrawable.setUnit(unit);
        }
    }

    /**
     * set all shapes in image to be selected
     */
    public void selectAllShapes() {
        for (CustomShapeDrawable shape : getShapes()) {
            shape.setShapeSelected(true);
            shape.setIsDeselected(true);
        }
    }

    /**
     * set shapes in selection bound to be selected state
     *
     * @param selectStartX start position x
     * @param selectStartY start position y
     * @param selectEndX   end position x
     * @param selectEndY   end position y
     */
    public void selectShapes(int selectStartX, int selectStartY, int selectEndX, int selectEndY) {
        // Drag direction chooses the rule: left to right selects shapes whose highlight points all
        // lie inside; right to left selects shapes the rectangle intersects. Equal X selects
        // nothing.
        boolean isContain = true;
        if (selectStartX < selectEndX) {
            Rect selectRect = new Rect(selectStartX, Math.min(selectStartY, selectEndY), selectEndX, Math.max(selectStartY, selectEndY));

            for (CustomShapeDrawable shape : shapes) {
                ArrayList<Point> highlightPoints = shape.getHighlightPoints();
                // a shape without highlight points keeps the result of the previous shape
                if (highlightPoints != null) {
                    isContain = true;
                    for (Point highlightPoint : highlightPoints) {
                        if (!selectRect.contains(highlightPoint.x, highlightPoint.y)) {
                            isContain = false;
                            break;
                        }
                    }
                }
                if (isContain) {
                    shape.setShapeSelected(true);
                    shape.setIsDeselected(true);
                }
            }
        } else if (selectStartX > selectEndX) {
            for (CustomShapeDrawable shape : shapes) {
                if (shape.isIntersect(selectStartX, selectStartY, selectEndX, selectEndY)) {
                    shape.setShapeSelected(true);
                    shape.setIsDeselected(true);
                }
            }
        }
    }

    /**
     * set highlight shape and put shape at last of shapes
     *
     * @param measurement measurement to highlight
     */
    public void highlightMeasurement(CustomShapeDrawable measurement) {
        if (measurement != null) {
            measurement.setShapeSelected(true);
            // Moving the shape to the end draws it last, on top, and makes it the first hit for
            // highlightShape.
            if (shapes.contains(measurement)) {
                shapes.remove(measurement);
                shapes.add(measurement);
            }
        }
    }

    /**
     * edit comment of shape at x,y position
     *
     * @param x x position for drawing
     * @param y y position for drawing
     * @return whether edit success or not
     */
    public boolean editComments(int x, int y) {
        ArrayList<CustomShapeDrawable> selectShapes = getSelectedShapes();

        // Only acts when exactly one shape is selected and the point lies on that shape.
        if (selectShapes.size() == 1) {
            CustomShapeDrawable drawable = selectShapes.get(0);
            if (drawable.hasComments() && drawable.isPointContained(x, y)) {
                drawable.editComments();

                return true;
            }
        }

        return false;
    }

    /**
     * set text to selected shape
     *
     * @param x x position for drawing
     * @param y y position for drawing
     * @return whether success or not
     */
    public boolean addCommentTextToShape(int x, int y) {
        ArrayList<CustomShapeDrawable> selectShapes = getSelectedShapes();

        if (selectShapes.size() == 1) {
            CustomShapeDrawable drawable = selectShapes.get(0);
            // Text shapes are excluded; an empty or cancelled comment returns false and leaves the
            // shape unchanged.
            if (drawable.measurementType() != MeasurementType.TEXT) {
                if (CreateTextHelper.getInstance().createText(drawable)) {
                    String comment = CreateTextHelper.getInstance().getComment();
                    if (comment != null && !comment.isEmpty()) {
                        drawable.setCommentText(comment);
                        refreshView();

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * refresh drawing canvas of image view
     */
    void refreshView() {
        IMeasurementView measurementView = DeviceUtils.getInstance().getMeasurementView();
        if (measurementView != null) {
            measurementView.onMeasurementsUpdated();
            measurementView.invalidateView();
        }
    }

    /**
     * select the topmost shape containing the point position
     *
     * @param x x position for drawing
     * @param y y position for drawing
     * @return true if shape is contained position
     */
    public boolean highlightShape(int x, int y) {
        // Searched from the end because later shapes are drawn on top, so the topmost shape under
        // the point wins. Handle rectangles are tested before the shape body.
        for (int s = shapes.size() - 1; s >= 0; s--) {
            CustomShapeDrawable shape = shapes.get(s);
            ArrayList<CustomShapeDrawable> boundRectList = shape.getHighlightPointRectangle();
            for (CustomShapeDrawable boundRect : boundRectList) {
                if (boundRect.getBounds().contains(x, y)) {
                    shape.setShapeSelected(true);
                    return true;
                }
            }

            if (shape.isPointContained(x, y) || shape.isTextBoundContainedPoint(x, y)) {
                shape.setShapeSelected(true);
                return true;
            }
        }
        return false;
    }

    /**
     * highlight shape at position(x,y)
     *
     * @param x          x position for drawing
     * @param y          y position for drawing
     * @param unSelectAll whether unselect all
     * @return whether some shape contains position(x,y)
     */
    public boolean highlightShape(int x, int y, boolean unSelectAll) {
        if (unSelectAll) {
            // Clearing first makes this a single selection instead of adding to the current one.
            unHighlightShapes();
        }
        for (int s = shapes.size() - 1; s >= 0; s--) {
            CustomShapeDrawable shape = shapes.get(s);
            ArrayList<CustomShapeDrawable> boundRectList = shape.getHighlightPointRectangle();
            for (CustomShapeDrawable boundRect : boundRectList) {
                if (boundRect.getBounds().contains(x, y)) {
                    shape.setShapeSelected(true);
                    return true;
                }
            }

            if (shape.isPointContained(x, y) || shape.isTextBoundContainedPoint(x, y)) {
                shape.setShapeSelected(true);
                return true;
            }
        }
        return false;
    }

    /**
     * load live measurement data
     */
    public void reloadLive() {
        setShapes(CustomShapeDrawableSerializer.loadShapes(DeviceUtils.getInstance().getLiveMeasurementFilePath()));
    }

    /**
     * reset model
     */
    public void reset() {
        // Shapes stay in the list; only their state is reset. Requires setShapes to have run so
        // the scale bar and calibration line exist.
        isNewDrawing = false;

        for (CustomShapeDrawable shape : getShapes()) {
            shape.reset();
        }

        if (editableShape != null) {
            editableShape.reset();
        }

        if (selectShape != null) {
            selectShape.reset();
        }
        if(cropShape!=null) {
            cropShape.reset();
        }
        scaleBarDrawable.reset();
        calibrationLineDrawable.reset();
        selectShape = null;
        editableShape = null;
        cropShape = null;
        lastDownX = 0;
        lastDownY = 0;
    }

    /**
     * unhighlight all shapes
     */
    public void unHighlightShapes() {
        for (CustomShapeDrawable shape : getShapes()) {
            shape.setShapeSelected(false);
            shape.setIsDeselected(false);
        }
        editableShape = null;
    }

    /**
     * delete shape in shapes except scale bar
     */
    public void deleteSelectedShapes() {
        // Iterator removal avoids ConcurrentModificationException while filtering the list in
        // place; scale bars are always kept.
        Iterator<CustomShapeDrawable> iterator = getShapes().iterator();

        while (iterator.hasNext()) {
            CustomShapeDrawable shape = iterator.next();
            if (shape.isShapeSelected() && shape.measurementType() != MeasurementType.SCALEBAR) {
                iterator.remove();
            }
        }
    }

    /**
     * get display option file path
     *
     * @return file path
     */
    String getDisplayOptionFilePath() {
        return ImageFileUtils.getDataFilePath(DeviceUtils.getInstance().getContext(), Display_Option_File_Name);
    }

    static String Display_Option_File_Name = "display_option_file.xml";

    /**
     * reset the selection rectangle and set it to null
     */
    public void resetSelectShape() {
        if (selectShape != null) {
            selectShape.reset();
        }
        selectShape = null;
    }
}
