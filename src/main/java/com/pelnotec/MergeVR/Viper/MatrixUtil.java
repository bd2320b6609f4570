package com.pelnotec.MergeVR.Viper;

/**
 * Helpers for 4x4 matrices held in float arrays, column-major.
 */
public class MatrixUtil {

    public static void setIdentityM(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }
}
