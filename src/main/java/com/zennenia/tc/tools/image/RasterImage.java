/*
 * Wraps a BufferedImage as an AnyImage, reporting its pixel size and drawing it scaled into a
 * rectangle or at natural size. Images come from a URL, a byte array or fromBytes, and rotated
 * drawing does nothing.
 */
package com.zennenia.tc.tools.image;

import com.zennenia.tc.Common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

public class RasterImage implements AnyImage {

    /**
     * Null until set by a constructor or by fromBytes, and the size and render methods dereference
     * it. ImageIO.read can also leave it null for bytes that no reader recognises.
     */
    private BufferedImage imageIcon;

    public RasterImage() {
    }
    
    public RasterImage(BufferedImage imageIcon) {
        this.imageIcon = imageIcon;
    }

    @Override
    public double getWidth() {
        return this.imageIcon.getWidth();
    }

    @Override
    public double getHeight() {
        return this.imageIcon.getHeight();
    }

    @Override
    public void render(java.awt.Graphics2D g, int x, int y, int w, int h) {
        g.drawImage(this.imageIcon, x, y, w, h, null);
    }

    @Override
    public void render(java.awt.Graphics2D g, int x, int y) {
        // Rounds the natural size to whole pixels and delegates to the scaling overload.
        this.render(g, x, y, (int) Math.round(this.getWidth()), (int) Math.round(this.getHeight()));
    }

    @Override
    public void render(java.awt.Graphics2D g, int x, int y, int w, int h, double angle) {
        /* not supported, use SvgImage instead :) */
    }

    /**
     * ImageIO.read returns null for an unrecognised format, which yields a RasterImage whose size
     * calls throw.
     */
    public static RasterImage load(java.net.URL url) throws java.io.IOException {
        BufferedImage ii = javax.imageio.ImageIO.read(url);
        return new RasterImage(ii);
    }
    public static RasterImage load(byte[] bytes) throws java.io.IOException {
        BufferedImage ii = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
        return new RasterImage(ii);
    }

    public BufferedImage getImageIcon() {
        return imageIcon;
    }

    /**
     * On IOException the previous image is kept, and the error is printed and logged rather than
     * thrown.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        try {
            imageIcon = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
        } catch(java.io.IOException e) {
            e.printStackTrace();
            Common.logException(e);
        }
    }
}
