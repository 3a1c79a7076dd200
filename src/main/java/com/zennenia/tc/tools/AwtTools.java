/*
 * Rectangle and interval helpers for overlap tests and clipping, plus a scroll helper.
 * fixRectangle turns negative sizes into positive ones, and crossRectangles runs both inputs
 * through it before clipping. checkCrossRectangles instead tests each axis with
 * checkCrossIntervals, which accepts interval endpoints in either order. scrollToView clamps a
 * requested corner so the viewport stays within the view.
 */
package com.zennenia.tc.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

public class AwtTools {
 
	/**
	 * Returns the same object when both sizes are non-negative. Otherwise it returns a new
	 * rectangle whose origin moves to the opposite edge; for example (10,10,-4,3) becomes
	 * (6,10,4,3).
	 */
	public static Rectangle fixRectangle(Rectangle a)
	{
		boolean fx = a.width < 0;
		boolean fy = a.height < 0;
		if(!(fx || fy))
			return a;
		Rectangle r = new Rectangle();
		r.x = fx ? a.x + a.width : a.x;
		r.y = fy ? a.y + a.height : a.y;
		r.width = fx ? -a.width : a.width;
		r.height = fy ? -a.height : a.height;
		return r;		
	}
	
	
	public static Rectangle crossRectangles(Rectangle a, Rectangle b)
	{
		Rectangle r;
		a = fixRectangle(a);
		b = fixRectangle(b);	// !!! this is needed, otherwice: java.lang.IllegalArgumentException: width and height cannot be negative
		
		// Swap so that a starts no lower than b; the clipping below then only has to handle b
		// starting at or below the top edge of a.
		if(b.y < a.y)
		{
			r = a;
			a = b;
			b = r;			
		}
		
		if(b.x > a.x + a.width)
			return null;
		if(b.y > a.y + a.height)
			return null;
		
		r = null;
		if(b.x > a.x)
		{			
			// Example: a=(0,0,10,10) and b=(5,5,10,10) give (5,5,5,5), with the width capped by
			// what remains of a to the right of b.x.
			r = new Rectangle(b.x, b.y, Math.min(b.width, a.width - (b.x - a.x)), Math.min(b.height, a.height - (b.y - a.y)));			
		}
		else if(b.x + b.width < a.x)
		{
			return null;		// this branch is superfluous, for elimination left half-plane given by vertical line goint throught b.x point
		}			
		else
		{	
			r = new Rectangle(a.x, b.y, Math.min(b.width - (a.x - b.x), a.width), Math.min(b.height, a.height - (b.y - a.y)));			
		}		
		
		// Rectangles that only touch yield a zero size, which is reported as no intersection.
		if(r != null)
			if((r.width <= 0) || (r.height <= 0))
				return null;
		
		return r;
	}
	
	
	public static boolean checkCrossIntervals(int a1, int a2, int b1, int b2)
	{
		int amin;
		int amax;
		
		if(a1 < a2)
		{
			amin = a1;
			amax = a2;
		}
		else
		{
			amin = a2;
			amax = a1;
		}
		
		int bmin;
		int bmax;
		
		if(b1 < b2)
		{
			bmin = b1;
			bmax = b2;
		}
		else
		{
			bmin = b2;
			bmax = b1;
		}

		// The comparisons are strict, so intervals that share only an endpoint, such as 0..5 and
		// 5..9, do not cross.
		if(amin < bmin)
			return bmin < amax;
		else
			return amin < bmax; 		
	}
	
	
	public static boolean checkCrossRectangles(Rectangle a, Rectangle b)
	{		
		return checkCrossIntervals(a.x, a.x + a.width, b.x, b.x + b.width)
				&&
				checkCrossIntervals(a.y, a.y + a.height, b.y, b.y + b.height);
	}
	
	
	/**
	 * Scroll the component to the specific coordinate.
	 *
	 * @param component Component
	 * @param leftTopCornerX Value of left-top corner X
	 * @param leftTopCornerY Value of left-top corner Y
	 */
	public static void scrollToView(Component component, int leftTopCornerX, int leftTopCornerY)
	{
		// Find the wrapping scroll pane
		JScrollPane scrollPane = (JScrollPane)javax.swing.SwingUtilities.
			getAncestorOfClass(JScrollPane.class, component);

		if (scrollPane != null)
		{
			Dimension viewSize = scrollPane.getViewport().getViewSize();
			Rectangle viewRect = scrollPane.getViewport().getViewRect();
			if(leftTopCornerX < 0)
				leftTopCornerX = 0;
			if(leftTopCornerY < 0)
				leftTopCornerY = 0;
			// Clamp so the visible rectangle stays inside the view; when the view is smaller than
			// the viewport, the corner ends at 0.
			if (leftTopCornerX + viewRect.getWidth() > viewSize.getWidth()) {
				leftTopCornerX = (int) (viewSize.getWidth() - viewRect.getWidth());
				if(leftTopCornerX < 0)
					leftTopCornerX = 0;
			}
			if (leftTopCornerY + viewRect.getHeight() > viewSize.getHeight()) {
				leftTopCornerY = (int) (viewSize.getHeight() - viewRect.getHeight());
				if(leftTopCornerY < 0)
					leftTopCornerY = 0;
			}
			scrollPane.getViewport().setViewPosition(new java.awt.Point(leftTopCornerX, leftTopCornerY));
		}
	}

}
