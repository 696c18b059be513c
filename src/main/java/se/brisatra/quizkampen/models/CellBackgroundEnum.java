/*
 * Four cell background variants, each carrying a fixed int code from 0 to 3.
 */
package se.brisatra.quizkampen.models;

public enum CellBackgroundEnum {
    CELL_2_3_4_ROUND(0), CELL_2_ROUND(1), CELL_NO_ROUND(2), CELL_3_4_ROUND(3);

    private int code;

    CellBackgroundEnum(int c) { code = c; }

    public int getCode() {
        return code;
    }
}
