package com.pelnotec.MergeVR.Viper;

/**
 * A rotation as a unit quaternion x, y, z, w.
 */
public class Quaternion {

    private float x;
    private float y;
    private float z;
    private float w = 1.0f;

    /**
     * Takes the rotation in the matrix's upper 3x3, choosing the branch by the trace and then by
     * the largest diagonal value so that the square root stays well away from zero.
     */
    public void generateQuaternionFromMatrix2(Matrix4 matrix) {
        float[] m = matrix.m;
        float m00 = m[0], m10 = m[1], m20 = m[2];
        float m01 = m[4], m11 = m[5], m21 = m[6];
        float m02 = m[8], m12 = m[9], m22 = m[10];
        float trace = m00 + m11 + m22;

        if (trace > 0) {
            float s = 2.0f * (float) Math.sqrt(trace + 1.0f);
            w = 0.25f * s;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m00 - m11 - m22);
            w = (m21 - m12) / s;
            x = 0.25f * s;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m11 - m00 - m22);
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = 0.25f * s;
            z = (m12 + m21) / s;
        } else {
            float s = 2.0f * (float) Math.sqrt(1.0f + m22 - m00 - m11);
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = 0.25f * s;
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }
}
