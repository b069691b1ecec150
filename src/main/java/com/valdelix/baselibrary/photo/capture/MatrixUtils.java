/*
 * Makes a new identity matrix through android.opengl.Matrix, so each caller gets its own array to
 * change.
 */
package com.valdelix.baselibrary.photo.capture;

import android.opengl.Matrix;

public class MatrixUtils {

    /** A new 4x4 identity matrix. */
    public static float[] getIdentityMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }
}
