/*
 * Contract for a cached binary image object that reports its size and draws itself into a
 * Graphics2D.
 */
package com.zennenia.tc.tools.image;

import com.zennenia.tc.cacheddata.BinObject;

import java.awt.Graphics2D;

public interface AnyImage extends BinObject
{
    double getWidth();
    double getHeight();

    void render(Graphics2D g, int x, int y, int w, int h);
    void render(Graphics2D g, int x, int y, int w, int h, double angle);
    void render(Graphics2D g, int x, int y);
}
