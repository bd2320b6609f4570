/*
 * Checks generateQuaternionFromMatrix2's three negative-trace branches, one per axis, against the
 * known quaternion of a 150° turn.
 */
package com.pelnotec.MergeVR.Viper;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuaternionTest {

    // Quaternion of a 150 degree turn about one axis, where the trace is negative and the branch
    // goes by the largest diagonal value.
    private static float[] quaternionOfTurn(int axis) {
        float c = (float) Math.cos(Math.toRadians(150));
        float s = (float) Math.sin(Math.toRadians(150));
        // These are the other two axes in cyclic order, so in rows a and b, column a is (c, s) and
        // column b is (-s, c), a right-handed turn about axis.
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        float[][] columns = new float[4][4];
        columns[axis][axis] = 1;
        columns[a][a] = c;
        columns[a][b] = s;
        columns[b][a] = -s;
        columns[b][b] = c;
        Matrix4 m = new Matrix4();
        for (int i = 0; i < 4; i++) {
            m.setColumn(i, columns[i][0], columns[i][1], columns[i][2], columns[i][3]);
        }
        Quaternion q = new Quaternion();
        q.generateQuaternionFromMatrix2(m);
        return new float[]{q.getX(), q.getY(), q.getZ(), q.getW()};
    }

    @Test
    public void negativeTraceBranchesGiveTheTurn() {
        // A quaternion holds half the angle, so 150° gives sin 75° on the turn's axis and cos 75°
        // as w. The trace is 1 + 2·cos 150° ≈ -0.73, and the axis's diagonal 1 beats the others' ≈
        // -0.87.
        float s = (float) Math.sin(Math.toRadians(75));
        float c = (float) Math.cos(Math.toRadians(75));
        assertArrayEquals(new float[]{s, 0, 0, c}, quaternionOfTurn(0), 1e-5f);
        assertArrayEquals(new float[]{0, s, 0, c}, quaternionOfTurn(1), 1e-5f);
        assertArrayEquals(new float[]{0, 0, s, c}, quaternionOfTurn(2), 1e-5f);
    }
}
