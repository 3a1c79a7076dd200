package com.zennenia.tc.plan.xormark;

import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

/**
 * Rubber band lines from fixed points to the moving position, such as the links to neighbours
 * while a point is dragged.
 */
public abstract class RaysXorMark extends XorMark
{
	protected int dx,dy;       // mouse position on grab
	protected int x,y;         // mouse position
	protected Vector<Point> points;
	protected boolean showSpotMark;
	
	public RaysXorMark()
	{
		dx=0;
		dy=0;
		x=0;
		y=0;
		points = new Vector<Point>(2);
		showSpotMark = false;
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
	 * Add a point in screen frame.
	 * @param x
	 * @param y
	 */
	public void addFixedEndPoint(int x, int y)
	{
		// Points are stored as given, in screen coords, and do not move with the pointer.
		points.add(new Point(x,y));
	}
	
	/**
	 * Show or hide a circle arround mark as indicator on cursor position
	 * @param value
	 */
	public void setShowSpotMark(boolean value)
	{
		showSpotMark = value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#move(com.zennenia.tc.plan.ui.RenderingContext, int, int, int)
	 * Update move to current mouse position and handle.
	 */
	public void move(RenderingContext rc, int x, int y, int modifiers)
	{
		// The offset keeps the dragged end where it was grabbed rather than snapping it to the
		// pointer.
		this.x = x + dx;
		this.y = y + dy;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennenia.tc.plan.xormark.XorMark#paint(java.awt.Graphics2D)
	 * Lines from each fixed end point to the current position.
	 */
	public void paint(Graphics2D g)
	{
		g.setColor(Color.BLACK);
		g.setStroke(defaultCursorStroke);
		g.setXORMode(defaultCursorXorColor);
		
		for (Point p : points)
		{
			g.drawLine(p.x,p.y,x,y);
		}
		
		if (showSpotMark)
		{
			// Circle of radius 4 centred on the current position.
			g.drawOval(x-4,y-4,8,8);
		}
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
