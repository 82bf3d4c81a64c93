/*
 * Converts between pixel measurements and physical lengths, and formats the numbers. Lengths pass
 * through micrometres: getMicroValueFactor gives micrometres per unit, and getFactor scales pixels
 * by the fixed ratio cameraPixel/screenPixel. Because of this, getMagnification and getLength
 * invert each other, and getScreenLength maps a length back to screen pixels. The point and
 * rectangle helpers map coordinates through the inverse of a given Matrix. The formatting helpers
 * print with a dot or locale separator and widen the decimal places until a small value keeps a
 * nonzero last digit.
 */
package com.ixsaza.leicaair.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CalibrationConversionUtil {

    /**
     * The ratio 6554/2048, about 3.2002, is what getFactor returns; every pixel conversion here
     * uses it.
     */
    static int cameraPixel = 6554;
    static int screenPixel = 2048;

    /**
     * Unit names are matched exactly and case-sensitively by the factor lookups; umUnit uses the
     * micro sign.
     */
    static String inchUnit = "inches";
    static String mmUnit = "mm";
    static String nmUnit = "nm";
    static String cmUnit = "cm";
    static String mUnit = "m";
    static String milsUnit = "mils";
    static String umUnit = "\u00b5m";



    public static double getFactor()
    {
        // Adding 0.0 makes the division floating point; integer division would give 3.
        double factor = (cameraPixel+0.0) / (screenPixel+0.0);

        return factor;
    }

    public static double getMagnification(double measureValue, double inputMeasureValue, String unit)
    {
        // Solves getLength for the magnification: inputMeasureValue is the pixel count and
        // measureValue the known length in unit. Example: 640 pixels over 2 mm gives 640 × 3.2002
        // / (2 × 1000) ≈ 1.0241.
        double factor = getFactor();

        double microFactor = getMicroValueFactor(unit);
        double magnification = inputMeasureValue * factor / (measureValue * microFactor);
        return magnification;
    }

    public static double getLength(double measureValue, double magnification, String unit)
    {
        // Pixels times factor divided by magnification gives micrometres, and dividing by the
        // unit's micrometre factor gives the unit. Example: 640 pixels at magnification 1.0241 in
        // mm gives about 2.0.
        double factor = getFactor();

        double microFactor = getMicroValueFactor(unit);
        double displayValue = (measureValue * factor) / (magnification * microFactor);
        return displayValue;
    }

    public static double getScreenLength(double measureValue, String unit, double zoomFactor)
    {
        // Reverses getLength with zoomFactor in place of the magnification, and also divides by
        // the measurement context's effective pixel factor. When that factor is 1 and zoomFactor
        // equals the magnification, it returns the original pixel count.
        double microFactor = getMicroValueFactor(unit);

        return (zoomFactor * microFactor * measureValue) / getFactor()
                / MeasurementUtils.measurementContext.getEffectivePixelFactor();
    }

    public static double getScreenLength(String measureValue, String unit, double zoomFactor)
    {
        // Double.parseDouble needs a dot separator; an unparsable string throws
        // NumberFormatException.
        return getScreenLength(Double.parseDouble(measureValue), unit, zoomFactor);
    }

    /**
     * Use for getting calibrated rectangle
     */
    public static Rect calibratedRect(Rect originalRect, Matrix invertMatrix) {
        // Maps the two corners separately and does not reorder them, so a flipping matrix can give
        // left greater than right.
        Point topLeft = calibratePoint(originalRect.left, originalRect.top, invertMatrix);
        Point bottomRight = calibratePoint(originalRect.right, originalRect.bottom, invertMatrix);
        Rect calibratedRect = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        return calibratedRect;
    }

    public static Point calibratePoint(int x, int y, Matrix invertMatrix) {
        // If invertMatrix is singular, invert returns false and leaves mtrix as the identity, so
        // the point comes back unchanged. The casts truncate toward zero, e.g. 12.9 becomes 12.
        float[] pt = {(float)x, (float)y};
        Matrix mtrix = new Matrix();

        // get the original matrix
        invertMatrix.invert(mtrix);

        // transform the point using the current matrix
        mtrix.mapPoints(pt);
        return new Point((int)pt[0], (int)pt[1]);
    }

    /**
     * Use for getting calibrated value
     */
    public static int calibrateIntegerValue(int intValue, Matrix invertMatrix) {
        // Treats the value as the vector (value, 0), so only scale and rotation apply: under a 2x
        // scale matrix, 10 becomes 5. Under rotation only the x component is kept.
        float[] pt = {(float)intValue, 0f};
        Matrix mtrix = new Matrix();

        // get the original matrix
        invertMatrix.invert(mtrix);

        // scale the value as a length by the current matrix, without its translation
        mtrix.mapVectors(pt);
        return (int)pt[0];
    }

    public static DecimalFormatSymbols getDecimalFormatSymbols()
    {
        // Keeps the locale's other symbols but forces a dot decimal separator.
        DecimalFormatSymbols symbols = getLocaleDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        return symbols;
    }
    public static DecimalFormatSymbols getLocaleDecimalFormatSymbols()
    {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        return format.getDecimalFormatSymbols();
    }
    public static String convertToFourDigit(String stValue)
    {
        // Smaller values get more places so they keep their significant digits: 0.00005 falls
        // under 0.0001 and prints with 5 places. Zero and negatives fall into the first branch and
        // get 9 places, and an unparsable string throws NumberFormatException.
        double number = Double.valueOf(stValue);
        if (number < 0.00000001)
        {
            DecimalFormat df = new DecimalFormat("##.#########", getDecimalFormatSymbols());
            return df.format(number);
        }
        else if (number < 0.0000001)
        {
            DecimalFormat df = new DecimalFormat("##.########", getDecimalFormatSymbols());
            return df.format(number);
        }
        else if (number < 0.000001)
        {
            DecimalFormat df = new DecimalFormat("##.#######", getDecimalFormatSymbols());
            return df.format(number);
        }
        else if (number < 0.00001)
        {
            DecimalFormat df = new DecimalFormat("##.######", getDecimalFormatSymbols());
            return df.format(number);
        }
        else if (number < 0.0001)
        {
            DecimalFormat df = new DecimalFormat("##.#####", getDecimalFormatSymbols());
            return df.format(number);
        }

        DecimalFormat df = new DecimalFormat("##.####", getDecimalFormatSymbols());

        return df.format(number);
    }

    public static String formatToLocaleDecimalPlace(int decimal_place, String number) {
        // Works like the overload that takes symbols, using the device locale's separator, which
        // may be a comma. The input string must still use a dot for Double.valueOf.
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

        return formatToSpecifiedDecimalPlace(decimal_place, number, symbols);
    }

    public static String formatToSpecifiedDecimalPlace(int decimal_place, String number, DecimalFormatSymbols symbols)
    {
        double scaleNumber = Double.valueOf(number);
        String formattedNumber = "";

        // Places 1 to 8 pick a matching pattern; any other value, including 9 from the last retry,
        // uses two places.
        switch (decimal_place) {
            case 1:
                formattedNumber = new DecimalFormat("##.#", symbols).format(scaleNumber);
                break;
            case 2:
                formattedNumber = new DecimalFormat("##.##", symbols).format(scaleNumber);
                break;
            case 3:
                formattedNumber = new DecimalFormat("##.###", symbols).format(scaleNumber);
                break;
            case 4:
                formattedNumber = new DecimalFormat("##.####", symbols).format(scaleNumber);
                break;
            case 5:
                formattedNumber = new DecimalFormat("##.#####", symbols).format(scaleNumber);
                break;
            case 6:
                formattedNumber = new DecimalFormat("##.######", symbols).format(scaleNumber);
                break;
            case 7:
                formattedNumber = new DecimalFormat("##.#######", symbols).format(scaleNumber);
                break;
            case 8:
                formattedNumber = new DecimalFormat("##.########", symbols).format(scaleNumber);
                break;
            default:
                formattedNumber = new DecimalFormat("##.##", symbols).format(scaleNumber);
                break;
        }

        // a trailing zero after the separator, or a plain "0", means more decimal places are needed
        int indexOfEnd = formattedNumber.lastIndexOf('0');
        // With no separator this stays -1, so "0" (and "10") is retried up to decimal_place 9.
        int indexOfDot = -1;
        if(formattedNumber.contains(".")){
            indexOfDot = formattedNumber.lastIndexOf(".");
        }else if(formattedNumber.contains(",")){
            indexOfDot = formattedNumber.lastIndexOf(",");
        }
        // Retries with one more place while the last character is a 0 after the separator index,
        // up to decimal_place 9. Example: "0.004" at 2 places prints "0", so it retries at 3,
        // prints with a trailing 4 and stops.
        if (indexOfDot < indexOfEnd && decimal_place <=8 && (indexOfEnd == formattedNumber.length()-1) ) {
            return formatToSpecifiedDecimalPlace(decimal_place+1, number, symbols);
        } else {
            return formattedNumber;
        }
    }

    public static String formatToSpecifiedDecimalPlace(int decimal_place, String number)
    {
        // Uses the dot-separator symbols from getDecimalFormatSymbols.
        DecimalFormatSymbols symbols = getDecimalFormatSymbols();
        return formatToSpecifiedDecimalPlace(decimal_place, number, symbols);
    }

    public static double getMicroValueFactor(String unit) {

        // Gives micrometres per unit after trimming; an unknown unit falls back to 1, the same as
        // micrometres. Example: "mm " trims to mm and gives 1000.
        double microFactor = 1.0;

        unit = unit.trim();
        if (unit.equals(inchUnit)) {
            microFactor =  25400;
        }
        else if (unit.equals(mmUnit)) {
            microFactor =  1000;
        }
        else if (unit.equals(nmUnit)) {
            microFactor =  1.0/1000;
        }
        else if (unit.equals(cmUnit)) {
            microFactor =  10000;
        }
        else if (unit.equals(mUnit)) {
            microFactor =  1000000;
        }
        else if (unit.equals(milsUnit)) {
            microFactor =  25.4;
        }
        else if (unit.equals(umUnit)) {
            microFactor =  1;
        }

        return microFactor;
    }

    public static double getMicroToUnitFactor(String unit) {
        // Gives the reciprocals of getMicroValueFactor but does not trim, so a padded unit gets 1;
        // mils uses 0.039370, a rounded 1/25.4.
        double factor = 1.0;

        if (unit.equals(inchUnit)) {
            factor =  1.0/25400;
        }
        else if (unit.equals(mmUnit)) {
            factor =  0.001;
        }
        else if (unit.equals(nmUnit)) {
            factor =  1000;
        }
        else if (unit.equals(cmUnit)) {
            factor =  0.0001;
        }
        else if (unit.equals(mUnit)) {
            factor =  0.000001;
        }
        else if (unit.equals(milsUnit)) {
            factor =  0.039370;
        }
        else if (unit.equals(umUnit)) {
            factor =  1;
        }

        return factor;
    }
}
