package com.pelnotec.MergeVR.Viper;

/**
 * A 4x4 matrix, column-major: the value at row r of column c is m[c * 4 + r].
 */
public class Matrix4 {

    final float[] m = new float[16];

    /**
     * Sets rows 0 to 3 of the given column.
     */
    public void setColumn(int column, float row0, float row1, float row2, float row3) {
        m[column * 4] = row0;
        m[column * 4 + 1] = row1;
        m[column * 4 + 2] = row2;
        m[column * 4 + 3] = row3;
    }
}
