package com.ixsaza.leicaair.utils;

import java.lang.reflect.Array;

/**
 * 3x3 matrix for convolution operation.
 */
public class ConvolutionMatrix {

    public static final int SIZE = 3;
    /**
     * The matrix values.
     */
    public double[][] Matrix;

    /**
     * Scale factor. The default is 1.0.
     */
    public double Factor = 1.0;

    /**
     * Offset value. The default is 1.0.
     */
    public double Offset = 1.0;

    /**
     * Initialize the convolution kernel.
     * @param size Size of the square matrix.
     */
    public ConvolutionMatrix(int size) { Matrix = (double[][]) Array.newInstance(double.class, size, size); }

    /**
     * Set all values in matrix cells to certain value.
     * @param value Value to fill the matrix cells with.
     */
    public void setAll(double value) {
        // Loops over SIZE, not the constructor size. A matrix smaller than 3x3 throws here, and a
        // larger one keeps its cells outside the top-left 3x3.
        for (int i=0;i<SIZE;i++){
            for (int j=0;j<SIZE;j++){
                Matrix[i][j] = value;
            }
        }
    }

    /**
     * Populate matrix with values defined by {@code obj}.
     * @param obj Array to set the 3x3 matrices.
     */
    public void applyConfig(double[][] obj){
        // obj must be at least 3x3. Only its top-left 3x3 is copied.
        for (int i=0;i<SIZE;i++){
            for (int j=0;j<SIZE;j++){
                Matrix[i][j] = obj[i][j];
            }
        }
    }
}
