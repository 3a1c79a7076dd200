package com.zennenia.tc.misc.algont.operatortab;

/**
 * A rectangle on the full-size underside image that the comparison service marked as suspect.
 */
public class SuspectArea {
    /**
     * Values are in full-image pixels; the drawing code scales them to the label size.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public SuspectArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
