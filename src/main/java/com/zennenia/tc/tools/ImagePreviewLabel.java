/*
 * Paints a BufferedImage inside a label, scaled to fit while keeping its aspect ratio and centred,
 * with background-coloured bars on the two sides left over. setImage stores the image and requests
 * a repaint. paintComponent lets the label paint first, then drawPreview clears the inner area and
 * draws the image over it.
 */
package com.zennenia.tc.tools;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class ImagePreviewLabel extends JLabel
{
    /**
     * Null until setImage is called; while it is null only the background fill is drawn.
     */
    private BufferedImage m_xImage = null;
    
    public void setImage(BufferedImage xImage) 
    {
        m_xImage = xImage;
        
        repaint();
    }
    
    public BufferedImage getImage() 
    {
        return m_xImage;
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        drawPreview(g);
    }
    
    private void drawPreview(Graphics g)
    {
        // сперва очистим изображение
        clearPreview(g);
        
        if (m_xImage == null)
        {
            return;
        }
        
        // теперь рассчитаем как будем рисовать
        int iLabelWidth = getWidth();
        int iLabelHeight = getHeight();
        int iImageWidth = m_xImage.getWidth();
        int iImageHeight = m_xImage.getHeight();
        float fImageAr = iImageWidth / (float)iImageHeight;
        float fLabelAr = iLabelWidth / (float)iLabelHeight;
        int iStartX = 1;
        int iStartY = 1;
        int iEndX = iLabelWidth - 2;
        int iEndY = iLabelHeight - 2;
                
        g.setColor(getBackground());
        g.fillRect(iStartX, iStartY, iEndX, iEndY);
        
        // Compares aspect ratios to pick which axis is shrunk; iEndX and iEndY are the far corner
        // passed to drawImage, not sizes. E.g. label 200x100 (ratio 2.0) with image 100x100 (ratio
        // 1.0): iStartX = 100 - 50 = 50 and iEndX = 150, while Y stays 1 to 98. Equal ratios keep
        // the 1-pixel inset on every side.
        if (fLabelAr > fImageAr)
        {
            // bars must be left and right
            iStartX = (int)(iLabelWidth / 2 - ((iLabelHeight * fImageAr) / 2));
            iEndX =  (int)(iLabelWidth / 2 + ((iLabelHeight * fImageAr) / 2));
        }
        else
        if (fLabelAr < fImageAr)
        {
            // bars must be up and down
            iStartY = (int)(iLabelHeight / 2 -  ((iLabelWidth / fImageAr) / 2));
            iEndY = (int)(iLabelHeight / 2 + ((iLabelWidth / fImageAr) / 2));
        }
        
        g.drawImage(m_xImage, iStartX, iStartY, iEndX, iEndY, 0, 0, 
                m_xImage.getWidth(), m_xImage.getHeight(), this);
    }
    
    private void clearPreview(Graphics g)
    {
        int iLabelWidth = getWidth();
        int iLabelHeight = getHeight();
        int iStartX = 1;
        int iStartY = 1;
        int iEndX = iLabelWidth - 2;
        int iEndY = iLabelHeight - 2;
                
        g.setColor(getBackground());
        g.fillRect(iStartX, iStartY, iEndX, iEndY);
    }
    
}
