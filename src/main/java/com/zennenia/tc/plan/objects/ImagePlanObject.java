/*
 * Paints a picture scaled into the object's rectangle, or a light grey box with a small red cross
 * when no image is set. It never offers a hover cursor and is hit only strictly inside its bounds.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.cacheddata.CachedData;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.tools.image.AnyImage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;

public class ImagePlanObject extends PlanObject
{ 
	public PlanObjectType getType()
	{
		return PlanObjectType.IMAGE;
	}
	
	/**
	 * Null means no image is assigned, and paint then draws the placeholder.
	 */
	private CachedData<AnyImage> image = null;

    public CachedData<AnyImage> getImage()
	{
		return image;
	}

	public void setImage(CachedData<AnyImage> image)
	{
		this.image = image;
	}

	@Override
    public void paint(RenderingContext rc)
    {
        int xs = (int)(rc.realToScreen(xPos)+rc.getPageRectX());
        int ys = (int)(rc.realToScreen(yPos)+rc.getPageRectY());
        int ws = (int)(rc.realToScreen(width));
        int hs = (int)(rc.realToScreen(height));
        
        Graphics2D g = rc.getGraphics();
        if(image==null)
        {
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(xs, ys, ws, hs);
            // The cross spans pixels 2 to 6 from the corner, so it is drawn only when the box is
            // at least 8 pixels each way; at xs=10, ys=10 the lines run (12,12)-(16,16) and
            // (12,16)-(16,12).
            if(ws>=8 && hs>=8)
            {
                g.setColor(Color.RED);
                g.drawLine(xs+2, ys+2, xs+6, ys+6);
                g.drawLine(xs+2, ys+6, xs+6, ys+2);
            }
            return;
        }
        
        // Rendered without an angle, unlike the camera icon.
        image.getData().render(g, xs, ys, ws, hs);
    }

    @Override
    public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected)
	{
		// Null for every position, so no resize or move cursor is shown.
		return null;
	}

	@Override
	public boolean isSelectedByRect(double x, double y, double w, double h)
	{
		return x<=xPos && y<=yPos && x+w>=xPos+width && y+h>=yPos+height;
	}

	@Override
	public boolean isSelectedByPoint(RenderingContext rc, double x, double y)
	{
		// Half-open bounds with no pixel tolerance: the right and bottom edges themselves do not
		// hit.
		return x>=xPos && y>=yPos && x<xPos+width && y<yPos+height;
	}
}
