/*
 * Draws an Image scaled to fit the panel and centred with its aspect ratio kept, fills the
 * uncovered margins with a fill colour, and outlines a selection rectangle given in image pixel
 * coordinates. setImage and setSelectionRect store their values and repaint. paint asks
 * getImgRectangle for the placement, fills up to four margin strips, draws the image, then maps
 * the selection into panel coordinates by the same scale. With no usable image size it fills the
 * whole panel; with a zero-sized panel it draws nothing.
 */
package com.zennenia.tc.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class ImageRectPanel extends JPanel
{
    /**
     * Set to the panel's background in the constructor; changing it does not repaint by itself.
     */
    private Color m_xFillColor = Color.GRAY;                  // color of undraw area    
    private Image m_xImage = null;                            // image, that we draw
    /**
     * In source-image pixels, not panel pixels; null draws no selection.
     */
    private Rectangle m_xSelectionRect = null;                // selection rect on this image
    private BasicStroke m_xSelectionStroke = null;            // stroke for drawing of rect
    
    public ImageRectPanel()
    {
        // Zero-length dashes 6 apart with square caps and width 3 render the outline as a row of
        // dots.
        this.m_xSelectionStroke = new BasicStroke(3f, BasicStroke.CAP_SQUARE, 
                BasicStroke.JOIN_ROUND,  0f, new float[] {0f, 6f, 0f, 6f }, 0f);
        setFillColor(getBackground());
    } 
    
    public void setFillColor(Color xValue)
    {
        m_xFillColor = xValue;
    }
    
    public void setImage(Image xImage)
    {
        m_xImage = xImage;
        
        // update
        repaint();
    }
    
    public void setSelectionRect(Rectangle xRect)
    {
        m_xSelectionRect = xRect;
        
        // update
        repaint();
    }
    
    /**
     * Returns the panel-space box of the fitted image, or null when the panel has no area or the
     * image reports a size below 1. E.g. panel 400x200 with image 100x100: panel ratio 2.0 exceeds
     * image ratio 1.0, so height is 200 and width 200, giving the box (100, 0, 200, 200).
     */
    private Rectangle getImgRectangle()
    {
        // get panel size
        int iPanelHeight = getHeight();
        int iPanelWidth = getWidth();
        
        if (iPanelWidth < 1 || iPanelHeight < 1)
        {
            return null;
        }
        
        // get image's size
        int iImgSrcWidth = -1;
        int iImgSrcHeight = -1;
        
        if (m_xImage != null)
        {
            iImgSrcWidth = m_xImage.getWidth(null);
            iImgSrcHeight = m_xImage.getHeight(null);
        }
        if (iImgSrcWidth < 1 || iImgSrcHeight < 1)
        {
            return null;
        }
        
        // get aspect ratio
        double dImgAr = iImgSrcWidth / (double)iImgSrcHeight;
        double dPanelAr = iPanelWidth / (double)iPanelHeight;
        
        // compute image size for drawing
        int iImgDstWidth = -1;
        int iImgDstHeight = -1;
        
        if (dPanelAr > dImgAr)
        {
            iImgDstHeight = iPanelHeight;
            iImgDstWidth = (int)(((double)iImgDstHeight * dImgAr));
        }
        else
        {
            iImgDstWidth = iPanelWidth;
            iImgDstHeight = (int)((double)iImgDstWidth / dImgAr);
        }

        // compute top-left corner for image in dst
        int iImgDstX1 = (iPanelWidth - iImgDstWidth) / 2;
        int iImgDstY1 = (iPanelHeight - iImgDstHeight) / 2;
        
        return new Rectangle(iImgDstX1, iImgDstY1, iImgDstWidth, iImgDstHeight);
    }
    
    @Override
    public void paint(Graphics g)
    {
        // get panel size
        int iPanelWidth = getWidth();
        int iPanelHeight = getHeight();

        // get image's size
        int iImgSrcWidth = -1;
        int iImgSrcHeight = -1;
        
        if (m_xImage != null)
        {
            iImgSrcWidth = m_xImage.getWidth(null);
            iImgSrcHeight = m_xImage.getHeight(null);
        }
        // These checks repeat getImgRectangle's null conditions, so xImgRect below is never null.
        if (iPanelWidth < 1 || iPanelHeight < 1)
        {
            return;
        }
        if (iImgSrcWidth < 1 || iImgSrcHeight < 1)
        {
            g.setColor(m_xFillColor);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;              
        }
        
        Rectangle xImgRect = getImgRectangle();
        
        // get rect of dst image
        int iImgDstX1 = (int)xImgRect.getX();
        int iImgDstY1 = (int)xImgRect.getY();
        int iImgDstX2 = (int)(iImgDstX1 + xImgRect.getWidth());
        int iImgDstY2 = (int)(iImgDstY1 + xImgRect.getHeight());
        
        // fill free space ( only 4 areas )
        // left area
        if (iImgDstX1 > 0)
        {
            g.setColor(m_xFillColor);
            g.fillRect(0, 0, iImgDstX1, iPanelHeight);
        }
        // right area
        if (iImgDstX2 < iPanelWidth)
        {
            g.setColor(m_xFillColor);
            g.fillRect(iImgDstX2, 0, iPanelWidth - iImgDstX2, iPanelHeight);
        }
        // top area
        if (iImgDstY1 > 0)
        {
            g.setColor(m_xFillColor);
            g.fillRect(0 ,0, iPanelWidth, iImgDstY1);
        }
        // bottom area
        if (iImgDstY2 < iPanelHeight)
        {
            g.setColor(m_xFillColor);
            g.fillRect(0, iImgDstY2, iPanelWidth, iPanelHeight - iImgDstY2);
        }
        
        // draw image
        if (iImgDstX1 < iImgDstX2 && iImgDstY1 < iImgDstY2)
        {
            g.drawImage(m_xImage, iImgDstX1, iImgDstY1, iImgDstX2 - iImgDstX1, iImgDstY2 - iImgDstY1, null);
        }
        
        // draw selection
        if (m_xSelectionRect == null)
        {
            return;
        }
        
        // compute, where to draw selection rect 
        double dScaleFactor = (iImgDstX2 - iImgDstX1) / (double)iImgSrcWidth;
        
        // compute, where is the selection rect in dst coords
        double dSelectionXInPanelCoords = iImgDstX1 + m_xSelectionRect.getX() * dScaleFactor;
        double dSelectionYInPanelCoords = iImgDstY1 + m_xSelectionRect.getY() * dScaleFactor;
        double dSelectionWInPanelCoords = m_xSelectionRect.getWidth() * dScaleFactor;
        double dSelectionHInPanelCoords = m_xSelectionRect.getHeight() * dScaleFactor;
        
        // draw selection rect
        Graphics2D g2d = (Graphics2D)g;
        
        g2d.setStroke(m_xSelectionStroke);
        // XOR mode combines the outline colour with the pixels beneath, so the outline contrasts
        // with the image instead of painting one flat colour.
        g2d.setXORMode(Color.RED);
        
        g.drawRect((int)Math.round(dSelectionXInPanelCoords), (int)Math.round(dSelectionYInPanelCoords), 
               (int)Math.round(dSelectionWInPanelCoords), (int)Math.round(dSelectionHInPanelCoords));        
    }
}
