/*
 * Holds drawing constants and app-wide mutable static state, such as the measurement context, the
 * application mode, capture flags and scale-bar settings. It also has helpers that compute and
 * format the signed angle at a vertex.
 */
package com.ixsaza.leicaair.utils;

import android.graphics.Point;

import com.ixsaza.leicaair.measurement.MeasurementContext;

import java.text.DecimalFormat;

public class MeasurementUtils {

    public static final int DefaultCameraResolutionWidth = 2080;

    public static final int HighlightOffset    = 5;

    public static final int HighlightCircleRadius = 10;

    public static final int HighlightBound = 48;

    public static final int DefaultCalibrationLineLength = 340;

    public static final int DashLineSolidLength = 10;
    public static final int DashLineEmptyLength = 4;

    public static final int ArrowEndLineLength = 20;
    public static final int LineEndLength = ArrowEndLineLength;

    public static final int ToleranceLength = 30;

    public static MeasurementContext measurementContext = new MeasurementContext();

    public static ApplicationMode applicationMode = ApplicationMode.LIVE;

    public static boolean isCaptureMode = false;
    public static boolean isCaptureNoCalibration = false;

    public static double ScaleBarMagnification = 1.0;
    public static double DefaultScaleBarMagnification = 1.0;
    public static String ScaleBarLength = "1";

    public static String ScaleBarUnit = "px";
    public static String DefaultScaleBarUnit = "px";


    public static DecimalFormat currentDecimalFormat = new DecimalFormat();

    public static boolean IS_SELECT_ALL = false;

    /**
     * Returns the turn at p2 between segments p1–p2 and p2–p3, normalised to (-180, 180].
     * p1=(1,0), p2=(0,0), p3=(0,1) gives 90, moving p3 to (0,-1) gives -90, and (-1,0), (0,0),
     * (1,0) gives 180. A null point yields 0.
     */
    public static double getSweepAngle(Point p1, Point p2, Point p3){
        if(p1 == null || p2 == null || p3 == null){
            return 0.0;
        }

        double originalSweepAngle = 180 - Math.toDegrees(Math.atan2(p1.y - p2.y, p1.x - p2.x) - Math.atan2(p2.y - p3.y, p2.x - p3.x));

        if (originalSweepAngle < 0) {
            originalSweepAngle += 360.0;
        }

        // Values strictly between 180 and 360 become negative.
        if (originalSweepAngle > 180 && originalSweepAngle < 360) {
            originalSweepAngle = -(360 - originalSweepAngle);
        }

        // Only raw values from 360 up to 540 reach this branch, and they land between 0 and 180.
        if (originalSweepAngle >= 360) {
            originalSweepAngle -= 360;
        }

        return originalSweepAngle;
    }

    public static String getSweepAngleString(Point p1, Point p2, Point p3){
        return getSweepAngleString(getSweepAngle(p1, p2, p3));
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma. An angle of
     * 90 formats as 90.0°.
     */
    public static String getSweepAngleString(double angle){
        return String.format("%.1f°", angle);
    }
}
