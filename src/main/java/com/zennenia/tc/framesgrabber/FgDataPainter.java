package com.zennenia.tc.framesgrabber;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public interface FgDataPainter
{
    /**
     * Paints data with keeping aspect ratio.
     * Tries to fit the center of bounds. Preserves aspect ratio.
     * 
     * @param graphics graphics.
     * @param bounds rectangle in which the data must fit.
     * @param data data to paint.
     * @return rectangle in which the data was fit. Or null, if data was not painted.
     */
    public default Rectangle paint(Graphics graphics, Rectangle bounds, BufferedImage data)
    {
        // A null Graphics is a caller error, unlike the other inputs, which just skip painting.
        if (graphics == null) throw new IllegalArgumentException();
        if (bounds == null) return null;
        if (bounds.width < 1) return null;
        if (bounds.height < 1) return null;
        if (data == null) return null;
        
        int dataWidth = data.getWidth();
        int dataHeight = data.getHeight();
        if (dataWidth < 1) return null;
        if (dataHeight < 1) return null;
        
        double rectangleAr = (double)bounds.width / bounds.height;
        double dataAr = (double)dataWidth / dataHeight;
        
        if (dataAr < rectangleAr)
        {
            dataHeight = bounds.height;
            // Truncation can give 0 for very thin images; the checks below then skip drawing.
            dataWidth = (int)(dataHeight * dataAr);
        }
        else
        {
            dataWidth = bounds.width;
            dataHeight = (int)(dataWidth / dataAr);
        }
        
        if (dataWidth < 1) return null;
        if (dataHeight < 1) return null;
        
        // The offsets are relative to the origin; bounds.x and bounds.y are not added, so bounds
        // is assumed to start at 0,0.
        int dataX = (bounds.width - dataWidth) / 2;
        int dataY = (bounds.height - dataHeight) / 2;
        
        graphics.drawImage(data, dataX, dataY, dataWidth, dataHeight, null);
        
        return new Rectangle(dataX, dataY, dataWidth, dataHeight);
    }
}
