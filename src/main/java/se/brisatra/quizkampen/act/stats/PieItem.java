/*
 * Holds one pie slice: its numeric value and its color.
 */
package se.brisatra.quizkampen.act.stats;

public class PieItem {
    public int mColor;
    public float mValue;

    public PieItem(float value, int color) {
        mColor = color;
        mValue = value;
    }
}
