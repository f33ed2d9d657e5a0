/*
 * Returns one column of a fixed 10-row table of doubles as a float. Each getter clamps its index
 * to the range 0 to 9, so an index outside that range returns the nearest end row instead of
 * throwing.
 */
package com.evrivo.developmentkit;

final class SizeTable {
    /**
     * Getters read columns 0 (getSizeX), 1 (getSizeY), 2 (getSizeXAlt), 3 (getSizeYAlt), 4
     * (getMinWidth) and 5 (getMaxWidth).
     */
    private static final double[][] shapeTable = {{0.8483763, 0.33935052, 0.5655842, 0.33935052, 175.0, 300.0, 175.0}, {0.95167595, 0.38067037, 0.6344506, 0.38067037, 175.0, 300.0, 175.0}, {1.0836192, 0.4334477, 0.7224128, 0.4334477, 175.0, 300.0, 175.0}, {1.8552876, 0.742115, 1.2368584, 0.742115, 175.0, 300.0, 175.0}, {2.4327612, 0.9731045, 1.6218408, 0.9731045, 175.0, 300.0, 175.0}, {3.5321822, 1.4128729, 2.354788, 1.4128729, 175.0, 300.0, 175.0}, {6.4446864, 2.5778747, 4.296458, 2.5778747, 175.0, 300.0, 175.0}, {8.2, 3.5, 5.4, 2.6, 175.0, 300.0, 175.0}, {9.8, 4.0, 6.0, 2.9, 175.0, 300.0, 175.0}, {12.0, 6.0, 8.0, 3.1, 175.0, 300.0, 175.0}};

    static float getSizeY(int index) {
        int actualIndex = index;
        // getSizeY(12) reads row 9 and returns 6.0, and getSizeY(-3) reads row 0.
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][1];
    }

    static float getSizeYAlt(int index) {
        int actualIndex = index;
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][3];
    }

    /**
     * Columns 4 and 5 hold the same values in every row, so the index changes nothing here.
     */
    static float getMinWidth(int index) {
        int actualIndex = index;
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][4];
    }

    static float getSizeX(int index) {
        int actualIndex = index;
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][0];
    }

    static float getSizeXAlt(int index) {
        int actualIndex = index;
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][2];
    }

    static float getMaxWidth(int index) {
        int actualIndex = index;
        if (index > 9) {
            actualIndex = 9;
        } else if (index < 0) {
            actualIndex = 0;
        }
        return (float) shapeTable[actualIndex][5];
    }
}
