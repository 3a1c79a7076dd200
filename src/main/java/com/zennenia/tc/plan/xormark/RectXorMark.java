package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.ui.GeomTools;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;

/**
 * Rubber band rectangle between a fixed corner and the dragged corner, with optional ratio, shift
 * and grid constraints.
 */
public abstract class RectXorMark extends XorMark
{
	protected int dx,dy;       // mouse position on grab
	protected int x;           // mouse position (corner reference)
	protected double xr;       // x,y in real coords
	protected int y;
	protected double yr;
	protected int x0,y0;       // corner
	protected boolean forceAspectRatio;
	/**
	 * Used only while forceAspectRatio is set; defaults to a square.
	 */
	protected double aspectRatio;
	
	public RectXorMark()
	{
		dx=0;
		dy=0;
		x=0;
		xr=0;
		y=0;
		yr=0;
		x0=0;
		y0=0;
		forceAspectRatio = false;
		aspectRatio = 1.0;
	}
	
	/**
	 * Set grab position
	 * @param dx
	 * @param dy
	 */
	public void setMouseDelta(int dx, int dy)
	{
		this.dx = dx;
		this.dy = dy;
	}
	
	/**
	 * Set fixed point in screen coords
	 * @param x0
	 * @param y0
	 */
	public void setFixedPoint(int x0, int y0)
	{
		this.x0 = x0;
		this.y0 = y0;
	}
	
	/**
	 * Set true to force selector to align a aspect ratio.
	 * @param value
	 */
	public void setForceAspectRatio(boolean value)
	{
		forceAspectRatio = value;
	}
	
	/**
	 * Sets aspect ratio to align.
	 * @param value
	 */
	public void setForcedAspectRatio(double value)
	{
		aspectRatio = value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#move(com.zennenia.tc.plan.ui.RenderingContext, int, int, int)
	 * Update move to current mouse position and handle.
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// The parameters are shifted in place so this.x, this.y and the real coords all use the
		// grab adjusted position.
		x += dx;
		y += dy;
		this.x = x;
		this.y = y;
		xr = rc.screenToReal(this.x-rc.getPageRectX());
		yr = rc.screenToReal(this.y-rc.getPageRectY());
		
		// Only one constraint is applied, in this order of priority: forced aspect ratio, then
		// shift key, then grid snapping.
		if (forceAspectRatio)
		{
			// The fixed corner is converted to real coords as well so the projection works in one
			// frame.
			double x0r = rc.screenToReal(x0-rc.getPageRectX());
			double y0r = rc.screenToReal(y0-rc.getPageRectY());
			Point2D.Double resultPos = GeomTools.projectPointToNearestAspectAlignLine(aspectRatio,xr,yr,x0r,y0r); 
			xr = resultPos.x;
			yr = resultPos.y;
			// Casting to int truncates, so the screen corner can be up to one pixel off the
			// projected real point.
			this.x = (int)(rc.getPageRectX()+rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY()+rc.realToScreen(yr));
		}
		else if ((modifiers & InputEvent.SHIFT_MASK) != 0)
		{
			double x0r = rc.screenToReal(x0-rc.getPageRectX());
			double y0r = rc.screenToReal(y0-rc.getPageRectY());
			Point2D.Double resultPos = GeomTools.projectPointToNearestHalfAlignLine(xr,yr,x0r,y0r);
			xr = resultPos.x;
			yr = resultPos.y;
			this.x = (int)(rc.getPageRectX()+rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY()+rc.realToScreen(yr));
		}
		else if (rc.getGridAutoAlign())
		{
			double gridStepM = GridTools.getAutoGridStep(rc);
			xr = GridTools.alignToGrid(xr,gridStepM);
			yr = GridTools.alignToGrid(yr,gridStepM);
			this.x = (int)(rc.getPageRectX()+rc.realToScreen(xr));
			this.y = (int)(rc.getPageRectY()+rc.realToScreen(yr));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#paint(java.awt.Graphics2D)
	 */
	public void paint(Graphics2D g)
	{
		g.setColor(Color.BLACK);
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		int xmin,ymin;
		int xmax,ymax;
		// Min and max sort the corners so width and height stay non negative whichever way the
		// drag goes.
		xmin = Math.min(x0,x);
		xmax = Math.max(x0,x);
		ymin = Math.min(y0,y);
		ymax = Math.max(y0,y);
		g.drawRect(xmin,ymin,xmax-xmin,ymax-ymin);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#getCursor(com.zennenia.tc.plan.ui.RenderingContext)
	 * Returns a cross shape cursor.
	 */
	public Cursor getCursor(RenderingContext rc)
	{
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}
}
