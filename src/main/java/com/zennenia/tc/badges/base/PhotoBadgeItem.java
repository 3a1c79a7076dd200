/*
 * Draws an employee photo badge element, either rectangular at a global aspect ratio or circular.
 * The size is kept as one width value, xSize, with the height derived from the ratio, or equal to
 * the width for a circle. In preview the element is a gray rectangle or oval; otherwise the photo
 * bytes come from the cache, are cropped to a centered square for circles, downscaled when wide,
 * fitted and drawn with the configured quality hints. The circle flag is saved and loaded through
 * getParam and readParam, while the ratio is read from globals when the element is constructed.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SQLImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JDialog;

public class PhotoBadgeItem  extends BadgeItem {
    private AspectRatio m_ar=AspectRatio.RATIO1; //used only for rectangular photos
    private boolean m_bCircle=false;

    /**
     * Each ratio supplies a localized label, a print size in pixels for a given DPI, and its
     * width/height value.
     */
    public enum AspectRatio {
        RATIO1{
            @Override
            public String toString(){
                return Common.getStr("Badges.base.PhotoAspectRatio.1x1");
            }

            // Adding 0.5 before the int cast rounds; at 300 DPI, 1.5748...*300+0.5 = 472.9, giving
            // 472 pixels per side.
            @Override
            public Dimension getSize(double DPI){
                //40 mm x 40 mm, converted to inches
                return new Dimension((int)(1.574803149606299*DPI+0.5),(int)(1.574803149606299*DPI+0.5));
            }

            @Override
            public double getAr(){
                return 1.0;
            }
        },
        RATIO2{
            @Override
            public String toString(){
                return Common.getStr("Badges.base.PhotoAspectRatio.3x4");
            }

            // At 300 DPI this gives 354 x 472 pixels.
            @Override
            public Dimension getSize(double DPI){
                //30 mm x 40 mm, converted to inches
                return new Dimension((int)(1.1811023622047243*DPI+0.5),(int)(1.574803149606299*DPI+0.5));
            }

            @Override
            public double getAr(){
                //w*(1/h)
                return 0.75;
            }
        };

        @Override
        public abstract String toString();

        public abstract Dimension getSize(double DPI);

        public abstract double getAr();
    }

    @Override
    public int getWidth() {
        return xSize;
    }

    @Override
    public int getHeight() {
        if(m_bCircle) return xSize;
        // Height is width divided by the ratio, rounded: xSize 300 with ratio 0.75 gives
        // 300*1.333+0.5 = 400.5, so 400.
        return (int)(xSize*(1.0/m_ar.getAr())+0.5);
    }

    @Override
    public void setWidth(int w) {
        // Values of 1 or less are ignored, keeping the stored size above 1.
        if(w>1) xSize=w;
    }

    @Override
    public void setHeight(int h) {
        // Height is converted back to the stored width: h 400 with ratio 0.75 gives 400/1.333+0.5
        // = 300.5, so xSize 300; a circle stores h directly.
        if(h>1) {
            if(m_bCircle) xSize=h;
            else xSize=(int)(h/(1.0/m_ar.getAr())+0.5);
        }
    }

    @Override
    public boolean isResizeable() {
        return true;
    }

    /**
     * Same centered fit as ImageBadgeItem.getImageBounds. Example: bounds 120x160 with ar 1.0 give
     * a panel ratio of 0.75, not above 1, so a 120x120 photo offset 20 down.
     */
    private Rectangle getPhotoBounds(Rectangle bounds, double ar) {
        if(ar<0) {
            return bounds;
        }
        Rectangle componentBounds = new Rectangle();
        double panelAspectRatio = bounds.getWidth() / bounds.getHeight();
        if(panelAspectRatio > ar) {
            componentBounds.height = (int) bounds.getHeight();
            componentBounds.width = (int)(bounds.getHeight() * ar);
        } else {
            componentBounds.width = (int) bounds.getWidth();
            componentBounds.height = (int)(bounds.getWidth() / ar);
        }
        componentBounds.x = (int)((bounds.getWidth() - componentBounds.width) / 2.0) + bounds.x;
        componentBounds.y = (int)((bounds.getHeight() - componentBounds.height) / 2.0) + bounds.y;
        return componentBounds;
    }

    /**
     * The cache call blocks until the photo bytes are loaded. Any exception while building,
     * cropping, scaling or drawing the image, including absent bytes, falls to the gray rectangle.
     */
    protected void renderPhoto(int empId, Graphics2D g, int x, int y) {
        byte[] photoBytes=Cache.get().getData(Cache.DataType.OBJPHOTO_HR, empId, Cache.UpdateRule.BLOCK_AND_LOAD, null);
        try {
            SQLImage srcImg = new SQLImage(1, 1, photoBytes);
            double dAr = (double) srcImg.getImage().getWidth() / (double) srcImg.getImage().getHeight();
            // For circles the photo is cropped to a centered square first: 400x300 has a ratio of
            // 1.333, so the crop starts at x (400-300)/2 = 50 and is 300x300.
            if(m_bCircle && dAr!=1.0) {
                if(dAr>1) {
                    srcImg=srcImg.getSubimage((srcImg.getImage().getWidth()-srcImg.getImage().getHeight())/2,0,srcImg.getImage().getHeight(),srcImg.getImage().getHeight());
                } else {
                    srcImg=srcImg.getSubimage(0,(srcImg.getImage().getHeight()-srcImg.getImage().getWidth())/2,srcImg.getImage().getWidth(),srcImg.getImage().getWidth());
                }
                dAr = (double) srcImg.getImage().getWidth() / (double) srcImg.getImage().getHeight();
            }

            int maxPhotoWidth=Configuration.get().getValueInt("BadgePrint.MaxPhotoWidth");
            maxPhotoWidth=350;
            // Images wider than the limit are scaled to that width keeping their ratio: 700x933 at
            // ratio 0.75 becomes 350 by (int)(350/0.75+0.5) = 467.
            if(maxPhotoWidth>0 && srcImg.getImage().getWidth() > maxPhotoWidth && srcImg.getImage().getHeight() > 0) {
                int targetHeight=(int) (( (double) maxPhotoWidth) / dAr + 0.5);
                srcImg=srcImg.getScaledInstance(new Dimension(maxPhotoWidth, targetHeight));
            }

            // The fit uses the photo's own ratio, so a photo whose ratio differs from the
            // element's is letterboxed inside it.
            Rectangle photoRect = getPhotoBounds(new Rectangle(x, y, getWidth(), getHeight()), dAr);

            // Same hint handling as ImageBadgeItem.modifyRenderingHints, with the original hints
            // restored after drawing.
            RenderingHints xRenderHintsOriginal=g.getRenderingHints();

            //make a copy of the render hints,
            //because we're going to be destructively altering them
            RenderingHints xRH=(RenderingHints)xRenderHintsOriginal.clone();

            //put the hints that we want in the copy
            if(Configuration.get().getValueBoolean("BadgePrint.ForceAntialiasing"))
                xRH.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if(Configuration.get().getValueBoolean("BadgePrint.ForceInterpolation"))
                xRH.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            if(Configuration.get().getValueBoolean("BadgePrint.ForceColorRendering"))
                xRH.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            if(Configuration.get().getValueBoolean("BadgePrint.ForceRendering"))
                xRH.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if(Configuration.get().getValueBoolean("BadgePrint.ForceStrokeControl"))
                xRH.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
            if(Configuration.get().getValueBoolean("BadgePrint.ForceDithering"))
                xRH.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

            //set the render hints to the modified set
            g.setRenderingHints(xRH);

            if(m_bCircle) {
                // For circles the square crop fills a square photoRect, and the ellipse clip trims
                // it to a circle.
                g.setClip(new Ellipse2D.Double(photoRect.x, photoRect.y, photoRect.width, photoRect.height));
                g.drawImage(srcImg.getImage(), photoRect.x, photoRect.y, photoRect.width, photoRect.height, null);
            } else g.drawImage(srcImg.getImage(), photoRect.x, photoRect.y, photoRect.width, photoRect.height, null);

            g.setRenderingHints(xRenderHintsOriginal);

        } catch(Exception xE) {
            g.setColor(Color.GRAY);
            g.fillRect(x, y, getWidth(), getHeight());
        }
    }

    @Override
    public void render(BadgeSourceData xSourceData, Graphics2D xTarget, int iX, int iY, boolean isSelected) {
        // Preview draws only a gray shape in the rotated frame, oval for circles.
        if(xSourceData==null) {
            AffineTransform originalAT=xTarget.getTransform();
            if(getRotate()!=0) {
                // Dividing by 180/PI converts the degree value to radians.
                xTarget.rotate(getRotate()/(180/Math.PI), iX+getX()+getWidth()/2, iY+getY()+getHeight()/2);
            }
            xTarget.setColor(Color.GRAY);
            if(m_bCircle) xTarget.fillOval(iX+getX(),iY+getY(), getWidth(), getHeight());
            else xTarget.fillRect(iX+getX(),iY+getY(), getWidth(), getHeight());

            if(getRotate()!=0) xTarget.setTransform(originalAT);
        }
        else {
            AffineTransform originalAT=xTarget.getTransform();
            if(getRotate()!=0) xTarget.rotate(getRotate()/(180/Math.PI), iX+getX()+getWidth()/2, iY+getY()+getHeight()/2);
            renderPhoto(xSourceData.getEmpId(), xTarget, iX+getX(), iY+getY());
            if(getRotate()!=0) xTarget.setTransform(originalAT);
        }
        if(isSelected) renderSelectionBounds(xTarget, iX, iY);
        else if(xSourceData==null) renderDefaultBounds(xTarget, iX, iY);
    }

    public PhotoBadgeItem(){
        super();
        // Replaces the field default with the global ratio.
        m_ar=getAspectRatio();
    }

    /**
     * PHOTO_ASPECT_RATIO must hold a constant name, RATIO1 or RATIO2, for valueOf to resolve it.
     */
    public static AspectRatio getAspectRatio(){
        Globals xGlobals=Globals.get();
        String sAR=xGlobals.getString("PHOTO_ASPECT_RATIO");
        return AspectRatio.valueOf(sAR);
    }

    public boolean getCircle(){
        return m_bCircle;
    }

    public void setCircle(boolean value){
        m_bCircle=value;
    }

    @Override
    public void readParam(JDialog xOwner, ResultSet xSqlRes) {
        try {
            // Read before super.readParam; an SQLException here is ignored and leaves the current
            // flag unchanged.
            m_bCircle=xSqlRes.getBoolean("PHOTO_CIRCLE");
        } catch (SQLException e) {
        }
        super.readParam(xOwner, xSqlRes);
    }

    @Override
    public void getParam(BadgeSqlUpdateData xQueryData){
        super.getParam(xQueryData);
        // The flag is written inline as the literal 1 or 0 rather than as a query parameter.
        xQueryData.queryStr.add("PHOTO_CIRCLE="+(m_bCircle?1:0));
    }
}
