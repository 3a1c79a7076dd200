/*
 * Draws a timestamp in green at the top-left corner of bounds. The font is grown one point at a
 * time, starting from size 1, until the rendered text is at least a quarter of the bounds width.
 * The caller's font and colour are restored after drawing.
 */
package com.zennenia.tc.framesgrabber;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public interface FgTimestampPainter
{
    /**
     * Renders year.month.day, then 24-hour hours:minutes:seconds, using Locale.US.
     */
    static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.US);
    
    public default void paint(Graphics graphics, Rectangle bounds, LocalDateTime timestamp)
    {
        if (graphics == null) throw new IllegalArgumentException();
        if (bounds == null) return;
        if (bounds.width < 1) return;
        if (bounds.height < 1) return;
        if (timestamp == null) return;
        
        String str = formatter.format(timestamp);
        
        Font oldFont = graphics.getFont();
        Color oldColor = graphics.getColor();
        
        // The loop stops at the first size whose text width reaches 0.25 of bounds.width, for
        // example 200 pixels for an 800-wide bounds.
        Font font = oldFont.deriveFont(1.f);
        for (;;)
        {
            Rectangle2D strBounds = graphics.getFontMetrics(font).getStringBounds(str, graphics);
            if (strBounds.getWidth() >= 0.25 * bounds.width)
            {
                int x = bounds.x;
                int y = bounds.y;
                int w = (int)Math.ceil(strBounds.getWidth());
                int h = (int)Math.ceil(strBounds.getHeight());
                
                graphics.setFont(font);
                graphics.setColor(Color.GREEN);
                // Adding the rounded-up text height to y moves the baseline down, so the text
                // hangs below the top edge of bounds.
                graphics.drawString(str, x, y + h);
                
                graphics.setFont(oldFont);
                graphics.setColor(oldColor);
                return;
            }
            
            font = font.deriveFont(font.getSize() + 1.f);
        }
    }
}
